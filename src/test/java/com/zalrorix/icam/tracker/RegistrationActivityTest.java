/*
 * Registers drivers by filling RegistrationActivity's fields and pressing its button against the
 * backend. Each test then checks the alert, the saved preferences, GLOBAL or the server's stored
 * access. Number 9000000001 registers as D1 with node N1, 9000000004 is refused as an existing
 * driver, and 9000000099 is new.
 */
package com.zalrorix.icam.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zalrorix.icam.tracker.util.GLOBAL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest extends AppTestBase {

    static void register(RegistrationActivity activity, String number, String name) {
        ((EditText) activity.findViewById(R.id.txtDriverNum)).setText(number);
        ((EditText) activity.findViewById(R.id.txtDriverName)).setText(name);
        activity.btnRegister(null);
    }

    /**
     * Resetting the shadow after reading the dialog lets the next call wait for a new alert
     * instead of returning the old one at once.
     */
    static String waitForAlert() {
        waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void newDriverIsPendingAndOkClosesTheScreen() {
        RegistrationActivity activity = launch(RegistrationActivity.class);
        register(activity, "9000000099", "New Driver");
        waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VERIFICATION PENDING, CONTACT ADMINISTRATOR", shadowOf(dialog).getMessage().toString());
        assertTrue(prefs().getBoolean(app().getString(R.string.REGISTERED), false));
        String id = prefs().getString(app().getString(R.string.REGISTER_ID), "");
        // A new driver's saved id must exist on the server with access N.
        assertEquals("N", server.access(id));

        // OK on this alert closes the screen; the wait allows for the click being handled through
        // the looper.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", activity::isFinishing);
    }

    @Test
    public void verifiedDriverOpensMainScreen() {
        RegistrationActivity activity = launch(RegistrationActivity.class);
        register(activity, "9000000001", "Ravi");
        // A verified number must close this screen and start MainActivity, with GLOBAL holding D1,
        // N1 and a true registration status.
        waitFor("the main screen", activity::isFinishing);
        next(activity, MainActivity.class);
        assertEquals("D1", GLOBAL.REGISTER_ID);
        assertEquals("N1", GLOBAL.NODE_ID);
        assertTrue(GLOBAL.REGISTRATION_STATUS);
    }

    @Test
    public void refusedRegistrationsShowTheirAlerts() {
        RegistrationActivity activity = launch(RegistrationActivity.class);
        register(activity, "9000000004", "Leela");
        assertEquals("DRIVER ALREADY EXIST", waitForAlert());
        // Each bad input brings its own alert, and waitForAlert resets between calls, so the
        // messages are checked in order.
        register(activity, "not a number", "Leela");
        assertEquals("PLEASE ENTER A VALID NUMBER", waitForAlert());
        register(activity, "9000000004", "");
        assertEquals("PLEASE ENTER FULL NAME", waitForAlert());

        server.stop();
        // With the server stopped, the failure shows as a toast rather than an alert.
        register(activity, "9000000004", "Leela");
        waitFor("the toast", () -> "CHECK INTERNET".equals(ShadowToast.getTextOfLatestToast()));
    }
}
