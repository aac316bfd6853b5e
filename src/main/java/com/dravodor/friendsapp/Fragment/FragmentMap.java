/*
 * Shows tracked vehicles on a Google map and keeps their markers and a bottom info panel current.
 * When the map is ready, an optional comma-separated "Clicked_marker" argument is rebuilt into a
 * {"location":[...]} object for loadData, which either redraws every marker and frames the camera
 * or animates existing markers, keyed by device id in markers. onResume opens a TLS socket.io
 * connection and onPause disconnects it. Matching messages are handed to the UI thread and update
 * the single marker cPos, the speed text and the last-updated text. mMap is set only in
 * onMapReady, so loadData and the socket updates depend on that callback having run first.
 */
package com.dravodor.friendsapp.Fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.DataItem.Item;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.DateTimeUtils;
import com.dravodor.friendsapp.utill.PrefManager;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the map-ready, map-click and info-window-click callback, so all three
 * listeners share the fragment's fields.
 */
public class FragmentMap extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener {

    public final String TAG = "FragmentMap";
    /**
     * Null until onMapReady runs; every method that draws markers or moves the camera reads it.
     */
    private GoogleMap mMap;
    private Context mContext;
    private GoogleApiClient client;
    private Toolbar toolbar;
    private static final int REQUEST_ACCESS_FINE_LOCATION = 100;
    private static final int MAP_TYPE = GoogleMap.MAP_TYPE_NORMAL;
    private static final boolean TRAFIC_ENABLED = true;
    private static final boolean BUILDING_ENABLED = true;
    private static final boolean INDOORS_ENABLED = true;
    List<Item> arrayOfList;
    PrefManager mPref;

    View bottomLayout;
    TextView deviceNameText, speedText, lastUpdatedText;
    LocationManager mLocationManager;
    /**
     * Device id of the vehicle being followed, or empty for none. It is set by an info-window
     * click or by a single-vehicle load. It decides whether loadData frames all vehicles or
     * recentres on this one.
     */
    String moveCamclicked = "";
    /**
     * create_ starts false; setting it true forces the next loadData call to redraw all markers,
     * after which loadData sets it back to false.
     */
    boolean firstTime = true, create_;
    DecimalFormat df;
    /**
     * The marker moved by updatePersonnelTrackingData. loadData leaves it pointing at the last
     * marker it added, and if it is still null the socket update creates one.
     */
    Marker cPos = null;
    /**
     * imei is overwritten with the "d" field of each location entry while framing, so it ends as
     * the last entry's value. Socket updates are applied only for that id. lastUpdated holds the
     * timestamp text shown in the panel.
     */
    String imei = "", lastUpdated = "";
    /**
     * Camera animation length in milliseconds for changeCamera, which raises it to at least 1.
     */
    private int CAMERA_CHANGE_DURATION = 1000;
    /**
     * Device id to marker. loadData clears it and refills it on each redraw; a repeated device id
     * keeps only the last marker put for it.
     */
    private HashMap<String, Marker> markers = new HashMap<String, Marker>();
    /**
     * Taken from the "status" argument. In followMeclicked, "ShadowArea" and "OutofRadar" replace
     * the speed line with a fixed text.
     */
    private String initialStatus = "";
    /**
     * onPause disconnects whichever of these is non-null; connectVehicleListner assigns socket1.
     */
    Socket socket1, socket2, socket3, socket4;
    /**
     * Fourth comma field of the "Clicked_marker" argument, used as the title of a marker created
     * by a socket update.
     */
    private String vName = "";
    private String vehicleName = "Vehicle Location";
    /**
     * Entry count of the last location array that was drawn; a different count on the next
     * loadData call triggers a full redraw.
     */
    int Length = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Held as a Context but cast to MainActivity in several places, so the host activity must
        // be a MainActivity.
        mContext = getActivity();
        setHasOptionsMenu(true);

