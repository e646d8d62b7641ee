package com.zalrorix.icam.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Starts the stand-in backend of stubs/ on a free port with a fresh copy of its seed data, points
 * the app at it, and starts the app from its launcher as a user would.
 */
public abstract class AppTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    BackendServer server;
    Path data;

    @Before
    public void startServer() throws Exception {
        data = tmp.getRoot().toPath();
        Files.copy(Path.of("stubs/server/data/seed.txt"), data.resolve("seed.txt"));
        server = BackendServer.start(0, data);
        System.setProperty("icam.server", "http://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getString(R.string.APP_PREF_NAME), Context.MODE_PRIVATE);
    }

    /** Saves a driver as the app would have after registering, or on a node login when nodeId is set. */
    static void saveDriver(String registerId, String nodeId) {
        prefs().edit().putBoolean(app().getString(R.string.REGISTERED), true)
                .putString(app().getString(R.string.REGISTER_ID), registerId)
                .putBoolean(app().getString(R.string.REGISTRATION_STATUS), nodeId != null)
                .putString(app().getString(R.string.NODE_ID), nodeId == null ? "" : nodeId)
                .apply();
    }

    /** Launches SplashActivity and returns the screen it opens. */
    static <T extends Activity> T launch(Class<T> expected) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return next(splash, expected);
    }

    /** The activity that `from` started last, created and resumed. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Runs the main looper until the condition holds: replies come from real threads. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
