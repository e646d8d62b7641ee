/* Stand-in for Google Play services' Granularity constants. */
package com.google.android.gms.location;

public final class Granularity {
    public static final int GRANULARITY_FINE = 2;

    private Granularity() {
    }
}
