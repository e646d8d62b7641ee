/*
 * Keeps a foreground notification up and runs a loop on the main thread's Handler. Each pass asks
 * the fused location client for one current fix and, when a fix comes back, posts it through
 * apiTask as UPDATE_LOCATION with GLOBAL.NODE_ID, the current time, the latitude and the
 * longitude. onCreate must run first, since it builds the client and the notification channel that
 * onStartCommand's notification names. The handler, the cancellation token and the client are
 * shared by every pass, and onDestroy stops the loop, cancels waiting requests and removes the
 * notification.
 */
package com.zalrorix.icam.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.zalrorix.icam.tracker.rest.apiEventListener;
import com.zalrorix.icam.tracker.rest.apiTask;
import com.zalrorix.icam.tracker.util.FUNC;
import com.zalrorix.icam.tracker.util.GLOBAL;

import org.joda.time.DateTime;

/**
 * Foreground service that, every GLOBAL.GPS_INTERVAL ms, takes one location fix and sends it with
 * the node id and the time to the server, until it is destroyed.
 */
public class LocationService extends Service implements apiEventListener {

    private static final String CHANNEL_ID = "TRACKER";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Bound to the main looper, so each pass and the location success callbacks run on the main
     * thread one at a time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single token serves every request, and cancelling it in onDestroy ends any request still
     * waiting for a fix.
     */
    private final CancellationTokenSource cts = new CancellationTokenSource();
    private FusedLocationProviderClient fClient;

    private final Runnable tracker = new Runnable() {
        @Override
        public void run() {
            SEND_LOCATION();
            // Reposting after the send makes GLOBAL.GPS_INTERVAL the time between the starts of
            // requests, not between fixes: with 120000 a fix is asked for about every two minutes,
            // whether or not the last one arrived.
            handler.postDelayed(this, GLOBAL.GPS_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        fClient = LocationServices.getFusedLocationProviderClient(this);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_info)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("TRACKING NODE " + GLOBAL.NODE_ID)
                .setOngoing(true)
                .build();
        // The notification must use the channel made in onCreate, and startForeground needs a
        // non-zero id such as 1001.
        startForeground(NOTIFICATION_ID, notification);
        // Removing any queued pass first means a repeated start restarts the loop at once instead
        // of running a second loop beside it.
        handler.removeCallbacks(tracker);
        handler.post(tracker);
        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand then starts the loop again.
        return START_STICKY;
    }

    void SEND_LOCATION() {
        // The request waits up to 60 s for a fix and may return a cached one up to 55 s old.
        CurrentLocationRequest request = new CurrentLocationRequest.Builder()
                .setGranularity(Granularity.GRANULARITY_FINE)
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setDurationMillis(60000)
                .setMaxUpdateAgeMillis(55000)
                .build();
        fClient.getCurrentLocation(request, cts.getToken()).addOnSuccessListener(loc -> {
            // A null fix, for example when none arrives within the 60 s, sends nothing, and the
            // next pass simply asks again.
            if (loc != null) {
                new apiTask(this).execute("UPDATE_LOCATION", GLOBAL.NODE_ID,
                        FUNC.GET_SERVER_DTSTRING(DateTime.now()),
                        String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()));
            }
        });
    }

    @Override
    public void onEventCompleted(String message, String type) {
        Log.i("LOCATION", type + " " + message);
    }

    @Override
    public void onEventFailed() {
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tracker);
        cts.cancel();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
