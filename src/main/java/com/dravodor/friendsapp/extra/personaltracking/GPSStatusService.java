/*
 * Keeps a separate TrackerService in step with the device's GPS setting while personal tracking is
 * switched on in preferences. The same check runs once when the service is created and again on
 * every broadcast the receiver gets. When GPS is off, it posts an ongoing notification with id 2
 * and stops the tracker. When GPS is on, it starts the tracker if no instance is running and
 * cancels notification 2. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.dravodor.friendsapp.extra.personaltracking;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.dravodor.friendsapp.Activity.SplashActivity;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.utill.PrefManager;
import com.google.android.gms.common.api.GoogleApiClient;

public class GPSStatusService extends Service implements GoogleApiClient.ConnectionCallbacks {
    private static final String TAG = "LocationProviderChanged";
    /**
     * Read on every check; getPTStatus() decides whether GPS changes affect the tracker at all.
     */
    PrefManager prefManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // prefManager must be set before checkLocation runs, and before the receiver is
        // registered, because both paths read it.
        prefManager = new PrefManager(getApplicationContext());
        checkLocation();
        final IntentFilter filters = new IntentFilter();
        filters.addAction("android.location.PROVIDERS_CHANGED");
        filters.addAction("android.intent.action.BOOT_COMPLETED");
        // The receiver is registered at runtime, so it hears these actions only while this service
        // instance exists. Both actions lead to the same check.
        registerReceiver(receiver, filters);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "Location Providers Change Receiver");
            checkLocation(); //check whether GPS tracking is enabled//
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception from unregistering is swallowed, so onDestroy completes even if the
            // receiver is not registered.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            //ignore
        }
    }

    private void checkLocation() {
        // When personal tracking is off, nothing happens: the tracker is neither started nor
        // stopped, and any posted notification stays.
        if (prefManager.getPTStatus()) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (!gpsEnabled) {
                    // GPS is off: notify the user and stop tracking
                    showNotification();
                    // Stopping runs whether or not the tracker is running; stopService on a
                    // service that is not running has no effect.
                    Intent stopIntent = new Intent(this, TrackerService.class);
                    stopService(stopIntent);
                } else {
                    //check if service already running
                    boolean serviceRunning = isMyServiceRunning(TrackerService.class);
                    if (!serviceRunning) {
                        Intent startIntent = new Intent(this, TrackerService.class);
                        startService(startIntent);
                    }

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // The id 2 must match the one used in showNotification, so that this call
                    // removes the GPS-off alert.
                    notificationManager.cancel(2);
                }
            }
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares full class names against every running service the system reports;
        // Integer.MAX_VALUE puts no limit on the list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void showNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, SplashActivity.class);
            // Tapping opens SplashActivity. FLAG_UPDATE_CURRENT reuses any matching pending intent
            // and updates its extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // setOngoing keeps the user from swiping the alert away, so it is cleared only by
            // cancel(2) once GPS is back on.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_directions_bus_black_24dp)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Location disabled. Click here to enable.")
                    .setOngoing(true).setContentIntent(contentIntent);
            Notification notification = mBuilder.build();
            notificationManager.notify(2, notification);
        } catch (Exception e) {
            Log.e("Notification Exception", e.toString());
        }
    }
}
