package com.zalrorix.icam.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrorix.icam.tracker.util.GLOBAL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTestBase {

    @Test
    public void freshInstallOpensRegistration() {
        launch(RegistrationActivity.class);
    }

    @Test
    public void registeredDriverOpensMainWithSavedState() {
        saveDriver("D1", "N1");
        prefs().edit().putInt(app().getString(R.string.GPS_INTERVAL), 60000).apply();
        launch(MainActivity.class);
        assertEquals("D1", GLOBAL.REGISTER_ID);
        assertEquals("N1", GLOBAL.NODE_ID);
        assertTrue(GLOBAL.REGISTRATION_STATUS);
        assertEquals(60000, GLOBAL.GPS_INTERVAL);
    }
}
