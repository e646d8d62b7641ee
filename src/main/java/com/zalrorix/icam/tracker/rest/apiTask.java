/*
 * Runs one form-encoded POST to api.php on a background thread and reports to the listener on the
 * main thread. The first execute argument is the method name, kept in a field so onPostExecute can
 * pass it back; the rest become arg1, arg2 and so on, in order. Any failure, including a non-200
 * status, arrives as the text ERROR through onEventCompleted, so listeners tell success from
 * failure by the reply.
 */
package com.zalrorix.icam.tracker.rest;

import android.os.AsyncTask;
import android.util.Log;

import com.zalrorix.icam.tracker.util.FUNC;
import com.zalrorix.icam.tracker.util.GLOBAL;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Posts a method and its arguments (arg1, arg2, ...) with the app name and key to the server's
 * api.php, and hands the reply text, or "ERROR" when the request fails, to the listener together
 * with the method name.
 */
public class apiTask extends AsyncTask<String, Void, String> {

    private final apiEventListener listener;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background step has finished.
     */
    private String method;

    public apiTask(apiEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        method = params[0];
        try {
            StringBuilder body = new StringBuilder();
            body.append("app=").append(URLEncoder.encode(GLOBAL.APP_NAME(), "UTF-8"));
            body.append("&key=").append(URLEncoder.encode(GLOBAL.API_KEY(), "UTF-8"));
            body.append("&method=").append(URLEncoder.encode(method, "UTF-8"));
            // Numbering starts at 1, so execute("M", "a", "b") sends method=M&arg1=a&arg2=b; a
            // null argument is sent as the text null.
            for (int i = 1; i < params.length; i++) {
                body.append("&arg").append(i).append('=')
                        .append(URLEncoder.encode(String.valueOf(params[i]), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(FUNC.GET_URL("api.php")).openConnection();
            // Connecting gets 15 s and each read gets 30 s; a timeout throws and the catch below
            // turns it into ERROR.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "ERROR";
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                conn.disconnect();
            }
        } catch (Exception ex) {
            Log.i("API", method + " " + ex);
            return "ERROR";
        }
    }

    @Override
    protected void onPostExecute(String reply) {
        listener.onEventCompleted(reply, method);
    }
}
