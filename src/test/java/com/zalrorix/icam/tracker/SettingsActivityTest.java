package com.zalrorix.icam.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTestBase {

    /** Taps a picker, waits for its list and taps the row whose id is given; returns the ids listed. */
    static String pick(SettingsActivity activity, TextView picker, String id) {
        ShadowDialog.reset();
        picker.performClick();
        waitFor("the list", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dlg = ShadowDialog.getLatestDialog();
        ListView list = dlg.findViewById(R.id.listNodes);
        ListAdapter adapter = list.getAdapter();
        StringBuilder ids = new StringBuilder();
        int chosen = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            String rowId = ((TextView) row.findViewById(R.id.item_id)).getText().toString();
            ids.append(rowId).append(' ');
            if (rowId.equals(id)) {
                chosen = i;
                list.performItemClick(row, i, i);
            }
        }
        assertTrue("row " + id + " not listed", chosen >= 0);
        assertFalse(dlg.isShowing());
        return ids.toString().trim();
    }

    static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void administratorPicksACartAndLogsTheNodeIn() {
        SettingsActivity activity = open();
        assertEquals("E1 E2", pick(activity, activity.txt_election, "E1"));
        assertEquals("M1 M2", pick(activity, activity.txt_monitor, "M1"));
        assertEquals("S1 S2", pick(activity, activity.txt_seat, "S1"));
        assertEquals("N1 N2", pick(activity, activity.txt_cart, "N2"));
        assertEquals("Cart 2", activity.txt_cart.getText().toString());

        activity.txt_pass.setText("pass2");
        activity.btnLogin(null);
        waitFor("the login", activity::isFinishing);
        assertEquals("N2", prefs().getString(app().getString(R.string.NODE_ID), ""));
        assertEquals("N2", open().txt_node.getText().toString());
    }

    @Test
    public void wrongPasswordAndEarlyPickersAreRefused() {
        SettingsActivity activity = open();
        activity.txt_monitor.performClick();
        assertEquals("SELECT ELECTION", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        activity.txt_seat.performClick();
        assertEquals("SELECT MONITOR", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        activity.txt_cart.performClick();
        assertEquals("SELECT SEAT", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        pick(activity, activity.txt_election, "E1");
        pick(activity, activity.txt_monitor, "M2");
        ShadowAlertDialog.reset();
        activity.txt_seat.performClick();
        waitFor("the empty list alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NO DATA FOUND", shadowOf(alert).getMessage().toString());

        activity.txt_node.setText("N1");
        activity.txt_pass.setText("wrong");
        activity.btnLogin(null);
        waitFor("the refusal", () -> "INVALID PASSWORD".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.layoutForm.getVisibility());
        assertEquals("", activity.txt_pass.getText().toString());
        assertFalse(activity.isFinishing());

        server.stop();
        activity.btnLogin(null);
        waitFor("the network error", () -> "CHECK INTERNET".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.layoutForm.getVisibility());
    }
}
