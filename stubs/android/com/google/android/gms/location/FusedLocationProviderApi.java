// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi: it
// hands on to android.location.LocationManager's GPS provider, which stands for the GPS device.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        // Only the GPS provider's last fix is returned here, while the library may give a fix from
        // any source it fuses.
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /** GPS fixes reach the listener on the main looper until removeLocationUpdates. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager manager = locationManager(client);
        android.location.LocationListener gps = listeners.remove(listener);
        if (gps != null) manager.removeUpdates(gps);
        gps = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        listeners.put(listener, gps);
        // Priority, fastest interval and the request's other settings are ignored here, unlike in
        // the library.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, gps, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationManager manager = locationManager(client);
        android.location.LocationListener gps = listeners.remove(listener);
        if (gps != null) manager.removeUpdates(gps);
    }

    /** As in the library, the client must be connected. */
    private static LocationManager locationManager(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return (LocationManager) client.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
