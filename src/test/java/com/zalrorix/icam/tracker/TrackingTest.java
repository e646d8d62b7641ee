package com.zalrorix.icam.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends AppTestBase {

    static void gpsAt(double lat, double lon) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    List<String> track() {
        Path file = data.resolve("track.txt");
        try {
            return Files.exists(file) ? Files.readAllLines(file) : List.of();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static MainActivity loggedInMainScreen() {
        saveDriver("D1", "N1");
        MainActivity activity = launch(MainActivity.class);
        waitFor("the login panel", () -> activity.loginPanel.getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void loginTracksEveryIntervalUntilLogout() throws Exception {
        Application app = (Application) app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gpsAt(12.5, 77.25);
        MainActivity activity = loggedInMainScreen();

        activity.loginService(null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.controlPanel.getVisibility());
        assertEquals(View.VISIBLE, activity.logoutPanel.getVisibility());
        assertTrue(prefs().getBoolean(app.getString(R.string.SERVICE_STARTED), false));

        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        waitFor("the first fix", () -> track().size() == 1);
        assertTrue(track().get(0), track().get(0).matches("N1\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|12.5\\|77.25"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        gpsAt(12.75, 77.5);
        waitFor("the second fix", () -> track().size() == 2);
        assertTrue(track().get(1), track().get(1).endsWith("|12.75|77.5"));

        activity.logoutService(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.loginPanel.getVisibility());

        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120000));
        gpsAt(13, 78);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, track().size());
    }

    @Test
    public void loginWithoutPermissionAsksForIt() {
        MainActivity activity = loggedInMainScreen();
        activity.loginService(null);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf((Application) app()).getNextStartedService());
    }
}
