package com.zalrorix.icam.tracker.util;

import android.app.Activity;
import android.app.AlertDialog;

import org.joda.time.DateTime;

public class FUNC {

    /**
     * The page on the server. The system property icam.server sets the server's base address; the
     * default is the stand-in backend of stubs/ on this machine.
     */
    public static String GET_URL(String page) {
        return System.getProperty("icam.server", "http://127.0.0.1:8080/") + page;
    }

    public static String GET_SERVER_DTSTRING(DateTime dateTime) {
        return dateTime.toString("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * An alert with one OK button. With finishOnOk, OK also closes the activity.
     */
    public static void ALERT(Activity activity, String title, String message, int icon,
                              boolean cancelable, boolean finishOnOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(icon);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        builder.setPositiveButton("OK", (dialog, id) -> {
            dialog.dismiss();
            if (finishOnOk) {
                activity.finish();
            }
        });
        builder.create().show();
    }
}
