/*
 * Shows one vehicle on a Google map, either replaying a trip or showing where the vehicle is now.
 * When the launching intent carries a trip id, an encrypted POST fetches the trip's planned stop
 * points and recorded points. These are drawn as markers and a green polyline, and a play button
 * can step a marker along the recorded points. Without a trip id, or for a trip whose status is
 * "ON", a second encrypted POST fetches the vehicle list and places the vehicle marker with its
 * speed and last-update text. While the status is "ON", a TLS socket.io connection delivers live
 * positions that move the same marker on the main thread. Requests start only from onMapReady,
 * because their responses draw into mMap; the socket and the connectivity receiver are opened in
 * onResume and closed in onPause.
 */
package com.dravodor.friendsapp.Activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.DataItem.Item;
import com.dravodor.friendsapp.DataItem.PickupPointItem;
import com.dravodor.friendsapp.Playback.MarkerAnimation;
import com.dravodor.friendsapp.Playback.StoppableRunnable;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.DateTimeUtils;
import com.dravodor.friendsapp.utill.MCrypt;
import com.dravodor.friendsapp.utill.PrefManager;
import com.dravodor.friendsapp.utill.Utils;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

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
 * Implements OnMapReadyCallback so that getMapAsync in onCreate hands the map back through
 * onMapReady, which is where all data loading begins.
 */
