/*
 * Stand-in for Google Play services' fused location provider client: it asks the platform's
 * LocationManager for one GPS fix and answers through a real Task of play-services-tasks. A request
 * that gets no fix within its duration, or is cancelled through its token, completes with null,
 * as the fused provider does.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        CancellationSignal signal = new CancellationSignal();
        Runnable giveUp = () -> {
            signal.cancel();
            source.trySetResult(null);
        };
        if (token != null) {
            token.onCanceledRequested(giveUp::run);
        }
        new Handler(Looper.getMainLooper()).postDelayed(giveUp, request.getDurationMillis());
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, signal,
                context.getMainExecutor(), source::trySetResult);
        return source.getTask();
    }
}
