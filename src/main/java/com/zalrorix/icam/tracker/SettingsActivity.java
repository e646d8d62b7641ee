/*
 * Lets a user choose a node through a chain of server lists and then log in for it. Tapping the
 * election, monitor, seat and cart fields in that order each requests a list, and each request is
 * gated on the previous pick. Replies go through onEventCompleted and parseJsonData. GetDataList
 * shows each list in a dialog, and a pick there writes back into the fields and into ELECTION_ID,
 * MONITOR_ID and SEAT_ID. btnLogin sends the node id in txt_node with the password; a successful
 * ADMIN_LOGIN saves that id to shared preferences and closes the activity, and initViews loads the
 * saved id back into txt_node.
 */
package com.zalrorix.icam.tracker;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrorix.icam.tracker.adapter.NodeAdapter;
import com.zalrorix.icam.tracker.classes.NodeClass;
import com.zalrorix.icam.tracker.rest.apiEventListener;
import com.zalrorix.icam.tracker.rest.apiTask;
import com.zalrorix.icam.tracker.util.FUNC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity implements apiEventListener {

    /**
     * txt_node holds the node id that btnLogin sends. It is filled from preferences or from a cart
     * pick.
     */
    TextView txt_election,txt_monitor,txt_seat,txt_cart,txt_node;
    EditText txt_pass;
    LinearLayout layoutForm;
    ProgressBar pBar;
    /**
     * An empty string means not picked yet. Each of these gates the next list request.
     */
    String ELECTION_ID = "";
    String MONITOR_ID = "";
    String SEAT_ID = "";
    SharedPreferences sharedPref;
    String NODE_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initViews();

    }

    void initViews()
    {
        layoutForm = findViewById(R.id.layout_loginForm);
        pBar = findViewById(R.id.pBar);
        pBar.setVisibility(View.GONE);
        txt_election = findViewById(R.id.txt_electionid);
        txt_monitor = findViewById(R.id.txt_monitorid);
        txt_seat = findViewById(R.id.txt_seatid);
        txt_cart = findViewById(R.id.txt_cartid);
        txt_node = findViewById(R.id.txt_nodeid);
        // The election list has no prerequisite, so it is the start of the chain.
        txt_election.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pBar.setVisibility(View.VISIBLE);
                new apiTask(SettingsActivity.this).execute("ELECTION_LIST");
            }
        });
        txt_monitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picking an election again clears MONITOR_ID and SEAT_ID, so they are picked again.
                if (!ELECTION_ID.equals("")) {
                    pBar.setVisibility(View.VISIBLE);
                    new apiTask(SettingsActivity.this).execute("MONITOR_LIST", ELECTION_ID);
                } else {
                    No_Data("SELECT ELECTION");
                }
            }
        });
        txt_seat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MONITOR_ID.equals("")) {
                    pBar.setVisibility(View.VISIBLE);
                    // The seat request passes the literal "monitor" before the monitor id.
                    new apiTask(SettingsActivity.this).execute("SEAT_LIST", "monitor", MONITOR_ID);
                } else {
                    No_Data("SELECT MONITOR");
                }
            }
        });
        txt_cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A cart request needs only SEAT_ID, and a cart pick resets nothing.
                if (!SEAT_ID.equals("")) {
                    pBar.setVisibility(View.VISIBLE);
                    new apiTask(SettingsActivity.this).execute("CART_LIST", SEAT_ID);
                } else {
                    No_Data("SELECT SEAT");
                }
            }
        });
        txt_pass = findViewById(R.id.txt_pass);
        sharedPref = getApplicationContext().getSharedPreferences(
                getString(R.string.APP_PREF_NAME), Context.MODE_PRIVATE);
        // With the default "", txt_node keeps whatever text the layout gives it.
        NODE_ID = sharedPref.getString(getString(R.string.NODE_ID), "");
        if (!NODE_ID.equals("")) {
            txt_node.setText(NODE_ID);
        }
    }

    public void btnLogin(View v)
    {
        String pass;
        // An empty password is replaced with "1". The node text is sent as it is, even when empty.
        if (txt_pass.getText().toString().length()>0)
        {
            pass = txt_pass.getText().toString();
        }
        else
        {
            pass = "1";
        }
        new apiTask(this).execute("ADMIN_LOGIN",txt_node.getText().toString(),pass);
        // A failed login, an "ERROR" reply or an unreadable reply makes the form visible again.
        layoutForm.setVisibility(View.GONE);
        pBar.setVisibility(View.VISIBLE);

    }

    @Override
    public void onEventCompleted(String datapacket, String json_method) {
        try {
            // A JSON error shows an alert and brings the form back, since btnLogin hid it.
            parseJsonData(datapacket, json_method);
        } catch (JSONException e) {
            e.printStackTrace();
            No_Data("INVALID SERVER REPLY");
            layoutForm.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onEventFailed() {

    }

    public void parseJsonData(String JSON, String JSON_PARSE_METHOD) throws JSONException {
        // The "ERROR" packet restores the form and hides the progress bar for any request type,
        // not only for login.
        if (JSON.equals("ERROR")) {
            Log.i("JSON", JSON);
            Toast.makeText(this, "CHECK INTERNET", Toast.LENGTH_LONG).show();
            layoutForm.setVisibility(View.VISIBLE);
            pBar.setVisibility(View.GONE);
        } else {
            JSONArray jsonArray = null;
            JSONObject data;
            // Parsed outside the inner try, so malformed JSON skips the SERVER fallback and
            // reaches onEventCompleted.
            JSONObject object = new JSONObject(JSON);

            try {

                switch (JSON_PARSE_METHOD) {

                    // In each list case, ERROR "NULL" in the first element means the whole array
                    // is the list. Otherwise that element's MESSAGE is shown.
                    case "ELECTION_LIST":
                        jsonArray = object.getJSONArray("ELECTION_LIST");
                        data = jsonArray.getJSONObject(0);
                        if (((String) data.get("ERROR")).trim().equals("NULL")) {
                            GetDataList(jsonArray, JSON_PARSE_METHOD);
                        } else {
                            No_Data((String) data.get("MESSAGE"));
                        }
                        break;

                    case "MONITOR_LIST":
                        jsonArray = object.getJSONArray("MONITOR_LIST");
                        data = jsonArray.getJSONObject(0);
                        if (((String) data.get("ERROR")).trim().equals("NULL")) {
                            GetDataList(jsonArray, JSON_PARSE_METHOD);
                        } else {
                            No_Data((String) data.get("MESSAGE"));
                        }
                        break;

                    case "SEAT_LIST":
                        jsonArray = object.getJSONArray("SEAT_LIST");
                        data = jsonArray.getJSONObject(0);
                        if (((String) data.get("ERROR")).trim().equals("NULL")) {
                            GetDataList(jsonArray, JSON_PARSE_METHOD);
                        } else {
                            No_Data((String) data.get("MESSAGE"));
                        }
                        break;

                    case "CART_LIST":
                        // The cart reply is read from the NODE_LIST key, not CART_LIST.
                        jsonArray = object.getJSONArray("NODE_LIST");
                        data = jsonArray.getJSONObject(0);
                        if (((String) data.get("ERROR")).trim().equals("NULL")) {
                            GetDataList(jsonArray, JSON_PARSE_METHOD);
                        } else {
                            No_Data((String) data.get("MESSAGE"));
                        }
                        break;

                    case "ADMIN_LOGIN":
                        jsonArray = object.getJSONArray("LOGIN");
                        data = jsonArray.getJSONObject(0);
                        // MESSAGE is read before ERROR is checked, so a reply without MESSAGE
                        // falls to the SERVER fallback even on success.
                        String apiMessage = (String)data.get("MESSAGE");
                        if (((String) data.get("ERROR")).trim().equals("NULL")) {
                            //SUCCESS
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // The saved id is the text in txt_node at reply time, not a value from
                            // the server.
                            editor.putString(getString(R.string.NODE_ID), txt_node.getText().toString());
                            editor.apply();
                            finish();
                        } else {
                            txt_pass.setText("");
                            layoutForm.setVisibility(View.VISIBLE);
                            pBar.setVisibility(View.GONE);
                            Toast.makeText(this, apiMessage, Toast.LENGTH_LONG).show();

                        }
                        break;
                }
            } catch (Exception e) {
                // Any exception in the switch, including a failed String cast or a JSONException
                // thrown by GetDataList, lands here. A reply without a SERVER array then throws to
                // onEventCompleted.
                jsonArray = object.getJSONArray("SERVER");
                object = jsonArray.getJSONObject(0);
                String message = (String) object.get("MESSAGE");
                No_Data(message);
                layoutForm.setVisibility(View.VISIBLE);
                switch (message) {
                    case "MAINTENANCE":

                        break;
                }

            }

        }
    }

    /**
     * Builds a new dialog on each call. The heading comes from the request name, and the list
     * holds one NodeClass(ID, CAPTION) per array element, index 0 included.
     */
    void GetDataList(JSONArray JSON, String JSON_PARSE_METHOD) throws JSONException {
        pBar.setVisibility(View.GONE);
        JSONObject object;
        Log.i("JSON", "GetElectionList");
        Dialog dlg = new Dialog(SettingsActivity.this);
        dlg.setContentView(R.layout.listview_layout);
        TextView txtHeading = dlg.findViewById(R.id.txtListHeading);
        switch (JSON_PARSE_METHOD) {
            case "ELECTION_LIST":
                txtHeading.setText("Election List");
                break;
            case "MONITOR_LIST":
                txtHeading.setText("Monitor List");
                break;
            case "SEAT_LIST":
                txtHeading.setText("Seat List");
                break;
            case "CART_LIST":
                txtHeading.setText("E-Cart List");
                break;
        }
        ListView lvNodes = dlg.findViewById(R.id.listNodes);
        // The adapter is set before the loop below fills it, and the dialog is shown only after
        // filling.
        NodeAdapter nodeAdapter = new NodeAdapter(SettingsActivity.this, R.layout.listview_item_layout);
        lvNodes.setAdapter(nodeAdapter);
        lvNodes.setOnItemClickListener((parent, view, position, id) -> {
            // The id comes from the clicked row's item_id view, not from the JSON array.
            TextView txtID = view.findViewById(R.id.item_id);



            switch (JSON_PARSE_METHOD) {
                case "ELECTION_LIST":
                    // Picking an election clears the monitor and seat, and picking a monitor
                    // clears the seat. For example, election E1 then monitor M2 leaves SEAT_ID ""
                    // until a seat is chosen.
                    txt_election.setText(txtID.getText().toString());
                    ELECTION_ID = txtID.getText().toString();
                    MONITOR_ID = "";
                    SEAT_ID = "";
                    txt_monitor.setText("");
                    txt_seat.setText("");
                    break;
                case "MONITOR_LIST":
                    txt_monitor.setText(txtID.getText().toString());
                    MONITOR_ID = txtID.getText().toString();
                    SEAT_ID = "";
                    txt_seat.setText("");
                    break;
                case "SEAT_LIST":
                    txt_seat.setText(txtID.getText().toString());
                    SEAT_ID = txtID.getText().toString();
                    break;
                case "CART_LIST":
                    // A cart pick shows the caption in txt_cart but puts the row's ID in txt_node,
                    // so login sends the cart's ID.
                    TextView txtCaption = view.findViewById(R.id.item_caption);
                    txt_cart.setText(txtCaption.getText().toString());
                    txt_node.setText(txtID.getText().toString());

                    break;
            }

            // The dialog closes after any pick.
            dlg.dismiss();

        });
        for (int i = 0; i < JSON.length(); i++) {
            object = JSON.getJSONObject(i);
            // Each element needs string ID and CAPTION values. Otherwise the exception leaves
            // GetDataList before dlg.show().
            nodeAdapter.add(new NodeClass((String) object.get("ID"), (String) object.get("CAPTION")));
        }
        dlg.show();
        pBar.setVisibility(View.GONE);
    }

    /**
     * Hides the progress bar and shows an alert titled "ERROR" with the given message. It is used
     * both for unmet prerequisites and for server messages.
     */
    void No_Data(String message) {

            pBar.setVisibility(View.GONE);
            FUNC.ALERT(this, "ERROR", message, R.drawable.ic_info,false,false);

    }
}
