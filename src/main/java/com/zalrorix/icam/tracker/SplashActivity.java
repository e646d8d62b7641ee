/*
 * Reads every saved setting into GLOBAL before any other screen opens, so later screens can read
 * GLOBAL. It then starts MainActivity for a registered driver and RegistrationActivity otherwise,
 * and finishes itself.
 */
package com.zalrorix.icam.tracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrorix.icam.tracker.util.GLOBAL;

/**
 * Launcher: loads the saved preferences into GLOBAL, then opens registration for a driver not
 * registered yet, else the main screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                getString(R.string.APP_PREF_NAME), Context.MODE_PRIVATE);
        // On a fresh install every key is missing and the defaults apply: not registered, empty
        // ids, no service started and a 120000 ms location interval.
        GLOBAL.REGISTERED = sharedPref.getBoolean(getString(R.string.REGISTERED), false);
        GLOBAL.REGISTER_ID = sharedPref.getString(getString(R.string.REGISTER_ID), "");
        GLOBAL.NODE_ID = sharedPref.getString(getString(R.string.NODE_ID), "");
        GLOBAL.REGISTRATION_STATUS = sharedPref.getBoolean(getString(R.string.REGISTRATION_STATUS), false);
        GLOBAL.SERVICE_STARTED = sharedPref.getBoolean(getString(R.string.SERVICE_STARTED), false);
        GLOBAL.GPS_INTERVAL = sharedPref.getInt(getString(R.string.GPS_INTERVAL), 120000);

        if (GLOBAL.REGISTERED) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, RegistrationActivity.class));
        }
        // Finishing here keeps this screen off the back stack, so Back from the next screen leaves
        // the app.
        finish();
    }
}
