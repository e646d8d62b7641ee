/*
 * Checks with the server, through apiTask, whether this device's driver is registered and allowed
 * access, then shows the matching panel and starts or stops LocationService. initViews sends the
 * first check, choosing it from the registration state already held in GLOBAL. The reply returns
 * through onEventCompleted into parseJsonData, which stores results in GLOBAL and in shared
 * preferences and then calls SET_DISPLAY to choose the panels. SET_SERVICE_STATUS keeps the
 * running flag in GLOBAL and in preferences in step with the login, control and logout panels.
 * REFRESH_REGISTRATION decides which of the two checks the refresh button repeats.
 */
package com.zalrorix.icam.tracker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.zalrorix.icam.tracker.rest.apiEventListener;
import com.zalrorix.icam.tracker.rest.apiTask;
import com.zalrorix.icam.tracker.util.FUNC;
import com.zalrorix.icam.tracker.util.GLOBAL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements apiEventListener {

    SharedPreferences sharedPref;
    /**
     * Starts true. SET_DISPLAY sets it false when access is denied, so refresh repeats the access
     * check, and true when verification is pending, so refresh repeats the registration check.
     */
    boolean REFRESH_REGISTRATION=true;
    LinearLayout controlPanel, loginPanel;
    CardView logoutPanel;
    ProgressBar pBar;

    LinearLayout messagePanel;
    TextView txtMessage, txtNodeID;

    /**
     * Built as a field initializer so the launcher is registered before the activity starts, which
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String[]> multiplePermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts
                            .RequestMultiplePermissions(), result -> {

                        // The null test keeps the next line from unboxing a missing entry. Only
                        // the fine location answer is read; the service starts whenever it is
                        // granted, whatever the coarse answer.
                        if (result.get(Manifest.permission.ACCESS_FINE_LOCATION) != null) {
                            if (result.get(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                START_SERVICE();
                            } else {
                                // On denial, OK opens this app's system settings page, where the
                                // permission can be granted by hand. Cancel has no listener and
                                // only closes the dialog.
                                showCustomDialog("Location Permission", "TRAKCER", "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getApplicationContext().getPackageName()));
                                        startActivity(intent);
                                    }
                                }, "Cancel", null);
                            }
                        }
                    }
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
    }

    /**
     * All panels stay hidden and the spinner shows until the first server reply decides what to
     * display.
     */
    void initViews() {
        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.APP_PREF_NAME), Context.MODE_PRIVATE);

        pBar = findViewById(R.id.pBar);

        messagePanel = findViewById(R.id.messagePanel);
        controlPanel = findViewById(R.id.controlPanel);
        loginPanel = findViewById(R.id.loginPanel);
        logoutPanel = findViewById(R.id.logoutPanel);

        messagePanel.setVisibility(View.GONE);
        controlPanel.setVisibility(View.GONE);
        loginPanel.setVisibility(View.GONE);
        logoutPanel.setVisibility(View.GONE);

        txtMessage = findViewById(R.id.txtMessage);
        txtNodeID = findViewById(R.id.txtVideoID);

        pBar.setVisibility(View.VISIBLE);
        // A stored registration with a non-empty NODE_ID goes straight to the access check;
        // anything else asks for registration first. Both send REGISTER_ID, and the reply comes
        // back to parseJsonData under the same method name.
        if (GLOBAL.REGISTRATION_STATUS && !GLOBAL.NODE_ID.equals("")) {
            txtNodeID.setText(GLOBAL.NODE_ID);
            new apiTask(this).execute("CHECK_DRIVER_ACCESS", GLOBAL.REGISTER_ID);

        } else {
            new apiTask(this).execute("CHECK_DRIVER_REGISTRATION", GLOBAL.REGISTER_ID);
        }


    }

    /**
     * The service starts at once only when both fine and coarse location are granted. Otherwise
     * both are requested, with an explanation dialog first when the system reports that a
     * rationale is due.
     */
    public void loginService(View view) {
        if (hasLocationPermissions()) {
            START_SERVICE();
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                showCustomDialog("Location Permission", "TRAKCER", "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        multiplePermissionLauncher.launch(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        });
                    }
                }, "Cancel", null);
            } else {
                multiplePermissionLauncher.launch(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                });
            }
        }
    }

    /**
     * Only OK stops LocationService and sets the status to false, which brings back the login
     * panel. Cancel leaves everything as it was.
     */
    public void logoutService(View view) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.ic_info);
        builder.setTitle("LOGOUT");
        builder.setMessage("Are You Sure You Want To LOGOUT!!!");
        builder.setCancelable(true);

        builder.setPositiveButton("OK",
                (dialog, id) -> {
                    stopService(new Intent(this, LocationService.class));
                    SET_SERVICE_STATUS(false);
                });
        builder.setNegativeButton("Cancel",
                (dialog, id) -> {
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The buttons are recoloured after show(), because getButton returns them only once the
        // dialog has been shown.
        Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(getColor(R.color.colorAccent));

        Button pbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(getColor(R.color.colorAccent));

    }

    /**
     * The status is saved and the panels switched before the foreground service is started.
     */
    void START_SERVICE() {
        SET_SERVICE_STATUS(true);
        Intent i = new Intent(MainActivity.this, LocationService.class);
        startForegroundService(i);
    }

    /**
     * Writes the flag to GLOBAL, saves it under the SERVICE_STARTED key, then sets the panels:
     * running shows control and logout, stopped shows login.
     */
    void SET_SERVICE_STATUS(boolean status) {
        GLOBAL.SERVICE_STARTED = status;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(getString(R.string.SERVICE_STARTED), GLOBAL.SERVICE_STARTED);
        editor.apply();

        if (GLOBAL.SERVICE_STARTED) {
            loginPanel.setVisibility(View.GONE);
            controlPanel.setVisibility(View.VISIBLE);
            logoutPanel.setVisibility(View.VISIBLE);
        } else {
            loginPanel.setVisibility(View.VISIBLE);
            controlPanel.setVisibility(View.GONE);
            logoutPanel.setVisibility(View.GONE);
        }
    }

    private boolean hasLocationPermissions() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }


    void showCustomDialog(String title, String message, String posBtnTitle, DialogInterface.OnClickListener posListener,
                          String negBtnTitle, DialogInterface.OnClickListener negListener) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(posBtnTitle, posListener)
                .setNegativeButton(negBtnTitle, negListener);
        builder.show();
    }


    /**
     * The spinner shown here is hidden again by parseJsonData or SHOW_MESSAGE when the reply
     * arrives.
     */
    public void btnRefresh(View view) {
        pBar.setVisibility(View.VISIBLE);
        if(REFRESH_REGISTRATION){
            new apiTask(this).execute("CHECK_DRIVER_REGISTRATION", GLOBAL.REGISTER_ID);
        }else {
            new apiTask(this).execute("CHECK_DRIVER_ACCESS", GLOBAL.REGISTER_ID);
        }
    }

    /**
     * A JSONException reaching this point means the reply could not be read, not even as a SERVER
     * message.
     */
    @Override
    public void onEventCompleted(String datapacket, String json_method) {
        try {
            parseJsonData(datapacket, json_method);
        } catch (JSONException e) {
            e.printStackTrace();
            SHOW_MESSAGE("INVALID SERVER REPLY");
        }
    }

    @Override
    public void onEventFailed() {

    }

    /**
     * Set when the access check returns STOP or Y-RESET. SET_DISPLAY then shows a dialog that
     * cannot be cancelled and whose OK ends the process. Nothing in this class sets it back to
     * false.
     */
    boolean EXIT = false;

    /**
     * The literal "ERROR" marks a request that failed before any JSON arrived. Any exception
     * inside the switch, such as a missing key, an empty array or a non-string value, falls to the
     * catch, which expects a "SERVER" array and shows its message. If that array is missing too,
     * the JSONException goes up to onEventCompleted, which shows INVALID SERVER REPLY. Each failure
     * leaves the message panel, whose refresh button repeats the check.
     */
    public void parseJsonData(String JSON, String JSON_PARSE_METHOD) throws JSONException {
        if (JSON.equals("ERROR")) {
            Log.i("JSON", JSON);
            Toast.makeText(this, "CHECK INTERNET", Toast.LENGTH_LONG).show();
            SHOW_MESSAGE("CHECK INTERNET");
        } else {
            String apiMessage = null;
            // Parsed outside the inner try, so text that is not JSON throws straight to
            // onEventCompleted.
            JSONObject jsonObject = new JSONObject(JSON);
            JSONArray jsonArray;
            JSONObject data;
            int GPSInterval;
            try {
                switch (JSON_PARSE_METHOD) {
                    case "CHECK_DRIVER_REGISTRATION":
                        pBar.setVisibility(View.GONE);
                        // Each reply carries its result as the first object of an array named
                        // after the check.
                        jsonArray = jsonObject.getJSONArray("REGISTRATION_CHECK");
                        data = jsonArray.getJSONObject(0);
                        apiMessage = (String) data.get("MESSAGE");

                        // A check succeeds only when ERROR, trimmed, is the string "NULL";
                        // otherwise the server's MESSAGE is shown in an alert.
                        if (((String) data.get("ERROR")).trim().equals("NULL")) {
                            String NODE_ID = (String) data.get("NODE_ID");
                            // 120000 is kept when INTERVAL is missing or is not an integer, such
                            // as "abc", because the empty catch absorbs both the lookup error and
                            // the parse error.
                            GPSInterval = 120000;
                            try {
                                GPSInterval = Integer.parseInt((String) data.get("INTERVAL"));
                            } catch (Exception e) {
                            }
                            GLOBAL.GPS_INTERVAL = GPSInterval;
                            // Here only an exact "Y" grants access, while the access check accepts
                            // any value containing "Y".
                            boolean ACCESS = ((String) data.get("ACCESS")).equals("Y");
                            // The text "null" from the server means there is no node. It is stored
                            // as an empty NODE_ID so that initViews and SET_DISPLAY treat the
                            // driver as unregistered.
                            if (NODE_ID.equals("null")) {
                                GLOBAL.REGISTRATION_STATUS = false;
                                GLOBAL.NODE_ID = "";
                            } else {
                                GLOBAL.REGISTRATION_STATUS = true;
                                GLOBAL.NODE_ID = NODE_ID;
                            }
                            // Registration, node and interval are saved so the next launch can
                            // skip straight to the access check.
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean(getString(R.string.REGISTRATION_STATUS), GLOBAL.REGISTRATION_STATUS);
                            editor.putString(getString(R.string.NODE_ID), GLOBAL.NODE_ID);
                            editor.putInt(getString(R.string.GPS_INTERVAL), GLOBAL.GPS_INTERVAL);
                            editor.apply();

                            SET_DISPLAY(ACCESS);
                        }else {
                            FUNC.ALERT(this, "ERROR", apiMessage, R.drawable.ic_info, false, false);
                        }

                        break;

                    case "CHECK_DRIVER_ACCESS":
                        pBar.setVisibility(View.GONE);
                        jsonArray = jsonObject.getJSONArray("ACCESS_CHECK");
                        data = jsonArray.getJSONObject(0);
                        apiMessage = (String) data.get("MESSAGE");
                        if (((String) data.get("ERROR")).trim().equals("NULL")) {

                            SharedPreferences.Editor editor = sharedPref.edit();
                            try {
                                GPSInterval = Integer.parseInt((String) data.get("INTERVAL"));
                            } catch (Exception int_ex) {
                                Log.i("JSON", "INT ERROR " + int_ex.getMessage());
                                GPSInterval = 120000;
                            }

                            GLOBAL.GPS_INTERVAL = GPSInterval;

                            // STOP stops the service and sets EXIT, but processing continues, so
                            // the ACCESS value still decides the display.
                            if (((String) data.get("STOP_SERVICE")).equals("STOP")) {
                                stopService(new Intent(this, LocationService.class));
                                GLOBAL.SERVICE_STARTED = false;
                                EXIT = true;
                            }
                            boolean ACCESS = false;
                            String ACTIVE = (String) data.get("ACCESS");
                            // contains("Y") lets both "Y" and "Y-RESET" grant access and refresh
                            // NODE_ID. For example, "Y-RESET" also stops the service, sets EXIT
                            // and sends DRIVER_RESET instead of calling SET_DISPLAY.
                            if (ACTIVE.contains("Y")) {
                                ACCESS = true;
                                GLOBAL.NODE_ID = (String) data.get("NODE_ID");
                                editor.putString(getString(R.string.NODE_ID), GLOBAL.NODE_ID);
                                if (ACTIVE.equals("Y-RESET")) {
                                    stopService(new Intent(this, LocationService.class));
                                    GLOBAL.SERVICE_STARTED = false;
                                    EXIT = true;
                                }
                            }
                            // SERVICE_STARTED is saved here because the stop branches above change
                            // it without going through SET_SERVICE_STATUS.
                            editor.putInt(getString(R.string.GPS_INTERVAL), GLOBAL.GPS_INTERVAL);
                            editor.putBoolean(getString(R.string.SERVICE_STARTED), GLOBAL.SERVICE_STARTED);
                            editor.apply();

                            if (ACTIVE.equals("Y-RESET")) {
                                new apiTask(this).execute("DRIVER_RESET", GLOBAL.REGISTER_ID);
                            } else {
                                SET_DISPLAY(ACCESS);
                            }
                        } else {
                           FUNC.ALERT(this, "ERROR", apiMessage, R.drawable.ic_info, false, false);
                        }

                        break;

                    case "DRIVER_RESET":
                        pBar.setVisibility(View.GONE);
                        jsonArray = jsonObject.getJSONArray("RESET");
                        data = jsonArray.getJSONObject(0);
                        apiMessage = (String) data.get("MESSAGE");
                        // On success the display is set with access granted, so with EXIT set the
                        // logout dialog appears. Any other ERROR value ends the process at once.
                        if (((String) data.get("ERROR")).trim().equals("NULL")) {
                            SET_DISPLAY(true);
                        } else {
                            System.exit(0);
                        }
                        break;

                    default:
                        break;
                }

            } catch (Exception ex) {
                // If the reply has no SERVER array either, this throws out of the method to
                // onEventCompleted.
                jsonArray = jsonObject.getJSONArray("SERVER");
                data = jsonArray.getJSONObject(0);
                apiMessage = (String) data.get("MESSAGE");
                SHOW_MESSAGE(apiMessage);
                switch (apiMessage) {
                    case "MAINTENANCE":

                        break;

                    default:
                        break;

                }
            }
        }
    }

    /**
     * Three outcomes. Registered with access shows the login area and then lets
     * SET_SERVICE_STATUS set the panels from SERVICE_STARTED. Registered without access shows a
     * denial and stops the service. Unregistered shows the pending message.
     */
    void SET_DISPLAY(boolean access) {
        // Registered means the flag is true and NODE_ID is non-empty, the same test that initViews
        // uses.
        if (GLOBAL.REGISTRATION_STATUS && !GLOBAL.NODE_ID.equals("")) {
            if (access) {

                // The dialog does not stop the code below, so the panels are still set underneath
                // it.
                if (EXIT) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setIcon(R.drawable.ic_info);
                    builder.setTitle("SYSTEM LOGGED OUT");
                    builder.setMessage("PLEASE LOGIN IN THE MORNING AFTER 7AM");
                    builder.setCancelable(false);

                    builder.setPositiveButton("OK",
                            (dialog, id) -> System.exit(0));

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    Button pbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    pbutton.setTextColor(getColor(R.color.colorAccent));

                }

                loginPanel.setVisibility(View.VISIBLE);
                messagePanel.setVisibility(View.GONE);
                logoutPanel.setVisibility(View.GONE);
                txtMessage.setText("");
                txtNodeID.setText(GLOBAL.NODE_ID);
                // Reapplies the stored status to choose between the login panel and the control
                // and logout panels. For example, SERVICE_STARTED true hides login and shows
                // control and logout.
                SET_SERVICE_STATUS(GLOBAL.SERVICE_STARTED);

            } else {
                loginPanel.setVisibility(View.GONE);
                messagePanel.setVisibility(View.VISIBLE);
                logoutPanel.setVisibility(View.GONE);
                txtMessage.setText("SERVER ACCESS DENIED");
                // The service flag is cleared and saved, and the service is stopped; any exception
                // from stopService is ignored.
                REFRESH_REGISTRATION = false;
                GLOBAL.SERVICE_STARTED = false;
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(getString(R.string.SERVICE_STARTED), GLOBAL.SERVICE_STARTED);
                editor.apply();
                try {
                    stopService(new Intent(this, LocationService.class));
                } catch (Exception ex) {

                }
            }
        } else {
            loginPanel.setVisibility(View.GONE);
            messagePanel.setVisibility(View.VISIBLE);
            logoutPanel.setVisibility(View.GONE);
            txtMessage.setText("DRIVER VERIFICATION PENDING");
            // Refresh will ask for registration again until the server returns a node.
            REFRESH_REGISTRATION = true;
        }
    }

    /** Shows a failed check in the message panel, whose refresh button repeats it. */
    void SHOW_MESSAGE(String message) {
        pBar.setVisibility(View.GONE);
        messagePanel.setVisibility(View.VISIBLE);
        txtMessage.setText(message);
    }

    /**
     * Marks the service as started and starts it before opening the photo screen. No permission
     * check is made on this path.
     */
    public void openUploadPhoto(View view) {
        START_SERVICE();
        Intent intent = new Intent(this, PhotoUploadActivity.class);
        startActivity(intent);
    }

    /**
     * Opens this app's details page in system settings, found through the package URI.
     */
    public void getPermissionSettings(View view) {
        startActivity(
                new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                ).setData(
                        Uri.fromParts("package", getPackageName(), null)
                )
        );
    }
}
