/*
 * While running, streams the phone's GPS fixes to the tracking socket and relays what the socket
 * sends back. onCreate stops the service early when fine location permission is missing or the
 * socket URL cannot be built. Otherwise it connects the socket first and only then asks for GPS
 * updates, because onLocationChanged emits on that socket. Each incoming "message" is rebroadcast
 * app-wide, and a pickup-point message also goes out as a local broadcast. onDestroy undoes both
 * registrations and checks for the nulls an early stop leaves.
 */
package com.dravodor.friendsapp.extra.personaltracking;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.utill.AppString;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.PrefManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * Personal tracking: sends each GPS fix of the phone on the tracking socket, which reports it to the
 * company's vehicle sockets, and hands the socket's messages (trip started/completed) on to the app
 * as the {@link Config#RECEIVER_SOCKET} broadcast, and a pickup point reached as "pickup_point_reached".
 */
public class TrackerService extends Service implements LocationListener {
    private static final String TAG = "TrackerService";
    PrefManager prefManager;
    private Socket socket;
    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        prefManager = new PrefManager(getApplicationContext());
        // requestLocationUpdates below would throw SecurityException without this permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return;
        }
        try {
            // The server sends the company's trip status messages to the trackers of the SID named here.
            IO.Options opts = new IO.Options();
            // Encoding keeps an SID that holds characters such as & or = from breaking the query
            // string.
            opts.query = "SID=" + URLEncoder.encode(prefManager.getSID(), "UTF-8");
            socket = IO.socket(Config.SERVER_SOCKET, opts);
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            Log.e(TAG, e.toString());
            stopSelf();
            return;
        }
        socket.on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Intent intent = new Intent(Config.RECEIVER_SOCKET);
                intent.putExtra("message", args[0].toString());
                sendBroadcast(intent);
                // a pickup point reached: the open trip detail marks it
                JSONObject message = args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
                if (AppString.FUNCTION_PCIKUPPOINT_REACHED.equals(message.optString("fn"))) {
                    // This broadcast stays inside the app process, unlike the sendBroadcast above.
                    LocalBroadcastManager.getInstance(TrackerService.this)
                            .sendBroadcast(new Intent("pickup_point_reached").putExtra("position", message.optString("ppid")));
                }
            }
        });
        socket.connect();

        // Same interval as the location request MainActivity makes for personal tracking.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Asks for at most one fix every 30 000 ms, with a minimum distance of 0 so a phone
        // standing still keeps reporting.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30 * 1000, 0, this);

        Intent status = new Intent("status");
        // The extra's key is the text of R.string.status, while its value is the resource id of
        // R.string.tracking, so a receiver must read it as an int.
        status.putExtra(getString(R.string.status), R.string.tracking);
        LocalBroadcastManager.getInstance(this).sendBroadcast(status);
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // Builds one JSON object per fix; a GPS speed of 10 m/s is sent as 36.0.
            JSONObject fix = new JSONObject();
            fix.put("sid", prefManager.getSID());
            fix.put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            fix.put("lat", location.getLatitude());
            fix.put("lng", location.getLongitude());
            // m/s from the GPS, km/h on the vehicle screens
            fix.put("speed", location.getSpeed() * 3.6);
            // The fix's own UTC time is written in the device's default time zone; Locale.ENGLISH
            // keeps the digits ASCII.
            fix.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(location.getTime())));
            socket.emit("updateLocation", fix);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (socket != null) {
            // off() after disconnect drops every listener, so a destroyed service rebroadcasts no
            // late message.
            socket.disconnect();
            socket.off();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
