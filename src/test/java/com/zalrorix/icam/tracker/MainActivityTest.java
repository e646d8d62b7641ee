/*
 * Drives MainActivity against the backend started by AppTestBase. Each test first saves a driver
 * in the preferences so the launcher opens the main screen directly. Driver ids D1 to D4 and node
 * N1 come from the seed data, and each is chosen for one server answer: verified with access,
 * denied, reset or pending. Results are read from the screen's fields, the saved preferences and
 * the server's stored access.
 */
package com.zalrorix.icam.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * The progress bar turning GONE is taken as the sign that a reply was handled; if it stays
     * shown, the wait fails after 15 s.
     */
    static void waitForReply(MainActivity activity) {
        waitFor("the server's reply", () -> activity.pBar.getVisibility() == View.GONE);
    }

    @Test
    public void pendingDriverSeesVerificationPending() {
        saveDriver("D4", null);
        MainActivity activity = launch(MainActivity.class);
        waitForReply(activity);
        assertEquals("DRIVER VERIFICATION PENDING", activity.txtMessage.getText().toString());
        assertEquals(View.VISIBLE, activity.messagePanel.getVisibility());
    }

    @Test
    public void verifiedDriverWithAccessSeesLoginPanelAndNode() {
        saveDriver("D1", null);
        MainActivity activity = launch(MainActivity.class);
        waitForReply(activity);
        assertEquals(View.VISIBLE, activity.loginPanel.getVisibility());
        assertEquals("N1", activity.txtNodeID.getText().toString());
        assertEquals("N1", prefs().getString(app().getString(R.string.NODE_ID), ""));
        // The interval the server sends for D1 must be saved, replacing the 120000 default.
        assertEquals(60000, prefs().getInt(app().getString(R.string.GPS_INTERVAL), 0));
    }

    @Test
    public void deniedAccessThenRefreshChecksAccess() {
        saveDriver("D2", null);
        MainActivity activity = launch(MainActivity.class);
        waitForReply(activity);
        assertEquals("SERVER ACCESS DENIED", activity.txtMessage.getText().toString());
        assertFalse(activity.REFRESH_REGISTRATION);

        // Clearing the text before the refresh means the same message appearing afterwards proves
        // a new reply arrived.
        activity.txtMessage.setText("");
        activity.btnRefresh(null);
        waitForReply(activity);
        assertEquals("SERVER ACCESS DENIED", activity.txtMessage.getText().toString());
        assertEquals(View.GONE, activity.loginPanel.getVisibility());
    }

    @Test
    public void failedChecksShowTheirMessageAndRefreshRepeatsThem() throws Exception {
        saveDriver("D1", null);
        // With the server stopped, the request fails and the screen shows CHECK INTERNET.
        server.stop();
        MainActivity activity = launch(MainActivity.class);
        waitForReply(activity);
        assertEquals("CHECK INTERNET", activity.txtMessage.getText().toString());
        assertEquals(View.VISIBLE, activity.messagePanel.getVisibility());

        server = BackendServer.start(0, data);
        // A new port and a base address ending in unknown/ make the server answer UNKNOWN METHOD,
        // and the wait watches for that text rather than the progress bar.
        System.setProperty("icam.server", "http://127.0.0.1:" + server.port() + "/unknown/");
        activity.btnRefresh(null);
        waitFor("the server's message", () -> "UNKNOWN METHOD".equals(activity.txtMessage.getText().toString()));

        System.setProperty("icam.server", "http://127.0.0.1:" + server.port() + "/");
        activity.btnRefresh(null);
        waitForReply(activity);
        assertEquals(View.VISIBLE, activity.loginPanel.getVisibility());
    }

    @Test
    public void resetAccessIsClearedAndLogsTheSystemOut() {
        // With a node already saved, D3's reset access must bring the SYSTEM LOGGED OUT dialog,
        // clear SERVICE_STARTED, show the login panel and leave D3's access on the server as Y.
        saveDriver("D3", "N1");
        MainActivity activity = launch(MainActivity.class);
        waitFor("the logout dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SYSTEM LOGGED OUT", shadowOf(dialog).getTitle().toString());
        assertEquals("Y", server.access("D3"));
        assertFalse(prefs().getBoolean(app().getString(R.string.SERVICE_STARTED), true));
        assertEquals(View.VISIBLE, activity.loginPanel.getVisibility());
    }

    @Test
    public void permissionSettingsOpenTheAppDetails() {
        saveDriver("D1", "N1");
        MainActivity activity = launch(MainActivity.class);
        activity.getPermissionSettings(null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getData().toString());
    }
}
