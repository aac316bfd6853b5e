/*
 * Shows a recorded trip on a Google map and can replay it. Once the map is ready, an encrypted
 * POST fetches the trip data. From the response the activity draws start/end markers and a
 * polyline for each of the two point arrays, and fits the camera to them. The recorded track is
 * kept in `points`. The play button walks through `points` on a background thread: for each point
 * it sleeps CAMERA_CHANGE_DURATION ms, then posts to the main-thread handler, which either creates
 * the playback marker or animates it to the next point. While the activity is resumed, a
 * connectivity receiver shows or hides a no-internet banner.
 */
package com.dravodor.friendsapp.Playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.DataItem.PickupPointItem;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.MCrypt;
import com.dravodor.friendsapp.utill.PrefManager;
import com.dravodor.friendsapp.utill.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnPolylineClickListener {
    /**
     * Created when the activity is built on the main thread, so Runnables posted to it from the
     * playback thread run on the UI thread, where map calls belong.
     */
    final Handler handler = new Handler();
    /**
     * The moving playback marker. It is created by the first playback() call of a run and animated
     * by the later ones.
     */
    Marker markerViewable;
    StoppableRunnable mTask;
    /**
     * Stays null until a response contains track points; the play task checks for null and does
     * nothing in that case.
     */
    ArrayList<LatLng> points = null;
    FloatingActionButton play_pause;
    String searchDate = "";
    /**
     * Filled from the response's "actualdroppoint" array, with the same coordinates mirrored in
     * fixedpointLatLang for drawing.
     */
    ArrayList<PickupPointItem> fixedDroppoints = new ArrayList<>();
    /**
     * Filled from the "tripdroppointdetails" array (the recorded track), with coordinates mirrored
     * in actualpointLatLang and `points`.
     */
    ArrayList<PickupPointItem> actualDroppoints = new ArrayList<>();
    ArrayList<LatLng> fixedpointLatLang = new ArrayList<>();
    ArrayList<LatLng> actualpointLatLang = new ArrayList<>();
    String deviceId = "", startTime = "", endTime = "";
    View loadingBar;
    private GoogleMap mMap;
    private TextView tv = null;
    private RelativeLayout mFooterLayout = null;
    /**
     * 0 means the next playback() call creates the marker and zooms in; any other value means it
     * animates the existing marker.
     */
    private int playbackStep = 0;
    PrefManager prefMr;
    private MCrypt encrypt;
    private TextView noInternetSnack;
    private final BroadcastReceiver networkCheck = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A status of 0 from Utils is treated as no connectivity and shows the banner; any
            // other value hides it.
            int status = Utils.getConnectivityStatus(context);
            if (!"android.intent.action.BOOT_COMPLETED".equals(intent.getAction()))
                if (status == 0) {
                    noInternetSnack.setVisibility(View.VISIBLE);
                } else {
                    noInternetSnack.setVisibility(View.GONE);
                }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called on the main thread once for each track point, in order.
     */
    private void playback(LatLng routePoints) {

        if (playbackStep == 0) {
            playbackStep++;
            // The first point zooms to level 18. Later points only pan, so they keep whatever zoom
            // the user has chosen.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(routePoints, 18));
            markerViewable = mMap.addMarker(new MarkerOptions().title("").position(routePoints).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_current)));
        } else {
            animateMarker(markerViewable, routePoints);
            mMap.animateCamera(CameraUpdateFactory.newLatLng(routePoints));
        }
    }

    /**
     * Moves the marker in a straight line in degrees over CAMERA_CHANGE_DURATION ms, one frame
     * about every 16 ms. Points are posted at that same interval, so each move ends at about the
     * time the next one is posted.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        // The start is round-tripped through integer screen pixels, so it snaps to the nearest
        // pixel of the current view before interpolating.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = MarkerAnimation.CAMERA_CHANGE_DURATION;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Linear timing. Example with a 400 ms duration: 100 ms after the start, t = 0.25,
                // so lat = 0.25*to + 0.75*start.
                float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed
                        / duration));
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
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

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Marker and polyline clicks are routed to this activity's handlers.
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnPolylineClickListener(this);
        // the answer is drawn on the map, so it is asked for once the map is there
        getDroppoints();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The returned title is not used here; it is set on the footer text below.
        marker.getTitle();
        mFooterLayout.setVisibility(View.VISIBLE);
        tv.setText(marker.getTitle());
        // Returning false keeps the map's default marker behaviour (centring on the marker and
        // showing its info window) in addition to the footer.
        return false;
    }


    @Override
    public void onPolylineClick(Polyline polyline) {

        // Only logs the clicked line's points.
        Log.e("Clicked pos is", "is" + polyline.getPoints());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_route_maps);

        prefMr = new PrefManager(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        encrypt = new MCrypt();

        // Trip name, time range and device id come from the launching Intent. The time range and
        // device id are sent, encrypted, with the request.
        String tname = getIntent().getStringExtra("tripname");
        startTime = getIntent().getStringExtra("stime");
        endTime = getIntent().getStringExtra("etime");
        deviceId = getIntent().getStringExtra("did");
        searchDate = getIntent().getStringExtra("search_date");
        noInternetSnack = findViewById(R.id.internetSnack);

        setTitle(tname);
        tv = findViewById(R.id.tv);
        Button btnclos = findViewById(R.id.button);
        mFooterLayout = findViewById(R.id.footer_layout);

        // play_pause is shown only after a response contains track points.
        play_pause = findViewById(R.id.play_pause);
        loadingBar = findViewById(R.id.loading_bar);

        btnclos.setOnClickListener(new View.OnClickListener() { //OnClickListener for close button on footer
            @Override
            public void onClick(View v) {
                mFooterLayout.setVisibility(View.GONE);
            }
        });
        play_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press builds a new task and starts it on a new thread. The button is hidden
                // right after, so it cannot be pressed again until it is shown by a later
                // response.
                mTask = new StoppableRunnable() {
                    @Override
                    public void stoppableRun() {
                        if (points != null) {

                            // Resetting the step makes the first posted point of this run create a
                            // new marker and zoom in.
                            PlaybackActivity.this.playbackStep = 0;
                            for (int index = 0; index < points.size(); index++) {
                                try {
                                    // Sleeping before each post spaces the points
                                    // CAMERA_CHANGE_DURATION ms apart. Example: 50 points at 400
                                    // ms take about 20 s, and the first point appears after 400
                                    // ms.
                                    Thread.sleep(MarkerAnimation.CAMERA_CHANGE_DURATION);
                                } catch (InterruptedException e) {
                                    // An interrupted sleep is logged, and the loop goes on to post
                                    // the point anyway.
                                    e.printStackTrace();
                                }
                                // An effectively final copy of the index, so the anonymous
                                // Runnable can capture it.
                                int finalI = index;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("al is", "" + finalI);
                                        // `points` is read on the main thread when the Runnable
                                        // runs, not when it was posted.
                                        playback(points.get(finalI));
                                    }
                                });
                            }
                        }

                    }
                };
                new Thread(mTask).start();
                play_pause.hide();
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map callback arrives later on the main thread and starts the data request, so no map
        // call in this activity runs before mMap is set.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the activity is in the foreground; onPause must unregister it to
        // keep the pair balanced.
        registerReceiver(networkCheck, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(networkCheck);

    }

    private void animateCamera(LatLngBounds bounds) {

        // Keeps the current target and zoom but sets a 30° bearing and a 45° tilt.
        CameraPosition currentPlace = new CameraPosition.Builder(mMap.getCameraPosition()).bearing(30).tilt(45).build();

        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace));

        // Fits all given points with 50 px padding. The callback takes no action on finish or
        // cancel.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 50);
        mMap.animateCamera(cu, new GoogleMap.CancelableCallback() {

            @Override
            public void onFinish() {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void getDroppoints() {

        // The loading bar is hidden in both the success and the error listener.
        loadingBar.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Config.GET_PLAYBACK,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("Playback", "" + response);
                        loadingBar.setVisibility(View.GONE);
                        if (response != null && response.length() != 0) {
                            try {
                                JSONObject mainObj = new JSONObject(response);
                                // The payload sits under a key taken from a string resource. A
                                // status of "1" means success; any other status shows the server's
                                // "msg" if there is one.
                                JSONObject jsonObject = mainObj.getJSONObject(getString(R.string.playbackInfo));
                                if (jsonObject.getString("status").equalsIgnoreCase("1")) {


                                    JSONArray tripdet = jsonObject.getJSONArray("tripsheet");

                                    // Only the first trip is used. An empty "tripsheet" makes
                                    // getJSONObject throw a JSONException, which is caught below
                                    // and logged.
                                    JSONObject tripInfo = tripdet.getJSONObject(0);

                                    // isNull is true both when the key is missing and when it
                                    // holds JSON null, so either case skips that array.
                                    JSONArray actualdp = tripInfo.isNull("actualdroppoint") ? null : tripInfo.getJSONArray("actualdroppoint");
                                    JSONArray playback = tripInfo.isNull("tripdroppointdetails") ? null : tripInfo.getJSONArray("tripdroppointdetails");

                                    if (actualdp != null && actualdp.length() > 0) {

                                        for (int j = 0; j < actualdp.length(); j++) {
                                            JSONObject tripdetails = actualdp.getJSONObject(j);

                                            // Only the first and last entries get a marker: green
                                            // for the start, red for the end. A single-entry array
                                            // gets just one green marker, since both conditions
                                            // hold at j == 0.
                                            if (j == 0 || j == (actualdp.length() - 1)) {

                                                // An empty "lat" or "lan" becomes 0, so such a point
                                                // is placed at latitude or longitude 0.
                                                mMap.addMarker(new MarkerOptions().position(new LatLng(tripdetails.getString("lat").equals("") ? 0 : Double.parseDouble(tripdetails.getString("lat")), tripdetails.getString("lan").equals("") ? 0 : Double.parseDouble(tripdetails.getString("lan")))).title(tripdetails.getString("address")).icon(BitmapDescriptorFactory.defaultMarker(j == 0 ? BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_RED)).snippet(j == 0 ? ("Start time: " + (tripdetails.getString("droptime").isEmpty() ? "NA" : tripdetails.getString("droptime"))) : ("End time: " + (tripdetails.getString("droptime").isEmpty() ? "NA" : tripdetails.getString("droptime")))));

                                            }
                                            PickupPointItem dps = new PickupPointItem();

                                            dps.setPid(tripdetails.getString("dpid"));
                                            dps.setLatitude(tripdetails.getString("lat").equals("") ? "0" : tripdetails.getString("lat"));
                                            dps.setLongitude(tripdetails.getString("lan").equals("") ? "0" : tripdetails.getString("lan"));
                                            dps.setTime(tripdetails.getString("droptime"));
                                            dps.setName(tripdetails.getString("address"));

                                            fixedDroppoints.add(dps);
                                            fixedpointLatLang.add(new LatLng(tripdetails.getString("lat").equals("") ? 0 : Double.parseDouble(tripdetails.getString("lat")), tripdetails.getString("lan").equals("") ? 0 : Double.parseDouble(tripdetails.getString("lan"))));
                                        }
                                    }
                                    if (playback != null && playback.length() > 0) {

                                        // `points` is created and the play button shown only when
                                        // the track array has entries; otherwise the button is
                                        // hidden.
                                        points = new ArrayList<>();
                                        play_pause.show();

                                        for (int k = 0; k < playback.length(); k++) {
                                            JSONObject tripdetails = playback.getJSONObject(k);

                                            if (k == 0 || k == playback.length() - 1) {

                                                // Track start and end markers use the bus icons and
                                                // the drop time as title, or "NA" when it is empty.
                                                mMap.addMarker(new MarkerOptions().position(new LatLng(tripdetails.getString("lat").equals("") ? 0 : Double.parseDouble(tripdetails.getString("lat")), tripdetails.getString("lan").equals("") ? 0 : Double.parseDouble(tripdetails.getString("lan")))).title(tripdetails.getString("droptime").isEmpty() ? "NA" : tripdetails.getString("droptime")).icon(BitmapDescriptorFactory.fromResource(k == 0 ? R.drawable.bus_start : R.drawable.bus_stop)).snippet(k == 0 ? "Start time" : "End time"));

                                            }
                                            PickupPointItem dps = new PickupPointItem();

                                            dps.setPid(tripdetails.getString("tlid"));
                                            dps.setLatitude(tripdetails.getString("lat").equals("") ? "0" : tripdetails.getString("lat"));
                                            dps.setLongitude(tripdetails.getString("lan").equals("") ? "0" : tripdetails.getString("lan"));
                                            dps.setTime(tripdetails.getString("droptime"));

                                            actualDroppoints.add(dps);

                                            LatLng track = new LatLng(tripdetails.getString("lat").equals("") ? 0 : Double.parseDouble(tripdetails.getString("lat")), tripdetails.getString("lan").equals("") ? 0 : Double.parseDouble(tripdetails.getString("lan")));
                                            // The same coordinate goes into both `points` (used
                                            // for playback) and actualpointLatLang (used for
                                            // drawing), so the two lists stay the same length.
                                            points.add(track);

                                            actualpointLatLang.add(new LatLng(tripdetails.getString("lat").equals("") ? 0 : Double.parseDouble(tripdetails.getString("lat")), tripdetails.getString("lan").equals("") ? 0 : Double.parseDouble(tripdetails.getString("lan"))));
                                        }
                                    } else play_pause.hide();
                                    // A line needs at least two points, so a list with one point
                                    // or none is not drawn.
                                    if (actualDroppoints.size() > 1) {
                                        tracePoints(actualpointLatLang, "actual");
                                    }
                                    if (fixedDroppoints.size() > 1) {
                                        // When both lists are drawn, each tracePoints call
                                        // requests a camera fit, and this one is requested last.
                                        tracePoints(fixedpointLatLang, "fixed");
                                    }
                                } else if (jsonObject.has("msg") && !jsonObject.isNull("msg")) {
                                    Toast.makeText(PlaybackActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Log.e("Droppoints", "" + e.getMessage());
                            }
                        } else {
                            // Reached when the body is null or empty.
                            Toast.makeText(PlaybackActivity.this, "No data found from web!!!", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Droppoints", "" + error.getMessage());
                        // The user sees MyApplication's message for the error; the raw message is
                        // only logged.
                        Toast.makeText(PlaybackActivity.this, MyApplication.getInstance().getErrorMessage(error), Toast.LENGTH_SHORT).show();
                        loadingBar.setVisibility(View.GONE);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Every value goes through getEncValue, so a field whose encryption fails is sent
                // as an empty string rather than stopping the request.
                Map<String, String> params = new HashMap<>();
                try {

                    params.put("opt", getEncValue("Unsch"));
                    params.put("SID", getEncValue(prefMr.getSID()));
                    params.put("uid", getEncValue(prefMr.getUserId()));
                    params.put("urole", getEncValue(prefMr.getUserRole()));
                    params.put("stime", getEncValue(startTime));
                    params.put("etime", getEncValue(endTime));
                    params.put("did", getEncValue(deviceId));


                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only the parameter names are logged, not their values.
                Log.e("Droppoints", "Posting params: " + params.keySet());
                return params;
            }
        };

        // A 60-second timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Not cached, so every launch fetches fresh data.
        stringRequest.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }

    private String getEncValue(String value) {
        String enc = "";
        try {
            // The encrypted bytes are sent as a hex string.
            enc = MCrypt.bytesToHex(encrypt.encrypt(value));
        } catch (Exception e) {
            Log.e("Exception", "On Encryption");
        }
        return enc;
    }

    /**
     * Draws a geodesic line through the points in the given order and fits the camera to them. The
     * label picks the colour; a label other than "fixed" or "actual" leaves the default colour.
     * Callers pass at least two points, which LatLngBounds.Builder.build() needs, since it throws
     * when nothing was included.
     */
    private void tracePoints(ArrayList<LatLng> points, String drawingColor) {
        PolylineOptions polyOptions = new PolylineOptions();

        polyOptions.addAll(points);

        polyOptions.geodesic(true);

        if (drawingColor.equalsIgnoreCase("fixed")) {
            polyOptions.color(Color.parseColor("#73B9FF"));

        } else if (drawingColor.equalsIgnoreCase("actual")) {

            polyOptions.color(Color.parseColor("#6ECCA5"));
        }

        polyOptions.width(10);

        mMap.addPolyline(polyOptions);
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng pt : points) {
            bounds.include(pt);
        }
        animateCamera(bounds.build());

    }

    public void zoomIn(View view) {

        // A tag equal to "1" zooms in and any other tag zooms out, so one handler can serve both
        // directions.
        if (view.getTag().equals("1")) {
            mMap.animateCamera(CameraUpdateFactory.zoomIn());

        } else {
            mMap.animateCamera(CameraUpdateFactory.zoomOut());

        }
    }

}
