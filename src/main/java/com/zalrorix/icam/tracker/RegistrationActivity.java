/*
 * Registers a driver. btnRegister checks the phone number against Android's phone pattern and
 * checks that a name was entered, then starts an apiTask, and onEventCompleted hands the reply to
 * parseJsonData. A successful reply stores a registered flag and the returned id in the app's
 * shared preferences. Depending on STATUS, it then either shows a pending-verification alert or
 * fills the GLOBAL fields and moves on to MainActivity. An "ERROR" packet, a duplicate driver or
 * an unreadable reply ends in a toast or an alert.
 */
package com.zalrorix.icam.tracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrorix.icam.tracker.rest.apiEventListener;
import com.zalrorix.icam.tracker.rest.apiTask;
import com.zalrorix.icam.tracker.util.FUNC;
import com.zalrorix.icam.tracker.util.GLOBAL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity implements apiEventListener {

    /**
     * Bound in initView, which onCreate calls before any click or reply can reach these fields.
     */
    ProgressBar pBar;
    EditText txtNumber,txtName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        initView();
    }

    void initView()
    {
        pBar = findViewById(R.id.pBar);
        pBar.setVisibility(View.GONE);
        txtNumber = findViewById(R.id.txtDriverNum);
        txtName = findViewById(R.id.txtDriverName);
    }

    /**
     * The number is checked first, so an invalid number shows only the number alert, even when the
     * name is also empty.
     */
    public void btnRegister(View v)
    {
        if (VALIDATE_MOBILE_NUMBER(txtNumber.getText()))
        {
            if (TextUtils.isEmpty(txtName.getText()))
            {
                FUNC.ALERT(this,"NO NAME","PLEASE ENTER FULL NAME",R.drawable.ic_info,false,false);
            }
            else
            {
                // Trimming happens only here; validation ran on the untrimmed text.
                String NUMBER = txtNumber.getText().toString().trim();
                String NAME = txtName.getText().toString().trim();
                // "REGISTER_DRIVER" is the same string that parseJsonData switches on when the
                // reply arrives.
                new apiTask(RegistrationActivity.this)
                        .execute("REGISTER_DRIVER",NUMBER,NAME);
            }
        }
        else
        {
            FUNC.ALERT(this,"INVALID NUMBER","PLEASE ENTER A VALID NUMBER",R.drawable.ic_info,false,false);
        }

    }

    /**
     * Null or empty input returns false before matching. Otherwise matches() needs the whole
     * sequence to fit Patterns.PHONE, so text such as "abc" fails.
     */
    public boolean VALIDATE_MOBILE_NUMBER(CharSequence number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        } else {
            return Patterns.PHONE.matcher(number).matches();
        }
    }

    @Override
    public void onEventCompleted(String datapacket, String json_method) {
        // A JSONException from parseJsonData, including one thrown inside its SERVER fallback,
        // becomes an "INVALID SERVER REPLY" alert.
        try {
            parseJsonData(datapacket,json_method);
        } catch (JSONException e) {
            e.printStackTrace();
            FUNC.ALERT(this,"REGISTRATION","INVALID SERVER REPLY",R.drawable.ic_info,false,false);
        }
    }

    @Override
    public void onEventFailed() {

    }

    public void parseJsonData(String JSON, String JSON_PARSE_METHOD) throws JSONException
    {
        // The literal "ERROR" packet is checked before parsing, because it is not a JSON object.
        if (JSON.equals("ERROR"))
        {
            Log.i("JSON",JSON);
            Toast.makeText(this, "CHECK INTERNET", Toast.LENGTH_LONG).show();
        }
        else
        {
            JSONArray jsonArray = null;
            JSONObject data;
            // Parsed outside the inner try, so malformed JSON goes straight to onEventCompleted
            // without the SERVER fallback.
            JSONObject object = new JSONObject(JSON);

            try
            {

                switch (JSON_PARSE_METHOD)
                {
                    case "REGISTER_DRIVER":
                        pBar.setVisibility(View.GONE);
                        // The expected shape is
                        // {"REGISTERED":[{"ERROR","MESSAGE","STATUS","REGISTERED_ID"}]}, and only
                        // the first element is read.
                        jsonArray = object.getJSONArray("REGISTERED");
                        data = jsonArray.getJSONObject(0);
                        String message = (String) data.get("MESSAGE");
                        // Success means ERROR equals "NULL" after trimming. Any other value is
                        // reported as an existing driver.
                        if (((String) data.get("ERROR")).trim().equals("NULL"))
                        {

                            String STATUS = (String) data.get("STATUS");
                            String REGISTERED_ID = (String) data.get("REGISTERED_ID");
                            // Preferences are written before STATUS is checked, so a
                            // pending-verification reply is also stored as registered.
                            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                                    getString(R.string.APP_PREF_NAME), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean(getString(R.string.REGISTERED), true);
                            editor.putString(getString(R.string.REGISTER_ID), REGISTERED_ID);
                            editor.apply();
                            // STATUS "REGISTERED" means verification is pending: no GLOBAL field
                            // is set and the activity stays open.
                            if (STATUS.equals("REGISTERED"))
                            {
                                FUNC.ALERT(this,"REGISTRATION","VERIFICATION PENDING, CONTACT ADMINISTRATOR",R.drawable.ic_info,false,true);
                            }
                            else
                            {
                                GLOBAL.REGISTERED = true;
                                GLOBAL.REGISTER_ID = REGISTERED_ID;
                                // This compares against the lowercase string "null". For example,
                                // STATUS "N12" sets REGISTRATION_STATUS true and NODE_ID "N12".
                                if (STATUS.equals("null"))
                                {
                                    GLOBAL.REGISTRATION_STATUS = false;
                                    GLOBAL.NODE_ID = "";
                                }
                                else
                                {
                                    GLOBAL.REGISTRATION_STATUS = true;
                                    GLOBAL.NODE_ID = STATUS;
                                }
                                startActivity(new Intent(this, MainActivity.class));
                                // Finishing removes this screen from the back stack once
                                // MainActivity starts.
                                finish();
                            }
                        }
                        else
                        {
                            FUNC.ALERT(this,"REGISTRATION","DRIVER ALREADY EXIST",R.drawable.ic_info,false,false);
                        }
                        break;
                }
            }
            catch (Exception e)
            {
                // Any failure in the switch, such as a missing key or a non-string value, falls
                // back to reading a SERVER array and showing its message. If that is absent too,
                // the JSONException propagates.
                jsonArray = object.getJSONArray("SERVER");
                object = jsonArray.getJSONObject(0);
                String message = (String) object.get("MESSAGE");
                FUNC.ALERT(this,"REGISTRATION",message,R.drawable.ic_info,false,false);
                switch (message) {
                    case "MAINTENANCE":

                        break;
                }

            }

        }
    }



}
