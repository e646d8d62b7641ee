/*
 * Stand-in for Google Play services' fused location provider (com.google.android.gms:play-services-location),
 * a service of the device that this machine lacks. Only the members that the app calls; the request
 * is handed on to the platform's LocationManager (GPS provider), see FusedLocationProviderClient.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
