/*
 * Shared static state and fixed app constants, read and written directly by any code in the app
 * rather than passed between objects.
 */
package com.zalrorix.icam.tracker.util;

import android.graphics.Bitmap;

public class GLOBAL {

    public static boolean SERVICE_STARTED = false;
    public static boolean REGISTRATION_STATUS = false;

    public static String REGISTER_ID;
    /**
     * Defaults to false until assigned, the same as REGISTRATION_STATUS.
     */
    public static boolean REGISTERED;
    public static String NODE_ID;
    public static Bitmap CAPTURED_IMAGE = null;
    public static int GPS_INTERVAL = 120000;

    public static String APP_VERSION() {
        return "1.0";
    }

    public static String APP_NAME() {
        return "dns_app_stream";
    }

    public static String API_KEY() {
        return "YOUR_API_KEY";
    }



}
