/*
 * Takes a photo through PhotoActivity, previews it, and uploads it to the server together with a
 * fresh location fix. The bitmap is not passed back in the result intent: onActivityResult reads
 * GLOBAL.CAPTURED_IMAGE once the IMAGE_CAPTURED extra is true. uploadPhoto calls
 * UPLOAD_WITH_LOCATION, which first gets the current location, then encodes the bitmap as Base64
 * JPEG and posts it through Volley with the app, key, node, timestamp and coordinates. Every
 * failure path, whether location, network or server reply, ends in UPLOAD_FAILED, which makes
 * retrying possible.
 */
package com.zalrorix.icam.tracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zalrorix.icam.tracker.util.FUNC;
import com.zalrorix.icam.tracker.util.GLOBAL;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoUploadActivity extends AppCompatActivity {

    /**
     * Ties the result back to the PhotoActivity launch in onActivityResult.
     */
    private static final int PHOTO_ACTIVITY_REQUEST_CODE = 1008;
    CardView btnUpload;
    ProgressBar pBar;
    ImageView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_upload);
        initView();
    }

    /**
     * The camera screen opens as soon as this one is created. The upload button stays hidden until
     * a photo comes back.
     */
    void initView() {
        pBar = findViewById(R.id.pBar);
        pBar.setVisibility(View.GONE);
        preview = findViewById(R.id.previewImage);
        btnUpload = findViewById(R.id.uploadButton);
        btnUpload.setVisibility(View.GONE);
        takePhoto();
    }

    public void takePhoto(View view) {
        takePhoto();
    }

    void takePhoto() {
        Intent intent = new Intent(this, PhotoActivity.class);
        startActivityForResult(intent, PHOTO_ACTIVITY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with IMAGE_CAPTURED true updates the preview; a cancelled capture
        // leaves the screen as it was.
        if (requestCode == PHOTO_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                boolean returnedData = data.getBooleanExtra("IMAGE_CAPTURED", false);
                if (returnedData) {
                    preview.setImageBitmap(GLOBAL.CAPTURED_IMAGE);
                    btnUpload.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    public void uploadPhoto(View view) {
        // A tap does nothing while no image has been captured.
        if (GLOBAL.CAPTURED_IMAGE != null) {
            pBar.setVisibility(View.VISIBLE);
            // The button is hidden while the request runs so a second tap cannot start another
            // upload. UPLOAD_FAILED shows it again.
            btnUpload.setVisibility(View.GONE);
            UPLOAD_WITH_LOCATION();
        }
    }

    private void UPLOAD_WITH_LOCATION() {
        // Asks for a fine, high-accuracy fix, waits at most 60000 ms, and accepts a cached
        // location up to 55000 ms old.
        CurrentLocationRequest request = new CurrentLocationRequest.Builder()
                .setGranularity(Granularity.GRANULARITY_FINE)
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setDurationMillis(60000)
                .setMaxUpdateAgeMillis(55000)
                .build();
        // The token is passed only because getCurrentLocation requires one; nothing here cancels
        // it.
        CancellationTokenSource cts = new CancellationTokenSource();
        FusedLocationProviderClient fClient = LocationServices.getFusedLocationProviderClient(this);
        fClient.getCurrentLocation(request, cts.getToken())
                .addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        // A request that ends without a fix succeeds with a null location.
                        if (task.isSuccessful() && task.getResult() != null) {
                            Location loc = task.getResult();
                            Log.i("LOCATION", "SUCCESS - " + loc + " TIME: " + DateTime.now());
                            // Convert bitmap to Base64 string
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // The JPEG is written at quality 100, and Base64.DEFAULT wraps the
                            // output into lines.
                            GLOBAL.CAPTURED_IMAGE.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                            String base64Image = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

                            // A new queue is made for each upload. Both listeners stop it once a
                            // reply or an error arrives.
                            RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
                            String url = FUNC.GET_URL("uploadPhoto.php");
                            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String JSON) {
                                            queue.stop();
                                            Log.i("JSON", JSON);
                                            // The literal "ERROR" reply is handled the same way as
                                            // a Volley network error.
                                            if (JSON.equals("ERROR")) {
                                                Log.i("JSON - ERROR", "ERROR");
                                                UPLOAD_FAILED("CHECK INTERNET");
                                            } else {
                                                try {
                                                    // On success the spinner is hidden, but the upload
                                                    // button stays hidden and the preview returns to the
                                                    // placeholder. The button comes back only after a
                                                    // new photo is captured.
                                                    pBar.setVisibility(View.GONE);
                                                    JSONObject jsonObject = new JSONObject(JSON);
                                                    String apiMessage;
                                                    JSONArray jsonArray;
                                                    JSONObject data;

                                                    try {
                                                        jsonArray = jsonObject.getJSONArray("PHOTO_UPLOAD");
                                                        data = jsonArray.getJSONObject(0);
                                                        apiMessage = (String) data.get("MESSAGE");
                                                        // The upload succeeded only when the server reports
                                                        // ERROR as "NULL"; otherwise its message is shown.
                                                        if (((String) data.get("ERROR")).trim().equals("NULL")) {
                                                            preview.setImageDrawable(getDrawable(R.drawable.placeholder_image));
                                                            Toast.makeText(PhotoUploadActivity.this, "Image Uploaded Successfully.", Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            UPLOAD_FAILED(apiMessage);
                                                        }
                                                    } catch (Exception ex) {
                                                        // If PHOTO_UPLOAD is missing or malformed, the
                                                        // server's SERVER message is shown. If that is
                                                        // missing too, the outer catch shows INVALID SERVER
                                                        // REPLY.
                                                        jsonArray = jsonObject.getJSONArray("SERVER");
                                                        data = jsonArray.getJSONObject(0);
                                                        apiMessage = (String) data.get("MESSAGE");
                                                        UPLOAD_FAILED(apiMessage);
                                                        switch (apiMessage) {
                                                            case "MAINTENANCE":

                                                                break;
                                                            default:
                                                                break;

                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    UPLOAD_FAILED("INVALID SERVER REPLY");
                                                }
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    queue.stop();
                                    UPLOAD_FAILED("CHECK INTERNET");
                                }
                            }) {
                                @Override
                                protected Map<String, String> getParams() {
                                    Map<String, String> paramV = new HashMap<>();
                                    paramV.put("app", GLOBAL.APP_NAME());
                                    paramV.put("key", GLOBAL.API_KEY());
                                    paramV.put("node", GLOBAL.NODE_ID);
                                    paramV.put("dt", FUNC.GET_SERVER_DTSTRING(DateTime.now()));
                                    paramV.put("lat", String.valueOf(loc.getLatitude()));
                                    paramV.put("lon", String.valueOf(loc.getLongitude()));
                                    paramV.put("img", base64Image);

                                    return paramV;
                                }
                            };
                            queue.add(stringRequest);

                        } else {
                            // Reached when the location task fails or finishes without a fix. The
                            // upload button returns so the upload can be retried.
                            Log.i("LOCATION", "ERROR");
                            UPLOAD_FAILED("LOCATION NOT FOUND");
                            if (task.getException() != null) {
                                task.getException().printStackTrace();
                            }
                        }
                    }
                });
    }

    /** Stops the spinner and shows the upload button again, so the upload can be retried. */
    void UPLOAD_FAILED(String message) {
        pBar.setVisibility(View.GONE);
        btnUpload.setVisibility(View.VISIBLE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Closes this screen and returns to the previous activity; GLOBAL.CAPTURED_IMAGE is left as it
     * is.
     */
    public void goBack(View view) {
        finish();
    }
}