        // Both fields keep their defaults unless the fragment was created with arguments.
        if (getArguments() != null) {
            initialStatus = getArguments().getString("status");
            vehicleName = getArguments().getString("vname");

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.activity_maps, container, false);
        bottomLayout = mRootView.findViewById(R.id.bottom_layout);
        deviceNameText = (TextView) mRootView.findViewById(R.id.deviceName);
        speedText = (TextView) mRootView.findViewById(R.id.speed);
        lastUpdatedText = (TextView) mRootView.findViewById(R.id.lastUpdated);
        toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        arrayOfList = new ArrayList<>();
        // Pattern keeps two decimals, e.g. 42.5 is shown as "42.50".
        df = new DecimalFormat("####0.00");
        mPref = new PrefManager(mContext);

        // The panel stays hidden until followMeclicked or a socket update fills it.
        bottomLayout.setVisibility(View.GONE);


        // Turns off every StrictMode thread check for the current thread, the main thread here.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        // The map is a child fragment in the inflated layout; getMapAsync calls onMapReady later,
        // once the map exists.
        SupportMapFragment mapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFrag.getMapAsync(this);

        // App Indexing client that onStart connects and onStop disconnects.
        client = new GoogleApiClient.Builder(mContext).addApi(AppIndex.API).build();

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar title is the "vname" argument, or "Vehicle Location" when no arguments were
        // given.
        setHasOptionsMenu(true);
        ((MainActivity) mContext).setToolbar(toolbar, vehicleName, getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu, so this screen shows an empty options menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {
        super.onStart();
        client.connect();

        // Paired with the end call in onStop, using an action built from getIndexApiAction.
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new socket is set up on every resume, matching the disconnect in onPause.
        connectVehicleListner();
    }

    @Override
    public void onPause() {

        // Each socket is disconnected only if it was created, so pausing before any connection
        // does nothing here.
        if (socket1 != null)
            socket1.disconnect();
        if (socket2 != null)
            socket2.disconnect();
        if (socket3 != null)
            socket3.disconnect();
        if (socket4 != null)
            socket4.disconnect();
        super.onPause();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Traffic, buildings and indoor maps are all switched on from the class constants.
        mMap.setTrafficEnabled(TRAFIC_ENABLED);
        mMap.setBuildingsEnabled(BUILDING_ENABLED);
        mMap.setIndoorEnabled(INDOORS_ENABLED);
        mMap.setMapType(MAP_TYPE);

        // Only checks the permission, without asking for it; the my-location layer is enabled only
        // if it was already granted.
        if (checkPermission()) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.setOnMapClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        // Because getInfoWindow returns null, the map keeps its default window frame and fills it
        // with the view from getInfoContents.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                // Shows only the marker title, whose two lines are the registration and the speed
                // or status text; the follow control is hidden.
                View v = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.info_window_layout, null);
                TextView tvTitle = (TextView) v.findViewById(R.id.tv_deviceID);
                TextView followMe = (TextView) v.findViewById(R.id.followMe);

                tvTitle.setText(marker.getTitle());

                followMe.setVisibility(View.GONE);

                return v;
            }


        });

        if (getArguments() != null) {
            String Clicked_marker = getArguments().getString("Clicked_marker");
            // With eight or more fields the full record is used. With fewer, deviceID and acc are
            // empty and updated_time is left out, so the marker is keyed by "", and a later
            // updated_time lookup in loadData fails and is printed. At least five fields are
            // needed. Field values are pasted in unescaped, so a value containing a double quote
            // makes the parse below fail, and that failure is only printed.
            if (Clicked_marker != null) {
                // The argument is comma-separated, empty fields kept. Field 0 is lng, 1 lat, 2 speed,
                // 3 Registration, 4 the device id (d and deviceID), 5 the vehicle id, 6 updated_time and
                // 7 acc; it is rebuilt into the same {"location":[...]} shape that loadData expects.
                if (Clicked_marker.split(",", -1).length > 7)
                    Clicked_marker = "{\"location\":[{" + "\"lat\":\"" + Clicked_marker.split(",", -1)[1] + "\",\"Registration\":\"" + Clicked_marker.split(",", -1)[3] + "\",\"d\":\"" + Clicked_marker.split(",", -1)[4] + "\",\"speed\":\"" + Clicked_marker.split(",", -1)[2] + "\",\"lng\":\"" + Clicked_marker.split(",", -1)[0] + "\",\"deviceID\":\"" + Clicked_marker.split(",", -1)[4] + "\", \"updated_time\":\"" + Clicked_marker.split(",", -1)[6] + "\", \"acc\":\"" + Clicked_marker.split(",", -1)[7] + "\"}]}";
                else
                    Clicked_marker = "{\"location\":[{" + "\"lat\":\"" + Clicked_marker.split(",", -1)[1] + "\",\"Registration\":\"" + Clicked_marker.split(",", -1)[3] + "\",\"d\":\"" + Clicked_marker.split(",", -1)[4] + "\",\"speed\":\"" + Clicked_marker.split(",", -1)[2] + "\",\"lng\":\"" + Clicked_marker.split(",", -1)[0] + "\",\"deviceID\":\"\", \"acc\":\"\"}]}";

            }

            // Reads the untouched argument rather than the rebuilt JSON; index 3 is the
            // registration field.
            vName = getArguments().getString("Clicked_marker").split(",")[3];
            Log.d("Selected", "-" + Clicked_marker);
            try {
                JSONObject jobj = new JSONObject(Clicked_marker);
                // Runs with mMap already set, so this first load can clear the map and add
                // markers.
                loadData(jobj);
                firstTime = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code sent by askPermission is handled; on a grant the my-location layer
        // is switched on.
        if (requestCode == REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mContext, "Permission granted", Toast.LENGTH_SHORT).show();
                if (checkPermission()) {
                    mMap.setMyLocationEnabled(true);
                }
            } else {
                Toast.makeText(mContext, "Permission denied to get current location", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onMapClick(LatLng latLng) {
        // Map clicks are only logged.
        Log.e(TAG, "Map clicked");
    }


    @Override
    public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
        Log.e("Marker is", "" + marker.getSnippet());
        // The snippet holds the device id that loadData stored, so this vehicle becomes the
        // followed one. Later update passes in loadData then recentre on it. A marker created by a
        // socket update has an empty snippet and reaches the error toast instead.
        moveCamclicked = marker.getSnippet();
        followMeclicked(moveCamclicked);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the indexing action begun in onStart before the client disconnects.
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    // --------------------------------------------------------------------------------------
    // Common methods
    // --------------------------------------------------------------------------------------

    private boolean checkPermission() {
        Log.d(TAG, "checkPermission()");
        // True only when fine location is granted; nothing is requested here.
        return (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    private void askPermission() {
        Log.d(TAG, "askPermission()");
        // The answer arrives in onRequestPermissionsResult under request code 100.
        requestPermissions(
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}
                , REQUEST_ACCESS_FINE_LOCATION);
    }


    /**
     * deviceId is a key into markers. A non-empty key must already have a marker, and its title
     * must contain a line break, or the lookups below throw.
     */
    private void followMeclicked(final String deviceId) {
        Log.e("followMeclicked", "" + deviceId);

        // The open info window is closed so the bottom panel takes its place.
        if (markers != null && markers.get(deviceId) != null && markers.get(deviceId).isInfoWindowShown())
            markers.get(deviceId).hideInfoWindow();
        // Only an empty id fails this test; it then shows the error toast.
        if (!deviceId.matches("")) {
            bottomLayout.setVisibility(View.VISIBLE);
            deviceNameText.setText(markers.get(deviceId).getTitle().split("\\r?\\n")[0]);
            if (initialStatus.equals("ShadowArea"))
                speedText.setText("In-Shadow");
            else if(initialStatus.equals("OutofRadar"))
                speedText.setText("Out of Radar");
            else
                speedText.setText(markers.get(deviceId).getTitle().split("\\r?\\n")[1]);
            // Expects an "updated_time" value in the "yyyy-MM-dd HH:mm:ssz" form, unlike the
            // socket timestamps handled in updatePersonnelTrackingData.
            if (lastUpdated != null && !lastUpdated.equals(""))
                lastUpdatedText.setText(DateTimeUtils.getFormattedDate(lastUpdated, "yyyy-MM-dd HH:mm:ssz", "MMM dd, yyyy hh:mm a"));
        } else
            Toast.makeText(mContext, "Somthing went wrong on webservice.", Toast.LENGTH_LONG).show();

    }

    public void moveMarkerPosition(LatLng loc) {
        // Recentres on loc and copies the current zoom, bearing and tilt, so only the target
        // changes; both callbacks do nothing.
        changeCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(loc).zoom(mMap.getCameraPosition().zoom).bearing(mMap.getCameraPosition().bearing).tilt(mMap.getCameraPosition().tilt).build()), new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        // Math.max keeps the duration at least 1 ms even if the field is set to zero or less.
        mMap.animateCamera(update, Math.max(CAMERA_CHANGE_DURATION, 1), callback);
    }

    /**
     * Needs the UI thread, because new Handler() binds to the calling thread's looper; callers
     * here already run on it. Title and icon change at once, while the position glides over 1000
     * ms.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition, final String updated_at, final BitmapDescriptor markerIcon) {
        Log.e(TAG, "animate working");
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        // Start point is the current marker position, converted to screen pixels and back, so it
        // is rounded to pixel precision.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 1000;
        // The marker first jumps to the destination; the first frame, at t near 0, puts it back
        // near the start.
        marker.setPosition(toPosition);
        marker.setTitle(updated_at);
        marker.setIcon(markerIcon);
        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // LinearInterpolator returns its input, so t is simply elapsed/1000, e.g. 500 ms
                // gives 0.5 and a point midway between start and destination.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                // With 16 ms between frames, a 1000 ms move takes about 60 frames; frames stop
                // once t reaches 1.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Same glide as the four-argument form, but the marker keeps its title and icon and is only
     * set visible when the move ends.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 1000;
        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    marker.setVisible(true);
                }
            }
        });
    }


    /**
     * Describes this page as a completed view action for App Indexing; onStart and onStop pass it
     * to start and end.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Maps Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }


    void loadData(JSONObject obj) {
        String message = obj.toString();
        Log.e("MEssage is", "ok " + message);
        // Only objects whose serialized text begins with the location key are processed; anything
        // else is ignored without a message.
        if (message != null && !message.matches("") && message.startsWith("{\"location\"")) {

            try {
                JSONObject jobj = new JSONObject(message);
                final JSONArray jarr = jobj.getJSONArray("location");
                // Example: Length starts at 0, so a three-entry array redraws everything. A later
                // three-entry array only animates the existing markers, and a four-entry array
                // redraws again.
                if (create_ || jarr.length() != Length) {
                    // Clearing the map removes every marker, so markers is emptied too and
                    // refilled in the loop below.
                    mMap.clear();
                    Log.e("Loop ", "executed");
                    Length = jarr.length();
                    markers.clear();
                    create_ = false;
                    // Frames all vehicles only when none is followed; a followed single vehicle
                    // gets a close zoom instead.
                    if (moveCamclicked.equals("")) {

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        boolean isBoundsDefined = false;

                        for (int i = 0; i < jarr.length(); i++) {
                            String lat = jarr.getJSONObject(i).getString("lat");
                            String lng = jarr.getJSONObject(i).getString("lng");

                            imei = jarr.getJSONObject(i).getString("d");

                            // Entries with an empty lat or lng add nothing to the bounds and get
                            // no marker below.
                            if (lat != null && !lat.equals("") && lng != null && !lng.equals("")) {

                                LatLng location = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                                builder.include(location);
                                isBoundsDefined = true;
                            }
                        }

                        if (isBoundsDefined) {
                            LatLngBounds bounds = builder.build();

                            int width = getResources().getDisplayMetrics().widthPixels;
                            int height = getResources().getDisplayMetrics().heightPixels;
                            // The cast truncates, e.g. a 1080 px wide screen gives 129 px of
                            // padding.
                            int padding = (int) (width * 0.12); // 12% of the screen width

                            // Sized from the whole display rather than the map view.
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                            mMap.animateCamera(cu, new GoogleMap.CancelableCallback() {

                                @Override
                                public void onFinish() {

                                    // With exactly one vehicle, the framing is followed by
                                    // selecting it: it becomes the followed id, its time is
                                    // stored, the camera zooms to 15 and the panel is filled.
                                    if (Length == 1) {
                                        try {
                                            moveCamclicked = jarr.getJSONObject(0).getString("deviceID");
                                            lastUpdated = jarr.getJSONObject(0).getString("updated_time");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                                        followMeclicked(moveCamclicked);
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        }
                    } else {
                        // Following a single vehicle zooms straight to level 20 without framing.
                        if (Length == 1)
                            mMap.animateCamera(CameraUpdateFactory.zoomTo(20));
                    }

                    for (int i = 0; i < jarr.length(); i++) {
                        String deviceID = jarr.getJSONObject(i).getString("deviceID");
                        String lat = jarr.getJSONObject(i).getString("lat");
                        String lng = jarr.getJSONObject(i).getString("lng");
                        if (lat != null && !lat.equals("") && lng != null && !lng.equals("")) {

                            LatLng location = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

                            String speed = jarr.getJSONObject(i).getString("speed");
                            String acc_is = jarr.getJSONObject(i).getString("acc");
                            String acc = "Stopped";
                            // Ignition "1" shows "Idle" below 1.5 or the speed to two decimals,
                            // e.g. "42.5" becomes "42.50 Km/h". An empty speed counts as 0. Any
                            // other ignition value shows the "Stopped" text.
                            if(acc_is.equals("1")) {
                                speed = speed.equals("") ? "0" : speed;
                                acc = Double.parseDouble(speed) < 1.5 ? "Idle" : df.format(Double.parseDouble(speed)) + " Km/h";
                            }
                            // Registration, a newline, then the status; followMeclicked splits the
                            // title on that newline.
                            String title = jarr.getJSONObject(i).getString("Registration") + "\n" + acc;

                            // The bus_start icon marks ignition "1"; every other value gets the
                            // plain bus icon.
                            cPos = mMap.addMarker(new MarkerOptions()
                                    .title(title)
                                    .position(location)
                                    .icon(BitmapDescriptorFactory.fromResource(acc_is.equals("1") ? R.drawable.bus_start : R.drawable.bus))
                                    .snippet(deviceID));
                            // Indexed by deviceID so info-window clicks and later update passes
                            // can find this marker.
                            markers.put(deviceID, cPos);

                        }
                    }


                } else {

                    for (int i = 0; i < jarr.length(); i++) {
                        String deviceID = jarr.getJSONObject(i).getString("deviceID");
                        String speed = jarr.getJSONObject(i).getString("speed");
                        speed = speed.equals("") ? "0" : speed;
                        // Unlike the redraw pass, this ignores acc: below 1.5 always shows
                        // "Stopped", e.g. "0.8" gives "Stopped" and "12" gives "12.00 Km/h".
                        String acc = Double.parseDouble(speed) < 1.5 ? "Stopped" : df.format(Double.parseDouble(speed)) + " Km/h";
                        String title = jarr.getJSONObject(i).getString("Registration") + "\n" + acc;
                        // moveCamclicked is used as a regular expression. The followed vehicle
                        // gets the bus_start icon and all others the bus icon, whatever their
                        // ignition state.
                        if (deviceID.matches(moveCamclicked)) {
                            animateMarker(markers.get(deviceID), new LatLng(Double.parseDouble(jarr.getJSONObject(i).getString("lat")), Double.parseDouble(jarr.getJSONObject(i).getString("lng"))), title + "", BitmapDescriptorFactory.fromResource(R.drawable.bus_start));
                        } else {
                            animateMarker(markers.get(deviceID), new LatLng(Double.parseDouble(jarr.getJSONObject(i).getString("lat")), Double.parseDouble(jarr.getJSONObject(i).getString("lng"))), title + "", BitmapDescriptorFactory.fromResource(R.drawable.bus));
                        }
                    }

                    // After the markers start moving, the camera recentres on the followed
                    // marker's position.
                    if (!moveCamclicked.matches("")) {
                        Log.e("Clicked is", "" + moveCamclicked);

                        System.out.println("LAT=" + markers.get(moveCamclicked).getPosition());
                        moveMarkerPosition(markers.get(moveCamclicked).getPosition());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    // Captured once, before this class replaces the default verifier
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    // Trust manager that checks certificate validity and the system trust store
    private TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType)
                throws CertificateException {
            // First rejects a leaf certificate that is expired or not yet valid.
            try {
                certs[0].checkValidity(); //Checks that the certificate is currently valid.
            } catch (Exception e) {
                throw new CertificateException("Certificate not valid or trusted.");
            }
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trust store.
                factory.init((KeyStore) null);
                // Delegates to the first X509 trust manager found and accepts the chain only if
                // that manager raises no exception.
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        ((X509TrustManager) manager).checkServerTrusted(certs, authType);
                        return;
                    }
                }
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                throw new CertificateException(e);
            }
            // Reached only when the factory offers no X509 trust manager.
            throw new CertificateException("Certificate not valid or trusted.");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
    };

    public void connectVehicleListner() {
        try {

            String subscriptionID = mPref.getSubId();
            // The port is "11" followed by the subscription ID, left-padded with zeros to three
            // digits. "7" becomes "007", port 11007; "42" becomes "042", port 11042; "123" gives
            // port 11123.
            while (subscriptionID.length() < 3)
                subscriptionID = "0" + subscriptionID;
            SSLContext mySSLContext = null;
            //Verify certificates.
            mySSLContext = SSLContext.getInstance("TLS");
            // Uses trustManagers, so server chains must pass both the date check and the system
            // store.
            mySSLContext.init(null, trustManagers, new SecureRandom());


            // Sets the default SSL context for every socket.io socket created after this call, not
            // just this one.
            IO.setDefaultSSLContext(mySSLContext);
            // Replaces the process-wide default hostname verifier for HttpsURLConnection. A host
            // passes only if its name contains one of the two listed substrings and the default
            // verifier captured earlier also accepts it.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return (hostname.contains("tracking.example") || hostname.contains("google"))
                            && DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
                }
            });

            IO.Options opts = new IO.Options();
            opts.sslContext = mySSLContext;
            opts.secure = true;
            // The padded ID is used in the port number and in the socket URL below, e.g. "42"
            // gives port 11042.
            opts.port = Integer.parseInt("11" + subscriptionID);


            Log.e("Vehicle Socket", " - " + Config.SERVER_SOCKET_VEHICLE_PT + subscriptionID);
            socket1 = IO.socket(Config.SERVER_SOCKET_VEHICLE_PT + subscriptionID, opts);
            // Adds an Origin header to the request headers of each transport this socket opens.
            socket1.on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport transport = (Transport) args[0];
                    transport.on("requestHeaders", new Emitter.Listener() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public void call(Object... args) {
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            headers.put("Origin", Arrays.asList("https://tracking.example:11"));
                        }
                    });
                }
            });

            socket1.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("VMap:110 Socket", "connect_error");
                    Exception e = (Exception) args[0];
                }
            });

            socket1.on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("VMap:110 Socket", "error");
                    Exception e = (Exception) args[0];
                    Log.e("Socket", "error :" + e);
                }
            });

            socket1.on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("VMap:110 Socket", "reconnect_error");
                    Exception e = (Exception) args[0];
                }
            });

            socket1.on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("VMap:110 Socket", "reconnecting");
                }
            });

            socket1.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Sends a "hi" event on every successful connect, reconnects included.
                    socket1.emit("hi");
                    Log.e("VMap:110 Socket", "connect");
                }
            });

            socket1.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("VMap:110 Socket", "disconnect");
                }
            });

            socket1.connect();


            // Runs on the socket's own thread. A message is used only when its "dn" is non-empty
            // and matches mPref.getSID() ignoring case, and its "fn" is
            // "updatePersonnelTrackingData". The work is then posted to the UI thread.
            socket1.on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {


                        Log.e("VMap:110 recived ", "" + args[0]);
                        final JSONObject dataRecived = new JSONObject(args[0].toString());

                        if (dataRecived.has("dn") && !TextUtils.isEmpty(dataRecived.getString("dn")) && dataRecived.getString("dn").equalsIgnoreCase(mPref.getSID()) && dataRecived.getString("fn").equalsIgnoreCase("updatePersonnelTrackingData")) {
                            // Skips the update once the fragment is no longer added, so no views
                            // or map of a closed screen are touched.
                            if (mContext != null && isAdded()) {
                                ((MainActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            updatePersonnelTrackingData(dataRecived);
                                        } catch (Exception e) {
                                            Log.e("Soc Err", "" + e.toString());
                                        }
                                    }
                                });
                            } else {
                                Log.e("Socket Error", "fragment closed");
                            }


                        }
                    } catch (Exception e) {
                        // Bad JSON and a missing "fn" both end here and are only logged.
                        Log.e("Soc Err", "" + e.toString());
                    }

                }
            });


        } catch (Exception e) {
            // Any setup failure, such as a non-numeric subscription ID breaking parseInt, is
            // logged and leaves no socket connected.
            Log.e("Socket Err", "" + e.toString());
        }
    }


    void updatePersonnelTrackingData(JSONObject obj) throws JSONException {


        // imei, acc_is, speed, date_time, lat, lng and fn are required; a missing one throws
        // JSONException, which the posted runnable logs. phone is optional.
        String imei_ = obj.getString("imei");
        String acc_is = obj.getString("acc_is");
        String speed = obj.getString("speed");
        String updated_time = obj.getString("date_time");
        String lat = obj.getString("lat");
        String lng = obj.getString("lng");
        String phone = "";
        if(obj.has("phone"))
            phone = obj.getString("phone");

        String fn = obj.getString("fn");

        // Only the device whose id loadData last stored in imei is tracked; before any load, imei
        // is "" and only an empty id matches.
        if (imei.equals(imei_)) {

            if (lat != null && !lat.equals("") && lng != null && !lng.equals("")) {
                LatLng location = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                final BitmapDescriptor markerIcon;
                if (acc_is != null) {
                    markerIcon = BitmapDescriptorFactory.fromResource(acc_is.equals("1") ? R.drawable.bus_start :R.drawable.bus);
                } else {
                    markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.bus);
                }

                // If no marker exists yet, one is created with the vName title and an empty
                // snippet, and the camera zooms to 16 on it. Otherwise the camera pans and the
                // existing marker glides to the new point.
                if(cPos == null) {
                    cPos = mMap.addMarker(new MarkerOptions()
                            .title(vName)
                            .position(location)
                            .icon(markerIcon)
                            .snippet(""));

                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 16);
                    mMap.animateCamera(cameraUpdate);

                } else {
                    cPos.setIcon(markerIcon);
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(location));
                    this.animateMarker(cPos, location);
                }
                bottomLayout.setVisibility(View.VISIBLE);
                Log.e("speed from node", "Speed:" + speed);
                // Ignition "1" shows speeds above 1.5 with two decimals in the default locale,
                // e.g. "42.50 Km/h", and anything else as "Idle". Any other ignition value shows
                // "Stopped". Exactly 1.5 reads "Idle" here but "1.50 Km/h" in loadData's redraw
                // pass.
                speed = acc_is != null ? acc_is.equals("1") ? Double.parseDouble(speed) > 1.5 ? String.format(Locale.getDefault(), "%.2f Km/h", Double.parseDouble(speed)) : "Idle" : "Stopped" : "Stopped";
                speedText.setText(speed);
                lastUpdated = updated_time;
                // Socket timestamps use the "EEE MMM dd yyyy HH:mm:ss z" form, unlike the
                // updated_time values that followMeclicked formats.
                lastUpdatedText.setText(DateTimeUtils.getFormattedDate(lastUpdated, "EEE MMM dd yyyy HH:mm:ss z", "MMM dd, yyyy hh:mm a"));
            }
        }


    }


}