public class RouteActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs; every drawing path dereferences it, which is why no request is
     * sent before that callback.
     */
    private GoogleMap mMap;
    /**
     * One cipher instance serves every request; each encrypted parameter is turned into a hex
     * string with MCrypt.bytesToHex before it is posted.
     */
    private MCrypt encrypt;

    /**
     * Chooses the mode of the screen: null, an empty string and the literal text "null" all count
     * as no trip, and that same three-way test recurs in onCreate, onMapReady, loadLocation and
     * updatePersonnelTrackingData.
     */
    private String trip_id;
    private String trip_status_id;
    FloatingActionButton playButton;

    /**
     * Replaced by a fresh list on every vehicle-list response, so it only ever holds the latest
     * answer.
     */
    List<Item> arrayOfList = new ArrayList<>();

    /**
     * The replay marker: created on the first playback step and slid to each later point.
     */
    Marker markerViewable;

    PrefManager pref;
    /**
     * vid is filled from the trip response's vehicle_id and stays "" until then; getVList leaves
     * the vehicleID parameter out for an empty id.
     */
    String vid = "", title;
    /**
     * The vehicle marker, shared by loadLocation and updatePersonnelTrackingData: whichever runs
     * first while it is null creates it, and later calls only change its icon or slide it.
     */
    Marker cPos = null;
    private TextView speedText, updatedTimeText, noInternetSnack;

    String sDate = "";

    /**
     * Once true, loadLocation stops moving the camera and the marker. The trip response sets it
     * after fitting the route bounds, so a later vehicle-list answer does not pull the view away
     * from the route.
     */
    boolean isAnimated = false;
    private ProgressDialog pDialog;
    /**
     * Every row of tripdroppointdetails lands here, including rows without coordinates, and its
     * size decides whether playback is offered.
     */
    ArrayList<PickupPointItem> actualDroppoints = new ArrayList<>();
    /**
     * Planned points from actualdroppoint that have both coordinates, in response order; index 0
     * gets the green start marker and the last index gets the red end marker.
     */
    ArrayList<LatLng> fixedpointLatLang = new ArrayList<>();
    /**
     * The background walk over recorded points started by the play button.
     */
    StoppableRunnable mTask;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread where map calls are allowed.
     */
    final Handler handler = new Handler();
    /**
     * Coordinates of the recorded points that have both lat and lan, in response order; they feed
     * both the polyline and the playback walk.
     */
    ArrayList<LatLng> actualpointLatLang = new ArrayList<>();

    /**
     * Each socket that is not null is disconnected in onPause.
     */
    Socket socket1, socket2, socket3, socket4;
    /**
     * Device id that a live socket message's imei must equal before it moves the marker; it starts
     * as the intent extra and is overwritten by deviceid from the trip response.
     */
    String did = "";
    /**
     * "ON" turns on the live socket and the vehicle-list lookup, and "COMP" lets the play button
     * show.
     */
    private String runningStatus = "";
    /**
     * Gathers every point plotted by both responses and by loadLocation, so the camera can fit all
     * of them at once.
     */
    LatLngBounds.Builder builder;
    /**
     * Kept at the same indexes as fixedpointLatLang, because both lists are appended under the
     * same coordinate check; the marker titles rely on this.
     */
    ArrayList<String> ppNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);

        // Must exist before either response arrives, since both call builder.include.
        builder = new LatLngBounds.Builder();
        // Created here because the field has no initializer, and RoutePoints.onPreExecute clears
        // it before anything else touches it.
        actualPointMarkers = new ArrayList<>();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View layout = findViewById(R.id.bottomLayout);

        speedText = (TextView) findViewById(R.id.speed);
        updatedTimeText = (TextView) findViewById(R.id.lastUpdated);
        noInternetSnack = (TextView) findViewById(R.id.internetSnack);
        playButton = (FloatingActionButton) findViewById(R.id.play_pause);


        pref = new PrefManager(this);
        encrypt = new MCrypt();

        // All screen inputs come from intent extras; any of them may be null, and the checks below
        // treat null like the text "null".
        title = getIntent().getStringExtra("trip");
        did = getIntent().getStringExtra("did");
        String dname = getIntent().getStringExtra("dname");
        String vno = getIntent().getStringExtra("vno");
        trip_id = getIntent().getStringExtra("trip_id");

        runningStatus = getIntent().getStringExtra("trip_status");
        trip_status_id = getIntent().getStringExtra("ts_id");
        sDate = getIntent().getStringExtra("date");

        // A title extra that is missing or equal to "null" falls back to the dname extra.
        if (title != null && !title.equalsIgnoreCase("null"))
            setTitle(title);
        else
            setTitle(dname);
        // The subtitle is set only for a real value, so a missing vno leaves the action bar with a
        // title alone.
        if (vno != null && !vno.equalsIgnoreCase("null") && !vno.equals(""))
            getSupportActionBar().setSubtitle(vno);

        Log.e("Trip Status", "" + runningStatus);
        pDialog = new ProgressDialog(this);
        // The bottom speed and last-updated panel is hidden in trip mode, which matches the text
        // updates that loadLocation and updatePersonnelTrackingData skip when a trip id is
        // present.
        if (trip_id != null && !trip_id.equalsIgnoreCase("") && !trip_id.equalsIgnoreCase("null")) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
        }

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on its own thread so the sleeps between points do not block the UI; the map
                // itself is only touched through handler.post.
                mTask = new StoppableRunnable() {
                    @Override
                    public void stoppableRun() {
                        if (actualpointLatLang != null) {
                            // Resetting to 0 makes the first posted point create a fresh replay
                            // marker and zoom in, rather than slide an old one.
                            playbackStep = 0;
                            for (int al = 0; al < actualpointLatLang.size(); al++) {
                                try {
                                    // One pause of MarkerAnimation.CAMERA_CHANGE_DURATION ms comes
                                    // before each point, so a list of N points takes N of those
                                    // pauses in all.
                                    Thread.sleep(MarkerAnimation.CAMERA_CHANGE_DURATION);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The loop index is copied into a final local so that the posted
                                // runnable reads the value from this pass.
                                final int value = al;
                                // Map calls must run on the main thread, so each step is handed to
                                // the main-thread handler rather than run here.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("al is", value + "");
                                        playback(actualpointLatLang.get(value));
                                    }
                                });
                            }
                        }
                    }
                };
                new Thread(mTask).start();

                // Hides the recorded-point markers so that only the moving replay marker shows
                // during playback; the button is hidden too, and only the trip response shows it
                // again.
                showRouteMarkers(false);
                playButton.hide();

            }
        });


        // getMapAsync calls back into onMapReady once the map is usable.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before any request is sent, because each response listener draws on it.
        mMap = googleMap;
        // the answers are drawn on the map, so they are asked for once it is there
        if (trip_id != null && !trip_id.equalsIgnoreCase("") && !trip_id.equalsIgnoreCase("null"))
            new RoutePoints().execute();
        else
            getVList("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The live socket is opened only for trips that are still running, and opened again on
        // each resume after onPause closed it.
        if (runningStatus.equalsIgnoreCase("ON"))
            connectVehicleListner();
        // Registered here and unregistered in onPause, so the banner only reacts while the screen
        // is in the foreground.
        registerReceiver(networkCheck, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disconnects each socket that was created; connectVehicleListner builds a new socket on
        // the next resume.
        if (socket1 != null) socket1.disconnect();
        if (socket2 != null) socket2.disconnect();
        if (socket3 != null) socket3.disconnect();
        if (socket4 != null) socket4.disconnect();
        // Pairs with the registration in onResume.
        unregisterReceiver(networkCheck);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home arrow behaves like the back key; other items go to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The first call (playbackStep 0) zooms to level 18 and creates the replay marker there, and
     * each later call slides that marker over one second and pans to the point. For points A, B
     * and C, A creates the marker, B slides it from A to B, and C slides it from B to C.
     * playbackStep only ever goes from 0 to 1, so it acts as a first-step flag.
     */
    private void playback(LatLng mLatLng) {
        if (mLatLng != null) {
            if (playbackStep == 0) {
                playbackStep++;
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 18f));
                markerViewable = mMap.addMarker(new MarkerOptions()
                        .title("")
                        .position(mLatLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_current)));
            } else {
                animateMarker(markerViewable, mLatLng);
                mMap.animateCamera(CameraUpdateFactory.newLatLng(mLatLng));
            }

        }
    }

    /**
     * Draws a drawable resource into a bitmap so it can be used with
     * BitmapDescriptorFactory.fromBitmap, as done for the intermediate stop markers.
     */
    private Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Before Lollipop the drawable is wrapped with DrawableCompat and mutated, so this copy
        // gets its own state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }

        // The bitmap takes the drawable's intrinsic size; a drawable that reports no intrinsic
        // size cannot be drawn this way, because createBitmap rejects a width or height below 1.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * The view must carry a tag: "1" zooms in by one step and any other tag zooms out.
     */
    public void zoomIn(View view) {
        if (view.getTag().equals("1")) {
            mMap.animateCamera(CameraUpdateFactory.zoomIn());
        } else
            mMap.animateCamera(CameraUpdateFactory.zoomOut());
    }

    /**
     * Slides marker to toPosition over 1000 ms by linear interpolation, with a frame every 16 ms.
     * For example, 500 ms in, t is 0.5 and the marker sits halfway between the start point and the
     * target.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition) {
        // A Handler made on the calling thread; every caller in this class runs on the main
        // thread, so the frames run there too.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        // The start point is read by converting the marker position to a screen point and back, so
        // it is rounded to whole pixels at the current zoom.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 1000;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t is clamped at 1, so the last frame lands exactly on the target and ends the
                // loop.
                float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed / duration));
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    // The marker is made visible once the slide ends.
                    marker.setVisible(true);
                }
            }
        });
    }

    /**
     * Adds a new geodesic green polyline, 10 px wide, through the points in list order; each call
     * draws a separate line.
     */
    private void tracePoints(ArrayList<LatLng> points) {
        PolylineOptions options = new PolylineOptions();
        options.addAll(points);
        options.geodesic(true);
        options.color(Color.parseColor("#00C853"));
        options.width(10);
        mMap.addPolyline(options);
    }

    /**
     * Plots the vehicle items that have both coordinates, adding each one to the camera bounds.
     * When there are several such items, the first one creates cPos and sets isAnimated, so later
     * items only change the marker's icon. In no-trip mode the speed and time text end up showing
     * the last item with coordinates.
     */
    private void loadLocation(List<Item> arrayOfList) {
        Log.d("Load", "Location");
        if (arrayOfList != null && !arrayOfList.isEmpty()) {
            for (Item eachItem : arrayOfList) {
                if (eachItem.getLat() != null && !eachItem.getLat().equals("")
                        && eachItem.getLang() != null && !eachItem.getLang().equals("")) {
                    LatLng loc = new LatLng(Double.parseDouble(eachItem.getLat()), Double.parseDouble(eachItem.getLang()));
                    builder.include(loc);
                    // The speed and time text are written only without a trip, which matches the
                    // bottom panel being hidden in trip mode.
                    if (trip_id == null || trip_id.equalsIgnoreCase("") || trip_id.equalsIgnoreCase("null")) {
                        if (eachItem.getLastUpdated() != null && !eachItem.getLastUpdated().equals("")) {
                            try {
                                // A timestamp that fails to parse with the given pattern is shown
                                // as the raw string in the catch below.
                                updatedTimeText.setText(DateTimeUtils.getFormattedDate(eachItem.getLastUpdated(),
                                        "yyyy-MM-dd HH:mm:ssz", "MMM dd, yyyy hh:mm a"));
                            } catch (Exception ex) {
                                updatedTimeText.setText(eachItem.getLastUpdated());
                            }

                        }

                        // Speeds up to 1.5 show "Stopped"; for example 23.4 shows "23.40 Km/h"
                        // (decimal sign per locale), while exactly 1.5 still shows "Stopped".
                        String speedSt = "Stopped";

                        if (eachItem.getVSpeed() != null && !eachItem.getVSpeed().equals("")) {
                            if (Double.parseDouble(eachItem.getVSpeed())>1.5)
                                speedSt = String.format(Locale.getDefault(), "%.2f Km/h", Double.parseDouble(eachItem.getVSpeed()));
                        }

                        speedText.setText(speedSt);
                    }

                    if (cPos == null) {
                        // Running trips get the bus_start icon and all others get the plain bus
                        // icon, both here and in the update branch.
                        if (runningStatus.equalsIgnoreCase("ON")) {
                            cPos = mMap.addMarker(new MarkerOptions()
                                    .title(eachItem.getVehicleName())
                                    .position(loc)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_start)));

                        } else {
                            cPos = mMap.addMarker(new MarkerOptions()
                                    .title(eachItem.getVehicleName())
                                    .position(loc)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus)));

                        }

                        // Only the first placement zooms the camera to level 16, and only if the
                        // trip response has not already fitted the route bounds.
                        if (!isAnimated) {
                            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(loc, 16);
                            mMap.animateCamera(cu);
                            isAnimated = true;
                        }

                    } else {
                        if (runningStatus.equalsIgnoreCase("ON"))
                            cPos.setIcon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.bus_start));
                        else
                            cPos.setIcon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.bus));


                        // An existing marker is slid and the camera panned only while nothing has
                        // yet claimed the camera; otherwise only its icon is changed above.
                        if (!isAnimated) {
                            mMap.animateCamera(CameraUpdateFactory.newLatLng(loc));
                            animateMarker(cPos, loc);
                            isAnimated = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * The background step only queues a Volley request, and its listeners, not onPostExecute, do
     * all the parsing and drawing. The progress dialog shown in onPreExecute is closed by
     * whichever listener runs.
     */
    private class RoutePoints extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Drops recorded-point markers from an earlier load, so the list only holds the
            // markers this response adds.
            actualPointMarkers.clear();

            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setIndeterminate(true);
            pDialog.setTitle("Loading...");
            pDialog.setMessage("Please Wait....");
            pDialog.show();
            // The dialog cannot be cancelled, so the screen stays blocked until a listener
            // dismisses it.
            pDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... strings) {


            // requesting data from server to get playback points for the trip
            try {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, Config.GET_PLAYBACK,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                Log.e("Playback response", "" + response);
                                if (response != null && response.length() != 0) {
                                    try {
                                        JSONObject obj = new JSONObject(response);
                                        // The wrapping key is read from the string resource
                                        // R.string.playbackInfo.
                                        JSONObject info = obj.getJSONObject(getString(R.string.playbackInfo));
                                        String status = info.getString("status");
                                        // Only status "1" is drawn; any other status leaves the
                                        // map empty, but the dialog is still dismissed below.
                                        if (status.equals("1")) {
                                            // Only the first tripsheet entry is used.
                                            JSONObject jObj = info.getJSONArray("tripsheet").getJSONObject(0);
                                            // Getting JSON Array node
                                            JSONArray sheet = jObj.isNull("tripdroppointdetails") ? null :
                                                    jObj.getJSONArray("tripdroppointdetails");
                                            JSONArray droppoints = jObj.isNull("actualdroppoint") ? null :
                                                    jObj.getJSONArray("actualdroppoint");

                                            // These replace the values from the intent: vid feeds
                                            // the vehicle lookup and did is matched by live socket
                                            // messages.
                                            vid = jObj.getString("vehicle_id");
                                            did = jObj.getString("deviceid");
                                            if (droppoints != null && droppoints.length() > 0) {
                                                for (int i = 0; i < droppoints.length(); i++) {
                                                    JSONObject c = droppoints.getJSONObject(i);
                                                    PickupPointItem item = new PickupPointItem();
                                                    item.setPid(c.getString("dpid"));
                                                    item.setLatitude(c.getString("lat"));
                                                    item.setLongitude(c.getString("lan"));
                                                    item.setTime(c.getString("droptime"));
                                                    item.setName(c.getString("address"));

                                                    // Rows with an empty lat or lan are left out of
                                                    // fixedpointLatLang and ppNames together, which
                                                    // keeps the two lists at the same indexes.
                                                    if (!item.getLatitude().equals("") && !item.getLongitude().equals("")) {
                                                        builder.include(new LatLng(Double.valueOf(item.getLatitude()),
                                                                Double.valueOf(item.getLongitude())));
                                                        fixedpointLatLang.add(new LatLng(Double.valueOf(item.getLatitude()),
                                                                Double.valueOf(item.getLongitude())));

                                                        ppNames.add(item.getName());
                                                    }
                                                }

                                                // At least two planned points are needed for
                                                // separate start and end markers; with fewer, a
                                                // toast says no route is available. With 2 points
                                                // only the green and red markers appear; with 5
                                                // points, indexes 1 to 3 get the person-pin icon.
                                                if (mMap != null && fixedpointLatLang != null && fixedpointLatLang.size() >= 2) {
                                                    MarkerOptions marker = new MarkerOptions();
                                                    marker.position(fixedpointLatLang.get(0));
                                                    // A stop with an empty name is titled "NA", here and
                                                    // for the end and middle markers.
                                                    marker.title(ppNames.get(0).isEmpty() ? "NA" :
                                                            ppNames.get(0));
                                                    marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                                                    mMap.addMarker(marker);

                                                    MarkerOptions markerLast = new MarkerOptions();
                                                    markerLast.position(fixedpointLatLang.get(fixedpointLatLang.size() - 1));
                                                    markerLast.title(ppNames.get(ppNames.size() - 1).isEmpty() ?
                                                            "NA" : ppNames.get(ppNames.size() - 1));
                                                    markerLast.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                                                    mMap.addMarker(markerLast);

                                                    if (fixedpointLatLang.size() > 2) {
                                                        for (int f = 1; f < fixedpointLatLang.size() - 1; f++) {
                                                            MarkerOptions pmarker = new MarkerOptions();
                                                            pmarker.position(fixedpointLatLang.get(f));
                                                            pmarker.icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromVectorDrawable(
                                                                    getApplicationContext(), R.drawable.ic_person_pin_circle_black_24dp)));
                                                            pmarker.title(ppNames.get(f).isEmpty() ? "NA" :
                                                                    ppNames.get(f));

                                                            mMap.addMarker(pmarker);
                                                        }
                                                    }
                                                    Log.e("Trip Vehicle", "Id-" + vid);
                                                    // In trip mode the vehicle is looked up only after
                                                    // the planned route is drawn, only when the response
                                                    // named a vehicle, and only while the trip is
                                                    // running.
                                                    if (!vid.equals("") && runningStatus.equalsIgnoreCase("ON"))
                                                        getVList(vid);
                                                } else {
                                                    Toast.makeText(RouteActivity.this, "No route available", Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            // Recorded points: every row is kept in
                                            // actualDroppoints, but only rows with both
                                            // coordinates get a marker, an entry in
                                            // actualPointMarkers and an entry in
                                            // actualpointLatLang.
                                            if (sheet != null && sheet.length() > 0) {
                                                for (int i = 0; i < sheet.length(); i++) {
                                                    JSONObject c = sheet.getJSONObject(i);
                                                    PickupPointItem item = new PickupPointItem();
                                                    item.setPid(c.getString("tlid"));
                                                    item.setLatitude(c.getString("lat"));
                                                    item.setLongitude(c.getString("lan"));

                                                    item.setTime(c.getString("droptime"));
                                                    actualDroppoints.add(item);
                                                    if (!item.getLatitude().equals("") && !item.getLongitude().equals("")) {
                                                        builder.include(new LatLng(Double.parseDouble(item.getLatitude()),
                                                                Double.parseDouble(item.getLongitude())));

                                                        // Each recorded marker is titled with its droptime,
                                                        // or "NA" when that is empty.
                                                        Marker mar = mMap.addMarker(new MarkerOptions()
                                                                .position(new LatLng(Double.parseDouble(item.getLatitude()),
                                                                        Double.parseDouble(item.getLongitude())))
                                                                .title(c.getString("droptime").isEmpty() ? "NA" :
                                                                        c.getString("droptime"))
                                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_current)));
                                                        // These markers are later hidden by showRouteMarkers
                                                        // during playback.
                                                        actualPointMarkers.add(mar);
                                                        actualpointLatLang.add(new LatLng(
                                                                c.getString("lat").equals("") ? 0.0 : Double.parseDouble(c.getString("lat")),
                                                                c.getString("lan").equals("") ? 0.0 : Double.parseDouble(c.getString("lan"))));

                                                    }
                                                }
                                            }

                                            // Playback needs more than one recorded row, and the
                                            // button appears only for completed trips ("COMP");
                                            // the polyline is drawn for any status.
                                            if (actualDroppoints.size() > 1) {
                                                if (runningStatus.equalsIgnoreCase("COMP")) {
                                                    playButton.show();
                                                } else {
                                                    playButton.hide();
                                                }
                                                tracePoints(actualpointLatLang);
                                            } else
                                                playButton.hide();


                                            // LatLngBounds.Builder.build throws when no point was
                                            // included; every entry of these two lists was also
                                            // passed to builder.include, so this check guards the
                                            // call. The 50 px padding keeps edge markers off the
                                            // border.
                                            if (!fixedpointLatLang.isEmpty() || !actualpointLatLang.isEmpty()) {
                                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                                                        builder.build(), 50);
                                                mMap.animateCamera(cu);
                                                // Stops the vehicle-list answer from moving the
                                                // camera away from the fitted route.
                                                isAnimated = true;
                                            }


                                        }
                                    } catch (JSONException e1) {
                                        // A malformed response is only logged, and the code below
                                        // still closes the dialog.
                                        e1.printStackTrace();
                                    }

                                } else {
                                    Toast.makeText(RouteActivity.this, "No data found from web!!!", Toast.LENGTH_SHORT).show();
                                }
                                // Reached after both success and a parse failure, so the dialog
                                // closes in either case.
                                if (pDialog != null && pDialog.isShowing())
                                    pDialog.dismiss();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("Playback Error", "" + error.getMessage());
                                // On a network or server error the application shows the message
                                // and the blocking dialog is closed.
                                MyApplication.getInstance().showErrorMessage(error);
                                if (pDialog != null && pDialog.isShowing())
                                    pDialog.dismiss();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params = new HashMap<String, String>();

                        try {
                            //encrypting data to send to server
                            params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(pref.getSID())));
                            params.put("tid", MCrypt.bytesToHex(encrypt.encrypt(trip_id)));
                            params.put("tsid", MCrypt.bytesToHex(encrypt.encrypt(trip_status_id)));
                            params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserId())));
                            params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserRole())));
                            params.put("search_date", MCrypt.bytesToHex(encrypt.encrypt(sDate)));

                            Log.e("SID", "" + pref.getSID());
                            Log.e("tid", "" + trip_id);
                            Log.e("tsid", "" + trip_status_id);
                            Log.e("uid", "" + pref.getUserId());
                            Log.e("urole", "" + pref.getUserRole());
                            Log.e("search_date", "" + sDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.e("Playback Posting params", " " + params.toString());
                        return params;
                    }

                };
                // Add the request to the RequestQueue.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        60000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                stringRequest.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(stringRequest);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Shows or hides all recorded-point markers at once; a null or empty list does nothing.
     */
    private void showRouteMarkers(boolean isVisible) {
        if (actualPointMarkers != null && !actualPointMarkers.isEmpty()) {
            for (Marker eachMarker : actualPointMarkers) {
                eachMarker.setVisible(isVisible);
            }
        }
    }

    /**
     * Recorded-point markers in response order; the Animator treats consecutive entries as the
     * segments of its path.
     */
    ArrayList<Marker> actualPointMarkers;
    /**
     * Main-thread handler that carries the Animator's frames; stop removes pending frames from it.
     */
    private final Handler mHandler = new Handler();
    /**
     * One shared instance: its run method posts itself again, and the camera callback posts this
     * same object.
     */
    private Animator animator = new Animator();


    /**
     * Moves a tracking marker along actualPointMarkers one segment at a time, over 1500 ms per
     * segment with a frame every 16 ms. At each segment end it highlights the reached marker,
     * turns the camera over 1000 ms and starts the next segment, and it stops after the last
     * marker.
     */
    public class Animator implements Runnable {
        /**
         * ANIMATE_SPEEED_TURN is the camera turn time between segments in ms, and ANIMATE_SPEEED
         * is the time to cross one segment in ms.
         */
        private static final int ANIMATE_SPEEED_TURN = 1000;
        private static final int ANIMATE_SPEEED = 1500;
        private static final int BEARING_OFFSET = 20;

        private final Interpolator interpolator = new LinearInterpolator();

        Marker trackingMarker;
        private Polyline polyLine;
        /**
         * Grows one point at a time: initializePolyLine seeds it with the first marker's position.
         */
        private PolylineOptions rectOptions = new PolylineOptions();
        /**
         * Start index of the current segment; the segment runs from currentIndex to currentIndex +
         * 1.
         */
        int currentIndex = 0;
        /**
         * tilt, zoom and upward hold the state that adjustCameraPosition steps; the segment camera
         * reads tilt.
         */
        float tilt = 90;
        float zoom = 15.5f;
        boolean upward = true;
        /**
         * Clock reading at which the current segment began, used by run to compute t.
         */
        long start = SystemClock.uptimeMillis();
        LatLng endLatLng = null;
        LatLng beginLatLng = null;

        boolean showPolyline = false;

        /**
         * Needs at least two markers, because it reads marker 1 as the first segment's end. It
         * paints every marker red, restarts the clock and sets up segment 0 to 1.
         */
        public void reset() {
            resetMarkers();
            start = SystemClock.uptimeMillis();
            currentIndex = 0;
            endLatLng = getEndLatLng();
            beginLatLng = getBeginLatLng();

        }

        private void resetMarkers() {
            for (Marker marker : actualPointMarkers) {
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            }

        }

        /**
         * trackingMarker must already exist, which setupCameraPositionForMovement ensures; pending
         * frames are removed so run does not fire again.
         */
        public void stop() {
            trackingMarker.remove();
            mHandler.removeCallbacks(animator);
        }

        private void highLightMarker(int index) {
            highLightMarker(actualPointMarkers.get(index));
        }

        /**
         * Azure marks a reached stop, against the red that reset gives every marker, and its info
         * window opens.
         */
        private void highLightMarker(Marker setThisMarker) {
            setThisMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
            setThisMarker.showInfoWindow();
        }

        /**
         * Order matters: reset sets up the first segment, marker 0 is highlighted, the polyline is
         * seeded if asked, and the camera move creates the tracking marker and then starts the
         * frames.
         */
        public void initialize(boolean showPolyLine) {
            reset();
            this.showPolyline = showPolyLine;

            highLightMarker(0);

            // Reads markers 0 and 1, so there must be at least two; startAnimation asks for more
            // than two.
            LatLng startPosition = actualPointMarkers.get(0).getPosition();
            LatLng endPosition = actualPointMarkers.get(1).getPosition();

            if (showPolyLine) {
                polyLine = initializePolyLine();
            }

            //We create the camera
            setupCameraPositionForMovement(startPosition, endPosition);
        }

        /**
         * Places the tracking marker at the start and moves the camera there, tilted to 90 with
         * zoom at least 16: a current zoom of 14 becomes 16, while 17.5 stays 17.5.
         */
        private void setupCameraPositionForMovement(LatLng markerPosition, LatLng secondPosition) {

            bearingBetweenLatLngs(markerPosition, secondPosition);
            trackingMarker = mMap.addMarker(new MarkerOptions().position(markerPosition));
            trackingMarker.setIcon(BitmapDescriptorFactory
                    .fromResource(R.drawable.bus_start));


            CameraPosition cameraPosition =
                    new CameraPosition.Builder()
                            .target(markerPosition)
                            .tilt(90)
                            .zoom(mMap.getCameraPosition().zoom >= 16 ? mMap.getCameraPosition().zoom : 16)
                            .build();

            // The first frame is posted only when the 1000 ms camera move finishes; if the move is
            // cancelled, only a log line is written and no animation starts.
            mMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(cameraPosition),
                    1000,
                    new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            System.out.println("finished camera");
                            Log.e("animator before reset", "" + animator);
                            // Calling reset again restarts the segment clock, so the first
                            // segment's 1500 ms count from the end of the camera move rather than
                            // from initialize.
                            animator.reset();
                            Log.e("animator after reset", "" + animator);
                            Handler handler = new Handler();
                            handler.post(animator);
                        }

                        @Override
                        public void onCancel() {
                            System.out.println("cancelling camera");
                        }
                    }
            );
        }

        /**
         * Only the target is set, so the other camera fields take the builder's defaults; animate
         * chooses between an animated and an instant move.
         */
        public void navigateToPoint(LatLng latLng, boolean animate) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(latLng)
                    .build();

            changeCameraPosition(position, animate);
        }

        private void changeCameraPosition(CameraPosition cameraPosition, boolean animate) {
            CameraUpdate cameraUpdate = CameraUpdateFactory
                    .newCameraPosition(cameraPosition);
            if (animate) {
                mMap.animateCamera(cameraUpdate);
            } else {
                mMap.moveCamera(cameraUpdate);
            }
        }

        /**
         * The provider name does not matter here; the Location only carries coordinates for
         * bearingTo.
         */
        private Location convertLatLngToLocation(LatLng latLng) {
            Location location = new Location("someLoc");
            location.setLatitude(latLng.latitude);
            location.setLongitude(latLng.longitude);
            return location;
        }

        /**
         * Returns the bearing from begin to end in degrees east of true north, as
         * Location.bearingTo defines it.
         */
        private float bearingBetweenLatLngs(LatLng begin, LatLng end) {
            Location beginL = convertLatLngToLocation(begin);
            Location endL = convertLatLngToLocation(end);

            return beginL.bearingTo(endL);
        }

        // switches the map between normal and satellite view
        public void toggleStyle() {
            int mapType = mMap.getMapType();
            if (GoogleMap.MAP_TYPE_NORMAL == mapType) {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }

        /**
         * Seeds the polyline with the first marker's position; updatePolyLine appends the frame
         * positions after it.
         */
        private Polyline initializePolyLine() {
            rectOptions.add(actualPointMarkers.get(0).getPosition());
            return mMap.addPolyline(rectOptions);
        }

        /**
         * Reads the current points, appends one, and writes the whole list back; each frame adds
         * one point.
         */
        private void updatePolyLine(LatLng latLng) {
            List<LatLng> points = polyLine.getPoints();
            points.add(latLng);
            polyLine.setPoints(points);
        }

        public void stopAnimation() {
            animator.stop();
        }

        /**
         * Does nothing unless there are more than two markers.
         */
        public void startAnimation(boolean showPolyLine) {
            if (actualPointMarkers.size() > 2) {
                animator.initialize(showPolyLine);
            }
        }

        /**
         * One frame: at 750 ms into a 1500 ms segment, t is 0.5 and the tracking marker sits at
         * the midpoint. Until t reaches 1 the runnable reposts itself every 16 ms; after that it
         * moves on to the next segment or stops.
         */
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - start;
            final float durationInMs = ANIMATE_SPEEED;
            double t = interpolator.getInterpolation(Math.min(1f, (float) elapsed / durationInMs));
            Log.w("interpolator", t + "");
            double lng = t * endLatLng.longitude + (1 - t) * beginLatLng.longitude;
            double lat = t * endLatLng.latitude + (1 - t) * beginLatLng.latitude;
            Log.w("lat. lng", lat + "," + lng);

            LatLng newPosition = new LatLng(lat, lng);

            Log.w("newPosition", newPosition + "");
            trackingMarker.setPosition(newPosition);

            if (showPolyline) {
                updatePolyLine(newPosition);
            }

            if (t < 1.0) {
                mHandler.postDelayed(this, 16);
            } else {
                System.out.println("Move to next marker.... current = " + currentIndex + " and size = " + actualPointMarkers.size());

                // move finished: prepare the next segment between the following markers
                if (currentIndex < actualPointMarkers.size() - 2) {

                    currentIndex++;

                    endLatLng = getEndLatLng();
                    beginLatLng = getBeginLatLng();


                    start = SystemClock.uptimeMillis();

                    LatLng begin = getBeginLatLng();
                    LatLng end = getEndLatLng();

                    bearingBetweenLatLngs(begin, end);

                    // The marker where the new segment begins is highlighted as reached.
                    highLightMarker(currentIndex);


                    // The camera heads for the end of the new segment, keeping the current zoom
                    // and using the tilt field.
                    CameraPosition cameraPosition =
                            new CameraPosition.Builder()
                                    .target(end)
                                    .tilt(tilt)
                                    .zoom(mMap.getCameraPosition().zoom)
                                    .build();

                    mMap.animateCamera(
                            CameraUpdateFactory.newCameraPosition(cameraPosition),
                            ANIMATE_SPEEED_TURN, null);

                    start = SystemClock.uptimeMillis();
                    // Continues through animator, the same shared instance that is running now.
                    mHandler.postDelayed(animator, 16);
                } else {
                    currentIndex++;
                    highLightMarker(currentIndex);
                    // stop removes the tracking marker and any frames still queued.
                    stopAnimation();
                }
            }

        }

        /**
         * Both getters index straight into actualPointMarkers, so currentIndex + 1 must stay below
         * its size; run's check before advancing keeps that true.
         */
        private LatLng getEndLatLng() {
            return actualPointMarkers.get(currentIndex + 1).getPosition();
        }

        private LatLng getBeginLatLng() {
            return actualPointMarkers.get(currentIndex).getPosition();
        }

        /**
         * Steps tilt by 1 per call, back and forth between 0 and 90, moving zoom by 0.01 the other
         * way. From tilt 89 going up, one call gives 90 and zoom minus 0.01; the next call only
         * flips the direction.
         */
        private void adjustCameraPosition() {
            if (upward) {
                if (tilt < 90) {
                    tilt++;
                    zoom -= 0.01f;
                } else {
                    upward = false;
                }
            } else {
                if (tilt > 0) {
                    tilt--;
                    zoom += 0.01f;
                } else {
                    upward = true;
                }
            }
        }
    }


    /**
     * Trust rules for the socket's TLS context: a server chain is accepted only if its first
     * certificate is within its validity dates and the platform's default trust manager also
     * accepts the whole chain.
     */
    private TrustManager[] trustManagers = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                                               String authType) throws CertificateException {
                    try {
                        // An expired or not-yet-valid leaf certificate is rejected before the
                        // platform check runs.
                        chain[0].checkValidity();
                    } catch (Exception e) {
                        throw new CertificateException("Certificate not valid or trusted.");
                    }
                    // the chain must also be issued by a CA the platform trusts
                    getPlatformTrustManager().checkServerTrusted(chain, authType);
                }

                // Builds the default TrustManagerFactory with a null KeyStore, which loads the
                // platform's installed CAs, and returns its first X509TrustManager; this runs on
                // every server check.
                private X509TrustManager getPlatformTrustManager() throws CertificateException {
                    try {
                        TrustManagerFactory factory =
                                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        factory.init((KeyStore) null);
                        for (TrustManager manager : factory.getTrustManagers()) {
                            if (manager instanceof X509TrustManager) {
                                return (X509TrustManager) manager;
                            }
                        }
                    } catch (NoSuchAlgorithmException | KeyStoreException e) {
                        throw new CertificateException(e);
                    }
                    throw new CertificateException("No platform trust manager available.");
                }


                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new java.security.cert.X509Certificate[0];
                }
            }
    };

    /**
     * 0 until the first playback step, then 1; the play button resets it to 0.
     */
    private int playbackStep = 0;

    /**
     * Captured when the class loads, before connectVehicleListner replaces the process-wide
     * default, so the custom verifier delegates to the earlier verifier and not to itself.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public static class RelaxedHostNameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }


    /**
     * Posts the encrypted user identity, plus vehicleID when vid is not empty and did when the
     * field is not empty, and reads two parts of the answer. The optional "fa" block is saved to
     * preferences, and each "info" row becomes an Item. loadLocation then plots the list, which is
     * empty after an empty or failed answer and so draws nothing; the error listener only reports.
     */
    private void getVList(final String vid) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, Config.VEHICLE_LIST_DTLS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        Log.e("getVlist response", "" + result);

                        // A new list on each response, so items from an earlier answer are never
                        // plotted again.
                        arrayOfList = new ArrayList<>();
                        if (result != null && result.length() != 0) {
                            try {
                                JSONObject obj = new JSONObject(result);
                                JSONObject info = obj.getJSONObject("vehicle");
                                // The access block is optional, and only its first element is
                                // read; the keys read with getString must be present.
                                if (!info.isNull("fa")) {
                                    JSONArray fa = info.getJSONArray("fa");
                                    JSONObject jObjFa = fa.getJSONObject(0);

                                    String staff = jObjFa.getString("staff");
                                    String vendor = jObjFa.getString("vendor");
                                    String customer = jObjFa.getString("customer");
                                    String vehicle = jObjFa.getString("vehicle");
                                    String route = jObjFa.getString("route");
                                    String tripSheet = jObjFa.getString("tripsheet");
                                    String speedAlert = jObjFa.getString("speedalert");
                                    String pickupPoint = jObjFa.getString("pickuppoint");
                                    String consumer = jObjFa.getString("consumer");
                                    String trip = jObjFa.getString("trip");
                                    // Optional keys that are missing or JSON null are stored as
                                    // "".
                                    String unscheduleTrip = jObjFa.has("tripsheetunscheduled")
                                            && !jObjFa.isNull("tripsheetunscheduled") ?
                                            jObjFa.getString("tripsheetunscheduled") : "";
                                    String personalTracking = jObjFa.has(getString(R.string.fa_personal_tracking))
                                            && !jObjFa.isNull(getString(R.string.fa_personal_tracking)) ?
                                            jObjFa.getString(getString(R.string.fa_personal_tracking)) : "";
                                    pref.setFunctionalAccess(route, vendor, staff, customer, vehicle, speedAlert, tripSheet,
                                            pickupPoint, consumer, trip, unscheduleTrip, personalTracking);
                                }

                                // The "info" array is required. If it or any row field is missing,
                                // a JSONException ends the parsing, but rows added before that
                                // point are still plotted below.
                                JSONArray jarr = info.getJSONArray("info");
                                for (int i = 0; i < jarr.length(); i++) {
                                    JSONObject objJson = jarr.getJSONObject(i);

                                    Item objItem = new Item();
                                    objItem.setVehicleName(objJson.getString("ModelName"));
                                    objItem.setDeviceId(objJson.getString("deviceID"));
                                    objItem.setVehicleId(objJson.getString("vehicleID"));
                                    objItem.setVregNo(objJson.getString("Registration"));
                                    objItem.setVSpeed(objJson.getString("speed"));
                                    objItem.setv_status(objJson.getString("estatus"));
                                    objItem.setVehicleStatus
                                            (objJson.getString("status"));
                                    objItem.setLat(objJson.getString("lat"));
                                    objItem.setLang(objJson.getString("lng"));
                                    objItem.setLastUpdated(objJson.getString("updated_time"));
                                    objItem.setAddress("");

                                    arrayOfList.add(objItem);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(RouteActivity.this, "No data found from web!!!", Toast.LENGTH_SHORT).show();
                        }

                        // Runs even after an empty response or a parse failure, so the vehicle
                        // marker reflects whatever was parsed.
                        loadLocation(arrayOfList);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("getVlist Error", "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                try {

                    Log.e("mobile", pref.getMobileNumber());
                    Log.e("uid", pref.getUserId());
                    Log.e("urole", pref.getUserRole());
                    Log.e("SID", pref.getSID());

                    //encrypting data to send to server
                    params.put("mobile", MCrypt.bytesToHex(encrypt.encrypt(pref.getMobileNumber())));
                    params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserId())));
                    params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserRole())));
                    params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(pref.getSID())));

                    // Without a trip the call passes "", so vehicleID is left out of the request.
                    if (vid != null && !vid.equalsIgnoreCase("")) {
                        params.put("vehicleID", MCrypt.bytesToHex(encrypt.encrypt(vid)));
                        Log.e("vehicleID", vid);
                    }
                    if (did != null && !did.equalsIgnoreCase("")) {
                        params.put("did", MCrypt.bytesToHex(encrypt.encrypt(did)));
                        Log.e("did", did);
                    }

                } catch (Exception ex) {
                    Log.e("getVlist", "Param Error: " + ex.toString());
                }

                Log.e("getVlist", "Posting params: " + params.toString());
                return params;
            }

        };
        // Add the request to the RequestQueue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        stringRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }


    /**
     * Opens the live TLS socket.io connection. The sub id is left-padded with zeros to three
     * digits and picks both the port and the URL suffix: "42" becomes "042", the port becomes
     * 11042 and the URL ends in "042". Matching "message" events are handed to the main thread to
     * move the vehicle marker.
     */
    public void connectVehicleListner() {
        try {

            String subId = pref.getSubId();

            // Zeros are only ever added, so a sub id of three or more digits is used as it is.
            while (subId.length() < 3) {
                subId = "0" + subId;
            }

            // The TLS context uses the trust rules above and becomes the socket.io default as well
            // as being passed in the options below.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());

            IO.setDefaultSSLContext(sslContext);
            // setDefaultHostnameVerifier is static, so this rule applies to every later
            // HttpsURLConnection in the process. A host passes only if its name contains one of
            // the two fixed substrings and the captured default verifier also accepts it.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return (hostname.contains("socketserver.example") || hostname.contains("google"))
                            && DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
                }
            });

            IO.Options opts = new IO.Options();
            opts.sslContext = sslContext;
            opts.secure = true;
            opts.port = Integer.parseInt("11" + subId);

            Log.e("Vehicle Socket", " - " + Config.SERVER_SOCKET_VEHICLE_PT + subId);
            socket1 = IO.socket(Config.SERVER_SOCKET_VEHICLE_PT + subId, opts);

            // On each new transport, every request it sends gets a fixed Origin header.
            socket1.on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    ((Transport) args[0]).on("requestHeaders", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            headers.put("Origin", Arrays.asList("https://socketserver.example:11"));
                        }
                    });
                }
            });

            // The connection, error and reconnect handlers below only log; reconnecting is left to
            // socket.io.
            socket1.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("Route:110 Socket", "connect_error");
                    Log.e("Socket", "connect error :" + ((Exception) args[0]));
                }
            });

            socket1.on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("Route:110 Socket", "error");
                    Log.e("Socket", "error :" + ((Exception) args[0]));
                }
            });

            socket1.on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("Route:110 Socket", "reconnect_error");

                }
            });

            socket1.on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("Route:110 Socket", "reconnecting");
                }
            });

            socket1.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Sends a "hi" event every time a connection is made, including after a
                    // reconnect.
                    socket1.emit("hi");
                    Log.e("Route:110 Socket", "connect");
                    System.out.print(args);

                }
            });

            socket1.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("Route:110 Socket", "disconnect");
                }
            });

            socket1.connect();

            //get message from socket.
            socket1.on("message", new Emitter.Listener() {

                @Override
                public void call(final Object... args) {

                    try {
                        Log.e("Route:110 recived ", "" + args[0]);
                        final JSONObject dataRecived = new JSONObject(args[0].toString());

                        if (dataRecived.has("dn") && !TextUtils.isEmpty(dataRecived.getString("dn"))) {
                            // A message is used only when its dn equals this user's SID and its fn
                            // names the personnel-tracking update. A message with dn but no fn
                            // throws here, and the outer catch logs it.
                            if (dataRecived.getString("dn").equalsIgnoreCase(pref.getSID()) &&
                                    (dataRecived.getString("fn").equalsIgnoreCase("updatePersonnelTrackingData"))) {
                                // handle on the main thread
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // updating the marker on the Map...
                                            updatePersonnelTrackingData(dataRecived);
                                        } catch (Exception runEx) {
                                            Log.e("Soc Err", "" + runEx.toString());
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {
                        // Any parse or match failure is logged and the message dropped, so a bad
                        // message does not end the listener.
                        Log.e("Soc Err", "" + ex.toString());
                    }
                }
            });
        } catch (Exception e) {
            // If setup fails, socket1 may stay null, which onPause's null checks allow for.
            Log.e("Socket Err", "" + e.toString());
        }
    }

    /**
     * Moves the vehicle marker for a live fix, but only when imei equals did. All six keys are
     * required; a missing key throws JSONException to the caller, which logs it.
     */
    private void updatePersonnelTrackingData
            (JSONObject data) throws JSONException {

        String dId = data.getString("imei");
        String acc = data.getString("acc_is");
        String speed = data.getString("speed");
        String dt = data.getString("date_time");
        String lat = data.getString("lat");
        String lng = data.getString("lng");

        if(this.did.equals(dId)) {
            Log.e("Location found", "Moving marker");

            if (lat != null && !lat.equals("")
                    && lng != null && !lng.equals("")) {
                if (trip_id == null || trip_id.equalsIgnoreCase("") || trip_id.equalsIgnoreCase("null")) {

                    // Live timestamps use a different input pattern from the vehicle-list ones,
                    // and here a parse failure is not caught.
                    updatedTimeText.setText(DateTimeUtils.getFormattedDate(dt, "EEE MMM dd yyyy HH:mm:ss z",
                            "MMM dd, yyyy hh:mm a"));
                    String speedSt = "Stopped";
                    // The same threshold as loadLocation: speeds up to 1.5 read "Stopped".
                    if (Double.parseDouble(speed) > 1.5)
                        speedSt = String.format(Locale.getDefault(), "%.2f Km/h", Double.parseDouble(speed));
                    speedText.setText(speedSt);
                }

                LatLng loc = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

                // A current-position marker is added at every fix, so repeated updates leave a
                // trail of markers behind the vehicle.
                mMap.addMarker(new MarkerOptions()
                        .position(loc)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_current)));

                BitmapDescriptor icon = BitmapDescriptorFactory
                        .fromResource(R.drawable.bus);
                // acc_is "1" gives the running bus_start icon, and any other value gives the plain
                // bus icon.
                if (acc != null) {
                    icon = BitmapDescriptorFactory
                            .fromResource(acc.equals("1") ? R.drawable.bus_start : R.drawable.bus);
                }

                // The first fix creates the marker and zooms to level 16; later fixes pan the
                // camera and slide the marker over one second.
                if (cPos == null) {
                    cPos = mMap.addMarker(new MarkerOptions()
                            .position(loc)
                            .icon(icon));

                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(loc, 16);
                    mMap.animateCamera(cu);
                } else {

                    cPos.setIcon(icon);
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(loc));
                    animateMarker(cPos, loc);
                }
            }
        }
    }

    /**
     * Shows the no-internet banner when Utils reports status 0 and hides it for any other status;
     * boot-completed broadcasts are ignored.
     */
    private final BroadcastReceiver networkCheck = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = Utils.getConnectivityStatus(context);

            if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                if (status == 0) {
                    noInternetSnack.setVisibility(View.VISIBLE);
                } else {
                    noInternetSnack.setVisibility(View.GONE);
                }
            }
        }
    };
}
