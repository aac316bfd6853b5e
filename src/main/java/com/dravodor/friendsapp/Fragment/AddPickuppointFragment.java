/*
 * Shows one trip's pickup points in an expandable list and lets the user start or end the trip,
 * add or move pickup points, assign consumers, swap the driver or vehicle, and send arrival
 * alerts, each as a Volley POST whose values pass through getEncValue. PickupPointList loads the
 * trip and fills the static arrayOfList and trip fields that the later requests and the location
 * callback read. For the driver role, fused location updates feed onLocationChanged, which marks
 * nearby points reached, speaks through TextToSpeech, posts alerts and ends the trip at the last
 * point. The trip state lives in tripStatus, and tripCheck applies it to the buttons after each
 * load, each start or end response and each pushed update.
 */
package com.dravodor.friendsapp.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.Activity.RouteActivity;
import com.dravodor.friendsapp.Adapter.ExpandablePickupPointAdapter;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.DataItem.ConsumerItem;
import com.dravodor.friendsapp.DataItem.DriverItem;
import com.dravodor.friendsapp.DataItem.Item;
import com.dravodor.friendsapp.DataItem.PickupPointItem;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.helper.CustomAutoCompleteTextView;
import com.dravodor.friendsapp.utill.AppString;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.DateTimeUtils;
import com.dravodor.friendsapp.utill.MCrypt;
import com.dravodor.friendsapp.utill.PrefManager;
import com.dravodor.friendsapp.utill.Validation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the trip buttons and header rows, its swipe-refresh listener,
 * the TextToSpeech init listener, the Google API connection callback and the fused location
 * listener. The host activity must be a MainActivity, because the context is cast to it for the
 * toolbar, the layout inflater, the drawer update, the settings resolution and the Play services
 * dialog.
 */
public class AddPickuppointFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, TextToSpeech.OnInitListener
        , GoogleApiClient.ConnectionCallbacks, LocationListener {
    /**
     * Argument keys written by newInstance and read back in onCreate; only their agreement between
     * those two places matters.
     */
    private static final String ARG_TITLE = "param2";
    private static final String ARG_VEHICLE_NO = "param3";
    private static final String ARG_TRIP_ID = "param4";
    private static final String ARG_TRIP_STATUS_ID = "param5";
    private static final String ARG_SEARCH_DATE = "param6";

    /**
     * Codes passed to requestPermissions so that onRequestPermissionsResult can resume the action
     * that needed location. LOC_PERMISSION_UPDATE_CHECKTOP comes from the prompt in onCreateView
     * and has no resume case, so granting it triggers nothing beyond the permission itself.
     */
    private static final int LOC_PERMISSION_NOTIFY = 101;
    private static final int LOC_PERMISSION_START = 102;
    private static final int LOC_PERMISSION_END = 103;
    private static final int LOC_PERMISSION_ADD = 104;
    private static final int LOC_PERMISSION_UPDATE = 105;
    private static final int LOC_PERMISSION_UPDATE_CHECKTOP = 106;

    /**
     * Codes handed through getMyLocation to startResolutionForResult when the location settings
     * check asks the user to change settings; each trip or point action passes its own value.
     */
    private static final int LOC_REQUEST_NOTIFY = 201;
    private static final int LOC_REQUEST_START = 202;
    private static final int LOC_REQUEST_END = 203;
    private static final int LOC_REQUEST_ADD = 204;
    private static final int LOC_REQUEST_UPDATE = 205;


    /**
     * Minute counts 1, 60, 1440, 10080 and 525600, closed by Integer.MAX_VALUE as an upper bound.
     * minutesToHumanReadable divides by the entry just below the first one the input does not
     * reach, and takes the unit name from Config.timeUnits at that same index, so the two arrays
     * must stay aligned.
     */
    public static int[] barriers = new int[]{1, 60, 1 * 24 * 60, 1 * 7 * 24 * 60, 365 * 24 * 60, Integer.MAX_VALUE};
    private TextView driverText, vehichleText;

    private Toolbar toolbar;
    /**
     * Built and connected in onCreate and disconnected in onDestroy. getLastLocation, the settings
     * check and the location updates all use it, and updates are requested only once it reports
     * connected.
     */
    GoogleApiClient mGoogleApiClient;
    private MCrypt encrypt;
    /**
     * A single blocking, non-cancelable spinner shared by the consumer, driver, vehicle, trip and
     * load requests. It is shown before a request is queued and dismissed from that request's
     * response or error listener, not from any onPostExecute.
     */
    private ProgressDialog pDialog;
    private TextView dateText;
    private String title;
    ExpandableListView listView;
    /**
     * Filled together from the vehicle list response, so index i in vList (the registration shown
     * in the dropdown) matches index i in vehicleList, which holds the id.
     */
    ArrayList<Item> vehicleList;
    ArrayList<String> vList;

    CustomAutoCompleteTextView vehicleSpinner;
    /**
     * Parallel lists like the vehicle ones: dList holds the names shown in the dropdown and
     * driverList holds the matching DriverItem at the same index.
     */
    ArrayList<DriverItem> driverList;
    ArrayList<String> dList;

    CustomAutoCompleteTextView driverSpinner;
    ExpandablePickupPointAdapter objAdapter;
    /**
     * Set from the trip load response and sent with the start and end trip requests; because it is
     * static, it keeps the last loaded value across fragment instances.
     */
    public static String imei = "";
    AppCompatButton startButton;
    AppCompatButton endButton;
    View driverLayout, vehicleLayout;
    /**
     * Kept as a field so the ChangeVehicle response listener can dismiss the sheet after the
     * server answers.
     */
    Dialog vehicleDialog;
    // vehicle change
    EditText v_name_text, device_imei_text, sim_text;
    /**
     * Snapshot of the change-vehicle sheet, taken when Save passes validation. ChangeVehicle reads
     * these values later, when its request builds its parameters, and sends each one only if it is
     * not empty.
     */
    String v_name = "";
    String v_reg_no = "";
    String v_imei = "";
    String v_sim_no = "";
    /**
     * Kept as a field so the ChangeDriver response listener can dismiss the sheet.
     */
    Dialog driverDialog;

    /**
     * Created in onCreate and shut down in onDestroy; speaking works only after onInit has set the
     * language.
     */
    private TextToSpeech tts;
    /**
     * Text for the next speakOut call. onLocationChanged overwrites it before speaking, and onInit
     * speaks whatever it holds when the engine finishes starting, which is the empty string for a
     * freshly created fragment.
     */
    private String speakMsg = "";
    /**
     * Request code for the Play services error dialog shown by checkPlayServices.
     */
    private int PLAY_SERVICES_REQUEST = 1211;

    /**
     * Current pickup points of the trip, replaced by a new list at the start of every
     * PickupPointList response. Positions stored in view tags and passed to showConfirmUpdate,
     * sendNotification and addConsumer index into this list, and onLocationChanged walks it in
     * order, treating the last entry as the final stop.
     */
    public static ArrayList<PickupPointItem> arrayOfList;

    EditText driver_mobile_text;

    PrefManager pref;
    /**
     * Trip fields filled from the first route object of the trip load response and sent back in
     * later requests. Being static, they keep the last loaded values after this fragment instance
     * is gone and are shared by every instance.
     */
    public static String route_id;
    public static String driverId = "";
    public static String vehicleId = "";
    public static String tripId;
    public static String tripStatusId;
    public static String driverName = "";
    public static String vehicleName = "";
    /**
     * Ids chosen in the change sheets. Each sheet resets its id to "0" when it opens, and only a
     * pick from the dropdown replaces it, so typing a name or registration without picking sends
     * "0".
     */
    String selectedVid = "", selectedDid = "";
    /**
     * Trip state string: "IDLE" and "ON" each have their own button layout in tripCheck, and any
     * other value hides both buttons. It is set by the trip load, by ManageTrip after a start or
     * end, and by updateFromNode.
     */
    public static String tripStatus = "";
    /**
     * Registration passed in the arguments; ManageTrip adds it as rno only when it is not empty.
     */
    public static String vehicleNo;
    /**
     * d_name and d_mobile hold the change-driver sheet values captured on Save for ChangeDriver;
     * tripDate holds start_date_time from the last load and drives the header date.
     */
    String d_name, d_mobile, tripDate = "";
    /**
     * Time of the last pickup point after each load, or the previous value if the loaded list is
     * empty.
     */
    String endTime = "";

    Context mContext;
    /**
     * List positions remembered while the permission dialog is open, so that
     * onRequestPermissionsResult can resume the update or notification for the same point.
     */
    int pos_notify, pos_update;
    public AddPickuppointFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the five strings into the argument bundle, which the framework keeps when it recreates
     * the fragment; onCreate copies them into fields, several of which are static.
     */
    public static AddPickuppointFragment newInstance(String title,String vehicleNo, String tripId, String tripStatusId, String searchDate) {
        AddPickuppointFragment fragment = new AddPickuppointFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_VEHICLE_NO, vehicleNo);
        args.putString(ARG_TRIP_ID, tripId);
        args.putString(ARG_TRIP_STATUS_ID, tripStatusId);
        args.putString(ARG_SEARCH_DATE, searchDate);
        fragment.setArguments(args);
        Log.e("tripStatusid","" + tripStatusId);
        return fragment;
    }

    /**
     * Runs before the view exists. It sets up text-to-speech, the shared progress dialog and the
     * argument fields, then starts the Google API connection, whose onConnected callback asks for
     * location updates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored once and used throughout, including in response listeners that may run after the
        // fragment has detached.
        mContext=getActivity();
        // The engine starts asynchronously and reports back in onInit on this fragment.
        tts = new TextToSpeech(mContext,this);
        MyApplication.myVi = 12;
        encrypt = new MCrypt();
        // Non-cancelable so that the user cannot interact while a request is pending; the request
        // listeners are responsible for dismissing it.
        pDialog = new ProgressDialog(mContext);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setIndeterminate(true);
        pDialog.setTitle("Loading...");
        pDialog.setMessage("Please Wait....");
        pDialog.setCancelable(false);
        // Without arguments, searchedDate stays empty, title stays null, and the static tripId and
        // tripStatusId keep the values left by an earlier instance.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            vehicleNo= getArguments().getString(ARG_VEHICLE_NO);
            tripId = getArguments().getString(ARG_TRIP_ID);
            tripStatusId = getArguments().getString(ARG_TRIP_STATUS_ID);
            searchedDate = getArguments().getString(ARG_SEARCH_DATE);
        }
        // Only LocationServices is added. connect returns at once, and onConnected or
        // onConnectionSuspended report the outcome.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * The menu is cleared first so that items from the host do not stay beside this fragment's
     * items. Both map items start hidden, and only the driver role gets navigateto_map shown. pref
     * is assigned in onCreateView, which also calls setHasOptionsMenu, so the menu is built after
     * pref exists.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_navigation, menu);
        menu.findItem(R.id.navigateto_map).setVisible(false);
        menu.findItem(R.id.view_map).setVisible(false);
        if (pref.getUserRole().equalsIgnoreCase("driver")) {
            menu.findItem(R.id.navigateto_map).setVisible(true);
        }
    }

    /**
     * Handles view_map by opening RouteActivity for this trip; every other item, navigateto_map
     * included, goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.view_map) viewinMap();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the header, the buttons and the list, and works out whether the searched date is today
     * or later. It then applies the current trip state, starts the first trip load, hides the
     * add-point button when the pickup access flag denies it, registers the reached-point
     * receiver, and asks for location permission if neither location permission is held.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_add_picku_point, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar_addpp);
        driverLayout = view.findViewById(R.id.driver_layout);
        vehicleLayout = view.findViewById(R.id.vehicle_layout);
        driverText = (TextView) view.findViewById(R.id.driver_name);
        vehichleText = (TextView) view.findViewById(R.id.vehicle_name);
        dateText = (TextView) view.findViewById(R.id.date_text);
        FloatingActionButton addPoint = (FloatingActionButton) view.findViewById(R.id.add_pick_point);
        startButton = (AppCompatButton) view.findViewById(R.id.start_trip);
        endButton = (AppCompatButton) view.findViewById(R.id.end_trip);
        addPoint.setOnClickListener(this);
        startButton.setOnClickListener(this);
        endButton.setOnClickListener(this);
        driverLayout.setOnClickListener(this);
        vehicleLayout.setOnClickListener(this);
        // Created here rather than in onCreate; tripCheck just below and every later request read
        // it.
        pref = new PrefManager(mContext);

        // Today is formatted as MMM-dd-yy and converted to yyyy-MM-dd, so that CompareDates can
        // parse it with the same pattern as searchedDate.
        String currentDate = new SimpleDateFormat("MMM-dd-yy", Locale.ENGLISH).format(new Date());
        currentDate = DateTimeUtils.getFormattedDate(currentDate,"MMM-dd-yy", "yyyy-MM-dd");
        // CompareDates returns true when searchedDate is the same day as today or later: for a
        // searched day of yesterday isToday is false, and for tomorrow it is true. The value is
        // handed to every ExpandablePickupPointAdapter built in this class.
        isToday = CompareDates(currentDate, searchedDate);

        // Must run after the setOnClickListener calls above, because attaching a listener makes a
        // view clickable again and tripCheck may need to lock the rows. It applies whatever
        // tripStatus holds before the load finishes (the empty default or a value left by an
        // earlier instance), and PickupPointList calls it again once the real status arrives.
        tripCheck();


        listView = (ExpandableListView) view.findViewById(R.id.listview);
        listView.setEmptyView(view.findViewById(R.id.empty_view));
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        // searchedDate arrives as yyyy-MM-dd and is shown as day and short month. A null value
        // from the arguments throws inside the try and is only logged. The load later replaces
        // this text with the trip's own start date when one is returned.
        try {
            if (!searchedDate.equals(""))
                dateText.setText(DateTimeUtils.getFormattedDate(searchedDate,"yyyy-MM-dd","dd MMM"));
        } catch (Exception e) {
            Log.e("date Exception", "" + e.toString());
        }
        // The first load. Swipe-to-refresh and successful add, update and consumer requests run
        // the same task again.
        new PickupPointList().execute();
        // Only the first character of the stored pickup_function value matters, and the add-point
        // button stays visible only when it is "1": "10" shows the button and "01" hides it. An
        // empty value makes charAt throw.
        String access = pref.getFunctionalAccess().get("pickup_function");
        access = "" + access.charAt(0);
        if (!access.contains("1")) {
            addPoint.setVisibility(View.GONE);
        }
        // Lets other components mark a point reached by broadcasting its id; onDestroy unregisters
        // it with the same context.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, new IntentFilter("pickup_point_reached"));
        // The prompt runs only when neither fine nor coarse location is granted, and it uses the
        // startup request code, which has no follow-up action.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOC_PERMISSION_UPDATE_CHECKTOP);
        }
        return view;
    }

    /**
     * Swipe-to-refresh container; the load's response and error listeners stop its spinner.
     */
    SwipeRefreshLayout refreshLayout;

    /**
     * Pairs with onResume: updates stop while the fragment is paused, so onLocationChanged does
     * not run in the background. The removal is skipped if the client never connected.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Restarts updates after a pause. If the client has not connected yet, this call does nothing
     * and onConnected makes the request instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        requestLocationUpdate();
    }

    /**
     * The activity is available here, so the fragment's own toolbar and title are installed on the
     * MainActivity host.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) mContext).setToolbar(toolbar, title, (MainActivity) mContext);
    }

    /**
     * Once permission is granted, resumes the action whose code was used in onClick. pos_update
     * and pos_notify carry the list position across the dialog, because the permission result
     * arrives in a separate callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, and every request here lists ACCESS_FINE_LOCATION
        // first, so granting only coarse location falls into the denied branch.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case LOC_PERMISSION_ADD:
                    showConfirmAlert();
                    break;

                case LOC_PERMISSION_START:
                    startTrip();
                    break;

                case LOC_PERMISSION_END:
                    endTrip();
                    break;

                case LOC_PERMISSION_UPDATE:
                    showConfirmUpdate(pos_update);
                    break;

                case LOC_PERMISSION_NOTIFY:
                    sendNotification(pos_notify);
                    break;

            }
        } else {
            // When Android would show a rationale, the denial is only logged. Otherwise, for
            // example after the user chose not to be asked again, a dialog offers to open the
            // app's settings page.
            if (ActivityCompat.shouldShowRequestPermissionRationale(((MainActivity) mContext), Manifest.permission.ACCESS_FINE_LOCATION))
            {
                Log.e("show", "Rationale");
            } else {
                locationPermissionDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Navigating user to app settings
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Only resultCode chooses the branch; requestCode is ignored. On RESULT_OK the user is asked
     * to try again, because the action that triggered the settings change is not re-run here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("AddPickupPoint", "onActivityResult");

        switch (resultCode)
        {
            case Activity.RESULT_OK: Log.e("REq","RESULT_OK"); Toast.makeText(mContext,"Please try again.",Toast.LENGTH_SHORT).show(); break;
            case Activity.RESULT_CANCELED: Log.e("REq","RESULT_CANCELED"); break;
            default: Log.e("REq","Starting location");break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MyApplication.myVi = 12;
    }


    /**
     * Called once the TextToSpeech engine created in onCreate has started. On success it selects
     * English at normal rate; if the language data is missing or unsupported, it only logs and
     * does not speak.
     */
    @Override
    public void onInit(int i) {

        if (i == TextToSpeech.SUCCESS) {

            int result = tts.setLanguage(Locale.ENGLISH);
            tts.setSpeechRate((float) 1.0);
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            } else {
                // Speaks the current speakMsg once the engine is ready; for a new fragment that is
                // still the empty string.
                speakOut();
            }

        } else {
            Log.e("TTS", "Initilization Failed!");
        }

    }

    /**
     * Runs when the client finishes connecting; this is where location updates start if onResume
     * came first.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        requestLocationUpdate();
    }

    /**
     * Reconnects at once; when the connection returns, onConnected requests location updates
     * again.
     */
    @Override
    public void onConnectionSuspended(int i) {

        mGoogleApiClient.connect();
    }

    /**
     * Runs for each fused location update, which only the driver role requests. For each point
     * with coordinates it measures the distance from the device; points already reached, and all
     * points while the trip is not ON, are skipped after the distance is logged. Within the
     * completion radius a point is marked reached, reported and announced, and reaching the last
     * point ends the trip. Within the alert radius, the notification and announcement go out once
     * per point.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            if (arrayOfList != null) {
                if(isAdded()){
                    for (int i = 0; i < arrayOfList.size(); i++) {
                        // English symbols guarantee a dot as the decimal separator, which
                        // Float.valueOf needs; with a locale that uses a comma, the formatted text
                        // would not parse.
                        DecimalFormat df = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                        PickupPointItem item = arrayOfList.get(i);

                        if (item.getLatitude() == null || item.getLatitude().equals("") || item.getLongitude() == null
                                || item.getLongitude().equals("")) continue;
                        Location oloc = new Location("gps");
                        // Coordinates are cut to four decimals and then stored as floats, so
                        // "12.3456789" becomes "12.3457" before parsing. A non-numeric latitude or
                        // longitude throws out of this callback.
                        oloc.setLatitude(Float.valueOf(df.format(Double.parseDouble(item.getLatitude()))));
                        oloc.setLongitude(Float.valueOf(df.format(Double.parseDouble(item.getLongitude()))));

                        Log.e("Distance ", (location.distanceTo(oloc) / 1000) + " Km");
                        float distance = location.distanceTo(oloc);
                        // With averageSpeed fixed at 1, the minute estimate equals the whole
                        // number of kilometres: 2500 m gives 2.5 km, which is cast to 2, and
                        // minutesToHumanReadable(2) supplies the reach time.
                        double distanceKm = distance / 1000;
                        double averageSpeed = 1;
                        int estimatedDri = (int) (distanceKm / averageSpeed);

                        // The distance is computed and logged before this check, so reached
                        // points, and all points outside an ON trip, still produce log lines but
                        // no action.
                        if (item.getStatus().equalsIgnoreCase("R") || !tripStatus.equals("ON")) continue;

                        // Status is set to "R" locally before the server answers, so the next
                        // location update skips this point; PickupPointReached sets it again on
                        // success.
                        if (distance <= Config.COMPLETED_ALERT_TRIGEER_POINT_IN_METER) {
                            speakMsg = "";
                            Log.e(item.getName() + "", "Reached");
                            speakMsg = item.getName() + " Reached";
                            arrayOfList.get(i).setStatus("R");
                            Log.d("Reached", arrayOfList.get(i).getStatus().equalsIgnoreCase("R") + "");
                            new PickupPointReached(new LatLng(location.getLatitude(),
                                    location.getLongitude()),item).execute();
                            speakOut();
                            // Reaching the point at the last index triggers endTrip, which needs a
                            // last known location just as a manual end does.
                            if (i == arrayOfList.size() - 1) {
                                endTrip();
                            }

                        } else if (distance < Config.NEXT_POINT_ALERT_TRIGEER_POINT_IN_METER) {
                            // This branch is reached only when the completion check above failed,
                            // so a point that qualifies for both is treated as reached.
                            speakMsg = "";

                            String name = item.getName();
                            String reachTime = minutesToHumanReadable(estimatedDri);

                            speakMsg = name + " will reach " + reachTime;
                            Log.e("distance", "" + distance);
                            Log.e("estimatedDri", "" + reachTime);
                            Log.e("Speek text ", "" + speakMsg);
                            // alertSent limits the alert to one per point. PickupPointList resets
                            // it to false for every point it loads, so a reload re-arms the
                            // alerts.
                            if(!item.getAlertSent()){
                                item.alertSent(true);
                                new SendNotification(new LatLng(location.getLatitude(), location.getLongitude()), item,reachTime)
                                        .execute();
                                speakOut();
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Builds the spoken delay from a minute count. It walks barriers to the first entry the count
     * does not reach, divides by the entry before it, and names that unit from Config.timeUnits,
     * adding "s" when the quotient exceeds 1. For 45 it returns " in  45", a space, the first unit
     * and "s"; for 90 it stops at 1440 and gives 90/60 = 1 with the second unit and no "s"; for 0
     * it returns "shortly".
     */
    public static String minutesToHumanReadable(final int _minutes) {
        /* Best to have minutes as an int */
        String text = "";
        // Starts at index 1 because each pass divides by the entry before t; Integer.MAX_VALUE at
        // the end stops every count below it.
        for (int t = 1; t < barriers.length; t++) {
            /* Find the first barrier upon the next one doesn't fit */
            if (_minutes >= barriers[t]){
                continue;
            }

            text += _minutes /barriers[t - 1];
            text += " " + Config.timeUnits[t-1];

            /* Should we pluralize? */
            if (_minutes / barriers[t - 1] > 1)
            {
                text += "s";
            }

            // A quotient of 0 arises only for a count of 0, since any larger count reaches the
            // divisor it is divided by. In that case "shortly" is returned on its own, without the
            // " in  " prefix.
            if (_minutes / barriers[t - 1] == 0)
            {
                return "shortly";
            }

            break;
        }

        return " in  " + text;
    }
    /**
     * Parses both strings as yyyy-MM-dd and returns true when d2 is the same day as d1 or later.
     * It returns false when d2 is earlier, or when either string fails to parse (a null included,
     * which lands in the catch). onCreateView passes today as d1 and the searched date as d2.
     */
    public static boolean CompareDates(String d1,String d2)
    {
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"
                    , Locale.ENGLISH);

            Date date1 = sdf.parse(d1);

            Date date2 = sdf.parse(d2);

            // Echoes both parsed dates to standard output, not to Logcat.
            System.out.println(sdf.format(date1));
            System.out.println(sdf.format(date2));

            if(date1.compareTo(date2)==0)
            {
                return true;
            }

            else if(date2.after(date1))
            {
                return true;
            }

            else
            {
                return false;
            }

        } catch(Exception e){
            e.printStackTrace();

        }

        return false;
    }

    /**
     * Reports whether either the GPS or the network provider is on, counting a provider that
     * throws as off. When both are off, it shows a dialog whose positive button opens the system
     * location settings and returns false, so onClick drops the action and the user must tap again
     * after enabling location.
     */
    public static boolean isLocationEnabled(final Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        if (lm != null) {
            try {
                gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                Log.e("GPS Error", e.toString());
            }
            try {
                networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                Log.e("Provider Error", e.toString());
            }
        }
        if (!gpsEnabled && !networkEnabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle("Location disabled");
            dialog.setMessage(context.getResources().getString(R.string.gps_network_not_enabled));
            dialog.setPositiveButton(context.getResources().getString(R.string.setiings_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(intent);
                }
            });
            dialog.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            });
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * The header rows and the add-consumer and add-route ids act straight away. Any other id, such
     * as the add-point, update, notify, start and end buttons, first requires a location provider
     * to be on. It then either runs the action when any location permission is held, or requests
     * permission with the matching code so that onRequestPermissionsResult can finish it.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_route) {
            openBottomSheet();
        } else if (v.getId() == R.id.add_consumer) {
            addConsumer(v);
        }else if(v.getId()==R.id.driver_layout){
            changeDriverDialog();

        }else if(v.getId()==R.id.vehicle_layout){
            changeVehicleDialog();

        } else {
            if (isLocationEnabled(mContext)) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                    switch (v.getId()) {
                        case R.id.add_pick_point:
                            showConfirmAlert();
                            break;

                        case R.id.p_PointUpdate:
                            // The point's list position travels in the view's tag as text, and a
                            // missing or non-numeric tag makes parseInt throw. The position is
                            // stored in a field as well as used, matching the permission path
                            // below.
                            pos_update = Integer.parseInt(v.getTag().toString());
                            showConfirmUpdate(pos_update);
                            break;

                        case R.id.send_notification:
                            pos_notify = Integer.parseInt(v.getTag().toString());
                            sendNotification(pos_notify);
                            break;

                        case R.id.start_trip:
                            startTrip();
                            break;

                        case R.id.end_trip:
                            endTrip();
                            break;
                    }

                } else {
                    // Positions are stored before asking, so the permission callback can resume
                    // with the same point.
                    switch (v.getId()) {
                        case R.id.add_pick_point:
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                    LOC_PERMISSION_ADD);
                            break;

                        case R.id.p_PointUpdate:
                            pos_update = Integer.parseInt(v.getTag().toString());
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                    LOC_PERMISSION_UPDATE);
                            break;

                        case R.id.send_notification:
                            pos_notify = Integer.parseInt(v.getTag().toString());
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                    LOC_PERMISSION_NOTIFY);
                            break;

                        case R.id.start_trip:
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                    LOC_PERMISSION_START);
                            break;

                        case R.id.end_trip:
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                    LOC_PERMISSION_END);
                            break;
                    }
                }
            }
        }
    }

    /**
     * QUEUE_FLUSH drops anything still being spoken, so a newer announcement replaces an older one
     * instead of waiting behind it.
     */
    private void speakOut() {
        tts.speak(speakMsg, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * Reloads the whole trip; the response listener stops the refresh spinner and shows a
     * "Refreshed" toast.
     */
    @Override
    public void onRefresh() {
        new PickupPointList().execute();
    }

    /**
     * Receives the "pickup_point_reached" broadcast registered in onCreateView. The "position"
     * extra is compared case-insensitively with each point's id, and every matching point is
     * marked "R". It relies on arrayOfList and objAdapter having been set by a finished trip load.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("position");
            Log.d("receiver", "Got message: " + message);
            for (int i = 0; i < arrayOfList.size(); i++) {
                if (arrayOfList.get(i).getPid().equalsIgnoreCase(message)) {
                    arrayOfList.get(i).setStatus("R");
                }
            }
            objAdapter.notifyDataSetChanged();
        }
    };


    /**
     * Releases what onCreate and onCreateView acquired: the local broadcast registration, the
     * speech engine and the location client connection.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        tts.shutdown();
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Saves tripStatus to preferences and sets the header and buttons to match, ignoring case.
     * IDLE: start enabled, end dimmed and disabled, driver and vehicle rows tappable. ON: start
     * shows as started and dimmed, end enabled, rows locked. Any other value, such as "COMP" or
     * the empty string: both buttons hidden and rows locked.
     */
    private void tripCheck() {
        pref.setTripStatus(tripStatus);
        if (tripStatus.equalsIgnoreCase("IDLE")) {
            startButton.setVisibility(View.VISIBLE);
            endButton.setVisibility(View.VISIBLE);
            driverLayout.setClickable(true);
            vehicleLayout.setClickable(true);

            startButton.setText(R.string.start);
            startButton.setEnabled(true);
            startButton.setAlpha(1);
            endButton.setEnabled(false);
            endButton.setAlpha(0.5f);
        } else if (tripStatus.equalsIgnoreCase("ON")) {
            startButton.setVisibility(View.VISIBLE);
            endButton.setVisibility(View.VISIBLE);
            driverLayout.setClickable(false);
            vehicleLayout.setClickable(false);
            startButton.setText(R.string.started);
            startButton.setEnabled(false);
            startButton.setAlpha(0.5f);
            endButton.setEnabled(true);
            endButton.setAlpha(1);
        } else {

            driverLayout.setClickable(false);
            vehicleLayout.setClickable(false);
            startButton.setVisibility(View.GONE);
            endButton.setVisibility(View.GONE);
        }
    }


    /**
     * Returns whether Play services are usable. A resolvable problem shows the platform's fix-it
     * dialog on the MainActivity host; otherwise a toast says the device is not supported.
     * getMyLocation calls it but carries on whatever it returns.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(mContext);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(((MainActivity) mContext), result,
                        PLAY_SERVICES_REQUEST).show();
            }
            else
            {
                Toast.makeText(mContext, "This device is not supported.", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Explains why location is needed and offers Setting, which runs the given listener; Cancel
     * has no listener and just closes the dialog.
     */
    private void locationPermissionDialog(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(mContext).setMessage("Permission needed to access location. To change permission setting go to application setting.")
                .setPositiveButton("Setting", listener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * After a Yes, adds the device's current spot as a new pickup point. If getMyLocation has no
     * permission or no last known location, it returns null and no dialog is shown. The
     * coordinates are captured before the dialog, so a later Yes still uses the position from when
     * the button was tapped.
     */
    public void showConfirmAlert() {
        final LatLng cLatlng = getMyLocation(LOC_REQUEST_ADD);

        if (cLatlng != null) {
            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(mContext);
            alertDialogBuilder.setMessage("Are you sure want to add the current location as a Pickup point.");
            alertDialogBuilder
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            new AddDropPoint(cLatlng, null).execute();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // if this button is clicked, just close
                            // the dialog box and do nothing
                        }
                    });

// create alert dialog
            android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

// show it
            alertDialog.show();
        }

    }

    /**
     * Moves an existing point to the device's current spot. position indexes arrayOfList, and the
     * chosen point's id goes to AddDropPoint, which sends it so that the server updates the point
     * rather than adding one. With no location available, nothing happens.
     */
    public void showConfirmUpdate(final int position) {
        final LatLng cLatlng = getMyLocation(LOC_REQUEST_UPDATE);
        if (cLatlng != null) {
            Log.d("pos", position + "-" + arrayOfList.get(position).getName());
            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(mContext);
            alertDialogBuilder.setMessage("Are you sure want to update the Location.");
            alertDialogBuilder
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Log.e("dropPoint",""+arrayOfList.get(position).getPid());
                            new AddDropPoint(cLatlng, arrayOfList.get(position).getPid()).execute();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // if this button is clicked, just close
                            // the dialog box and do nothing
                        }
                    });

// create alert dialog
            android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

// show it
            alertDialog.show();
        }

    }

    /**
     * Sends the start request with the current location and option "s"; with no location, nothing
     * is sent and no message is shown.
     */
    private void startTrip() {

        LatLng cLatlng = getMyLocation(LOC_REQUEST_START);
        if (cLatlng != null) {
            new ManageTrip(cLatlng, "s").execute();
        }
    }

    /**
     * Manual alert for one point, sent with an empty reach-time text; the automatic alert in
     * onLocationChanged passes the computed time instead.
     */
    private void sendNotification(int position) {
        LatLng cLatlng = getMyLocation(LOC_REQUEST_NOTIFY);
        if (cLatlng != null) {
            new SendNotification(cLatlng, arrayOfList.get(position), "").execute();
        }
    }

    /**
     * Sends the end request with option "e". Called from the end button, and automatically when
     * the last point is reached.
     */
    private void endTrip() {
        LatLng cLatlng = getMyLocation(LOC_REQUEST_END);
        if (cLatlng != null) {
            new ManageTrip(cLatlng, "e").execute();
        }
    }

    /**
     * Opens a centred sheet for adding a consumer to the point at the tag's position. Save
     * requires a non-blank name and a phone of at least ten characters after trimming; only then
     * is the sheet closed and the request sent.
     */
    public void addConsumer(View view) {
        int pos = Integer.parseInt(view.getTag().toString());
        Log.d("pos", pos + "-" + arrayOfList.get(pos).getName());
        final View bottomSheetView = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_add_consumer, null);
        TextView routeNameText= (TextView) bottomSheetView.findViewById(R.id.route_name);
        AppCompatButton cancelButton = (AppCompatButton) bottomSheetView.findViewById(R.id.cancel_button);
        AppCompatButton saveButton = (AppCompatButton) bottomSheetView.findViewById(R.id.save_button);
        final TextInputEditText nameText = (TextInputEditText) bottomSheetView.findViewById(R.id.userName);
        final TextInputEditText phoneText = (TextInputEditText) bottomSheetView.findViewById(R.id.phone);
        final TextInputLayout nameLayout = (TextInputLayout) bottomSheetView.findViewById(R.id.userNameLayout);
        final TextInputLayout phoneLayout = (TextInputLayout) bottomSheetView.findViewById(R.id.phoneLayout);

        routeNameText.setText(title);
        final Dialog mBottomSheetDialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(bottomSheetView);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.CENTER);
        mBottomSheetDialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors are checked one at a time: a blank name sets only the name error, and a
                // short phone clears the name error and sets the phone error, so one message is
                // visible per tap.
                if (nameText.getText().toString().trim().equals("")) {
                    nameLayout.setError("Please enter name");
                } else {
                    if (phoneText.getText().toString().trim().length() < 10) {
                        nameLayout.setError(null);
                        phoneLayout.setError("Please enater valid mobile number");
                    } else {
                        phoneLayout.setError(null);
                        mBottomSheetDialog.dismiss();
                        // tripId is passed here as the rid argument.
                        addConsumer(tripId, arrayOfList.get(pos).getPid(), nameText.getText().toString(),
                                phoneText.getText().toString());
                    }

                }
            }
        });
    }

    /**
     * Posts the new consumer for one point, with every value passed through getEncValue and cid
     * fixed to "0". The vehicleInfo object in the response decides the outcome: status "1" shows a
     * success toast and reloads the trip so the consumer appears, and any other status shows the
     * server's msg. An empty body shows a toast, and a body that is not the expected JSON is only
     * printed.
     */
    private void addConsumer(final String rid, final String pid, final String name,final String mobile) {
        pDialog.show();
        StringRequest lReq = new StringRequest(Request.Method.POST, Config.ASSIGN_ROUTE_FOR_CONSUMER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (pDialog.isShowing())
                    pDialog.dismiss();
                Log.e("response",""+response);

                if (response == null || response.length() == 0) {
                    Toast.makeText(mContext, "No data found from web!!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    jsonObject=jsonObject.getJSONObject("vehicleInfo");

                    // The toast depends on a non-empty msg, but the reload below depends only on
                    // status, so a success without msg still refreshes, silently.
                    if (jsonObject.getString("msg") != null && !jsonObject.getString("msg").equals("")) {
                        if(jsonObject.getString("status").equals("1")){
                            Toast.makeText(mContext, "Consumer assigned successfully.", Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(mContext, jsonObject.getString("msg") , Toast.LENGTH_SHORT).show();
                        }
                    }
                    if(jsonObject.getString("status").equals("1")){
                        new PickupPointList().execute();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                Log.e("AddConsumer",""+error.getMessage());
                MyApplication.getInstance().showErrorMessage(error);
                if (pDialog.isShowing())
                    pDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                try {
                    params.put("cid", getEncValue("0"));
                    params.put("cn", getEncValue(name));
                    params.put("mobile", getEncValue(mobile));
                    params.put("rid", getEncValue(rid));
                    params.put("pid", getEncValue(pid));
                    params.put("SID", getEncValue(pref.getSID()));

                    Log.e("cid", "0");
                    Log.e("cn", "" + name);
                    Log.e("mobile", "" + mobile);
                    Log.e("rid", "" + rid);
                    Log.e("pid", "" + pid);
                } catch (Exception e) {
                    Log.e("Change vehicle", "on Post" + e.toString());
                }
                Log.e("AddConsumer", "param error: " + params.keySet().toString());
                return params;
            }
        };
        // A 60-second socket timeout with Volley's default retry count and backoff; caching is
        // off, so every call reaches the server. The other requests in this class use the same
        // settings.
        int socketTimeout = 60000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        lReq.setRetryPolicy(policy);
        lReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(lReq);
    }

    /**
     * Shows the add-route sheet at the bottom of the screen; both buttons only close it, and
     * nothing is saved.
     */
    public void openBottomSheet() {
        final View bottomSheetView = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_add_route, null);
        AppCompatButton cancelButton = (AppCompatButton) bottomSheetView.findViewById(R.id.cancel_button);
        AppCompatButton saveButton = (AppCompatButton) bottomSheetView.findViewById(R.id.save_button);
        final Dialog mBottomSheetDialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(bottomSheetView);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
                mBottomSheetDialog.dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * Opens RouteActivity for this trip, passing its title and both ids as extras.
     */
    private void viewinMap() {
        startActivity(new Intent(mContext, RouteActivity.class).putExtra("trip", title).putExtra("trip_id", tripId)
                .putExtra("ts_id", tripStatusId));
    }

    /**
     * Hides the soft keyboard after a dropdown pick; a missing input service is tolerated.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //from node
    public void updateFromNode(JSONObject data) {
        // Applies a pushed trip update. The message must carry a trip_status_id equal to this
        // screen's, and the fragment must be attached. Then fn "updateTripStarted" sets ON and
        // "updateTripCompleted" sets COMP; any other fn leaves the state unchanged but still
        // reapplies it through tripCheck. A missing fn throws and is only printed.
        try {
            if (!data.has("trip_status_id") || data.isNull("trip_status_id")) return;
            if (tripStatusId != null) {
                if (data.getString("trip_status_id").equals(tripStatusId)) {
                    if(isAdded()){
                        if (data.getString("fn").equals("updateTripStarted"))
                            tripStatus = "ON";
                        else if(data.getString("fn").equals("updateTripCompleted"))
                            tripStatus = "COMP";
                        tripCheck();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the last known fused location as a LatLng, or null when neither location permission
     * is held or no location is cached. Alongside, it asks the settings API whether a
     * high-accuracy request could be met, and if the user must change settings, the resolution
     * dialog starts on the host with the caller's request code. That check runs in the background
     * and does not affect the value returned now.
     */
    private LatLng getMyLocation(final int requestCode) {
        checkPlayServices();
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new
                LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest)
                .setAlwaysShow(true);

        // The settings check is created before the permission test, so without permission it is
        // issued but no callback is attached.
        PendingResult<LocationSettingsResult>
                result = LocationServices.SettingsApi
                .checkLocationSettings(mGoogleApiClient, builder.build());
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(@NonNull LocationSettingsResult result) {

                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;

                    // Opens the system dialog for switching the needed settings on; its result is
                    // reported under requestCode to the host activity.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(((MainActivity) mContext), requestCode);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;

                    // Success, and settings that cannot be changed from a dialog, need no action
                    // here.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            }
        });
        // This is the cached location, not a fresh fix. It can be null right after location is
        // switched on, in which case the caller does nothing and the user taps again.
        Location cLoc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (cLoc != null) {
            return new LatLng(cLoc.getLatitude(), cLoc.getLongitude());
        } else {
            return null;
        }
    }


    /**
     * isToday is computed in onCreateView from searchedDate, the yyyy-MM-dd date passed in the
     * arguments.
     */
    private boolean isToday = false;
    private String searchedDate = "";

    /**
     * Opens the change-driver sheet and starts loading the driver list into its dropdown. Save
     * requires a non-empty name and a mobile number that passes Validation.isValidMobile, captures
     * both values and runs ChangeDriver; the sheet stays open until the server answers.
     */
    private void changeDriverDialog() {
        final View bottomSheetView = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_change_driver, null);
        AppCompatButton cancelButton = (AppCompatButton) bottomSheetView.findViewById(R.id.cancel_button);
        AppCompatButton saveButton = (AppCompatButton) bottomSheetView.findViewById(R.id.save_button);
        driverLoader = bottomSheetView.findViewById(R.id.loadingView);

        final TextInputLayout nameLayout = (TextInputLayout) bottomSheetView.findViewById(R.id.driver_nameLayout);
        driverSpinner = (CustomAutoCompleteTextView) bottomSheetView.findViewById(R.id.d_name_text);
        final TextInputLayout mobileLayout = (TextInputLayout) bottomSheetView.findViewById(R.id.mobileLayout);
        driver_mobile_text = (EditText) bottomSheetView.findViewById(R.id.mobile_text);

        driverDialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        driverDialog.setContentView(bottomSheetView);
        driverDialog.setCancelable(true);
        driverDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        driverDialog.show();

        // Reset so that a previous pick does not carry into this sheet; until a dropdown item is
        // picked, the request sends "0" as did.
        selectedDid = "0";
        getDriverList();
        // Touches outside the sheet do not close it, while the back key still can, because the
        // dialog remains cancelable.
        driverDialog.setCanceledOnTouchOutside(false);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                driverDialog.dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both errors are cleared before validation, so a corrected field stops showing
                // its old message.
                disableError(nameLayout);
                disableError(mobileLayout);
                if (driverSpinner.getText().toString().equals("")) {
                    nameLayout.setErrorEnabled(true);
                    nameLayout.setError("Enter valid name");
                } else if (!Validation.isValidMobile(driver_mobile_text.getText().toString())) {
                    mobileLayout.setErrorEnabled(true);
                    mobileLayout.setError("Enter valid mobile number");
                } else {
                    try {
                        d_name = driverSpinner.getText().toString();
                        d_mobile = driver_mobile_text.getText().toString();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Some fields missing!", Toast.LENGTH_SHORT).show();
                    }
                    new ChangeDriver().execute();
                }
            }
        });
    }

    /**
     * Fetches the drivers available to this user and binds their names to the driver dropdown,
     * showing the loader while the request runs and hiding it on both response and error. When
     * status is not "1", the lists stay empty and the dropdown gets an empty adapter; when the
     * body is not valid JSON, no adapter is set.
     */
    private void getDriverList() {
        driverLoader.setVisibility(View.VISIBLE);
        StringRequest postRequest = new StringRequest(Request.Method.POST, Config.GET_SUB_DRIVER_LIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Log.d("DList response", "" + response);

                        // Fresh lists for each response, so reopening the sheet never shows
                        // drivers from an earlier load.
                        driverList = new ArrayList<>();
                        dList = new ArrayList<>();
                        try {
                            JSONObject jObj = new JSONObject(response);
                            jObj=jObj.getJSONObject("driverInfo");

                            if (jObj.getString(getString(R.string.status)) != null && jObj.getString("status").equalsIgnoreCase("1")) {
                                JSONArray jsonArray = jObj.getJSONArray("driver");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject o = jsonArray.getJSONObject(i);
                                    DriverItem obj = new DriverItem();
                                    obj.setId(o.optString("driver_id"));
                                    obj.setName(o.optString("dn"));
                                    driverList.add(obj);
                                    dList.add(o.optString("dn"));
                                    Log.e("Driver name", "-" + o.optString("dn"));
                                }
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, dList);
                            driverSpinner.setAdapter(adapter);
                            driverSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                                    hideKeyboard(driverSpinner);

                                    Log.e("dSpinner", "-" + driverSpinner.getAdapter().getCount());
                                    Log.e("dlist", "-" + dList.size());
                                    Log.e("Driver", "-" + driverList.size());

                                    // The tapped text is matched against dList instead of using
                                    // pos, because the dropdown filters as the user types and pos
                                    // counts only the filtered rows. With duplicate names the loop
                                    // keeps going, so the last match wins: for names [A, B, A], a
                                    // tap on A selects index 2.
                                    String item=(String) adapterView.getItemAtPosition(pos);
                                    int selected_pos=-1;

                                    for (int i = 0; i < dList.size(); i++) {
                                        if (item.equals(dList.get(i))) selected_pos = i;
                                    }

                                    Log.e("Selected pos", "-" + selected_pos + "," + item);

                                    // A match sets selectedDid and loads that driver's details to
                                    // prefill the mobile field.
                                    if(selected_pos>=0){
                                        selectedDid = driverList.get(selected_pos).getId();
                                        Log.e("Selected driver is", driverList.get(selected_pos).getName());
                                        getDriverDetails();
                                    }




                                }
                            });

                        } catch (JSONException e) {
                            Log.e("Error", "" + e.getMessage());
                        }

                        driverLoader.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        // error
                        Log.e("Vehicle error", "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);
                        // On error the lists are reset to empty, so a tap on an item still shown
                        // from an earlier adapter finds no match and selects nothing.
                        driverList = new ArrayList<>();
                        dList = new ArrayList<>();

                        driverLoader.setVisibility(View.GONE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                try {

                    params.put("SID", getEncValue(pref.getSID()));
                    params.put("uid", getEncValue(pref.getUserId()));
                    params.put("urole", getEncValue(pref.getUserRole()));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.e("Dlist", "Posting params: " + params.keySet().toString());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        postRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Loads the selected driver's details and fills the mobile field from the first driver entry.
     * A mobile that is JSON null, or the text "null", becomes empty. When a number is filled in,
     * the field is made non-focusable so it cannot be edited.
     */
    private void getDriverDetails() {
        driverLoader.setVisibility(View.VISIBLE);
        StringRequest postRequest = new StringRequest(Request.Method.POST, Config.GET_SUB_DRIVER_DETAILS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Log.d("Ddetails response", "" + response);
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            jsonObj=jsonObj.getJSONObject("driverInfo");

                            if (jsonObj.getString(getString(R.string.status)) != null && jsonObj.getString("status").equalsIgnoreCase("1")) {
                                JSONArray jsonArray = jsonObj.getJSONArray("driver");
                                JSONObject o = jsonArray.getJSONObject(0);
                                driver_mobile_text.setText(!o.isNull("mobile") && !o.getString("mobile").equals("null")
                                        ? o.getString("mobile") : "");
                                if (!driver_mobile_text.getText().toString().equals("")) {
                                    driver_mobile_text.setFocusable(false);
                                }
                            }

                        } catch (JSONException e) {
                            Log.e("Error", "" + e.getMessage());
                        }

                        driverLoader.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        // error
                        Log.e("Vdetail error", "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);

                        driverLoader.setVisibility(View.GONE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put("SID", getEncValue(pref.getSID()));
                    params.put("uid", getEncValue(pref.getUserId()));
                    params.put("did", getEncValue(selectedDid));
                    params.put("urole", getEncValue(pref.getUserRole()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.e("Ddetail", "Posting params: " + params.keySet().toString());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        postRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Sends the driver change. doInBackground only builds and queues the Volley request; Volley
     * runs it on its own threads and delivers the listeners on the main thread. On status "1", the
     * static driverId and driverName and the header text take the new values.
     */
    private class ChangeDriver extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            StringRequest postRequest = new StringRequest(Request.Method.POST, Config.CHANGE_DRIVER,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // response
                            Log.d("Change driver response", response);
                            try {
                                JSONObject jObj = new JSONObject(response);
                                jObj=jObj.getJSONObject("driverInfo");

                                String status = jObj.getString("status");
                                String msg = jObj.getString("msg");

                                // The server's msg is shown for success and refusal alike.
                                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();

                                if (status.equalsIgnoreCase("1")) {
                                    driverId = selectedDid;
                                    driverName = d_name;
                                    driverText.setText(d_name);
                                }
                                // The sheet closes whenever the response parses, refusals
                                // included, so the user reopens it to retry.
                                driverDialog.dismiss();
                            } catch (JSONException e) {
                                Toast.makeText(mContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }

                            if (pDialog.isShowing())
                                pDialog.dismiss();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(com.android.volley.VolleyError error) {
                            // error
                            Log.e("Change driver", "Error: " + error.getMessage());
                            MyApplication.getInstance().showErrorMessage(error);
                            if (pDialog.isShowing())
                                pDialog.dismiss();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    try {

                        params.put("dn", getEncValue(d_name));
                        params.put("mobile", getEncValue(d_mobile));
                        params.put("did", getEncValue(selectedDid));
                        params.put("tid", getEncValue(tripId));
                        params.put("SID", getEncValue(pref.getSID()));
                        params.put("tsid", getEncValue(tripStatusId));

                        Log.e("dn", d_name);
                        Log.e("mobile", d_mobile);
                        Log.e("tid", tripId);
                        Log.e("did", selectedDid+"");
                        Log.e("tsid", tripStatusId+"");

                    } catch (Exception e) {
                        Log.e("Vehicle", "Param error" + e.toString());
                    }

                    Log.e("Change driver", "Posting params: " + params.keySet().toString());
                    return params;
                }

                // Declares form encoding for the posted parameters.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            postRequest.setShouldCache(false);
            MyApplication.getInstance().addToRequestQueue(postRequest);
            // Returning null does no harm, because onPostExecute is not overridden and the outcome
            // arrives through the Volley listeners.
            return null;
        }
    }

    /**
     * Opens the change-vehicle sheet, with a registration dropdown and optional name, device and
     * SIM fields. Only the registration is validated, through Validation.isValidRegNO; the other
     * fields are captured as typed, and ChangeVehicle leaves out the empty ones.
     */
    private void changeVehicleDialog() {
        final View bottomSheetView = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_change_vehicle, null);
        AppCompatButton cancelButton = (AppCompatButton) bottomSheetView.findViewById(R.id.cancel_button);
        AppCompatButton saveButton = (AppCompatButton) bottomSheetView.findViewById(R.id.save_button);
        vehicleLoader = bottomSheetView.findViewById(R.id.loadingView);

        final TextInputLayout v_nameLayout = (TextInputLayout) bottomSheetView.findViewById(R.id.v_nameLayout);
        v_name_text = (EditText) bottomSheetView.findViewById(R.id.v_name_text);
        final TextInputLayout regnoLayout = (TextInputLayout) bottomSheetView.findViewById(R.id.regnoLayout);
        vehicleSpinner = (CustomAutoCompleteTextView) bottomSheetView.findViewById(R.id.regno_text);
        final TextInputLayout deviceLayout = (TextInputLayout) bottomSheetView.findViewById(R.id.deviceLayout);
        device_imei_text = (EditText) bottomSheetView.findViewById(R.id.device_imei_text);
        final TextInputLayout simLayout= (TextInputLayout) bottomSheetView.findViewById(R.id.simLayout);
        sim_text = (EditText) bottomSheetView.findViewById(R.id.sim_text);

        vehicleDialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        vehicleDialog.setContentView(bottomSheetView);
        vehicleDialog.setCancelable(true);
        vehicleDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vehicleDialog.show();

        // As with the driver sheet, "0" stands until a registration is picked from the dropdown.
        selectedVid = "0";

        // An empty search term leaves term out of the request.
        getVehiclenoList("");

        vehicleDialog.setCanceledOnTouchOutside(false);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vehicleDialog.dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableError(v_nameLayout);
                disableError(regnoLayout);
                disableError(deviceLayout);
                disableError(simLayout);

                if (!Validation.isValidRegNO(vehicleSpinner.getText().toString())) {
                    regnoLayout.setErrorEnabled(true);
                    regnoLayout.setError("Enter valid Reg no");
                } else {
                    try {
                        v_name = v_name_text.getText().toString();
                        v_reg_no = vehicleSpinner.getText().toString();
                        v_imei = device_imei_text.getText().toString();
                        v_sim_no = sim_text.getText().toString();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Some fields missing!", Toast.LENGTH_SHORT).show();
                    }
                    new ChangeVehicle().execute();
                }
            }
        });
    }

    /**
     * Clears the message and turns the layout's error display off; validation turns it back on
     * before setting a new error.
     */
    private void disableError(TextInputLayout layout){
        layout.setError(null);
        layout.setErrorEnabled(false);
    }

    /**
     * Loading indicators inside the current sheets, assigned each time a sheet opens; the list and
     * detail requests show and hide them.
     */
    View vehicleLoader,driverLoader;

    /**
     * Same flow as getDriverList, for vehicles: vehicleList and vList are rebuilt from the
     * vehicleInfo response and bound to the registration dropdown, and a pick looks up the
     * registration text to find the vehicle id and load its details. reg is sent as term when it
     * is not empty.
     */
    private void getVehiclenoList(final String reg) {
        vehicleLoader.setVisibility(View.VISIBLE);
        StringRequest postRequest = new StringRequest(Request.Method.POST, Config.GET_SUB_VEHICLE_LIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Log.d("Vehicle response", "" + response);

                        vehicleList = new ArrayList<>();
                        vList = new ArrayList<>();
                        try {
                            JSONObject jsonObj = new JSONObject(response);

                            jsonObj=jsonObj.getJSONObject("vehicleInfo");

                            if (jsonObj.getString(getString(R.string.status)) != null && jsonObj.getString("status").equalsIgnoreCase("1")) {
                                JSONArray jsonArray = jsonObj.getJSONArray("vehicle");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject o = jsonArray.getJSONObject(i);
                                    Item obj = new Item();
                                    obj.setVehicleId(o.optString("vehicle_id"));
                                    obj.setVregNo(o.optString("reg"));
                                    vehicleList.add(obj);
                                    vList.add(o.optString("reg"));
                                    Log.e("V no", "-" + o.optString("reg"));
                                }
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, vList);

                            vehicleSpinner.setAdapter(adapter);
                            Log.e("Vlist", "-" + vList.size());
                            Log.e("vehicle", "-" + vehicleList.size());

                            vehicleSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

                                    hideKeyboard(vehicleSpinner);

                                    Log.e("vSpinner", "-" +vehicleSpinner.getAdapter().getCount());
                                    Log.e("Vlist", "-" + vList.size());
                                    Log.e("vehicle", "-" + vehicleList.size());

                                    // Looks up the text rather than using pos, because of dropdown
                                    // filtering; with duplicate registrations, the last match
                                    // wins.
                                    String item=(String) adapterView.getItemAtPosition(pos);
                                    int selected_pos=-1;

                                    for (int i = 0; i < vList.size(); i++) {
                                        if (item.equals(vList.get(i))) selected_pos = i;
                                    }

                                    Log.e("Selected pos", "-" + selected_pos + "," + item);

                                    if(selected_pos>=0){
                                        selectedVid = vehicleList.get(selected_pos).getVehicleId();
                                        Log.e("Selected vehicle is", vehicleList.get(selected_pos).getVregNo());
                                        getVehicleDetails();
                                    }


                                }
                            });

                        } catch (JSONException e) {
                            Log.e("Error", "" + e.getMessage());
                        }

                        vehicleLoader.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        // error
                        Log.e("Vehicle error", "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);
                        vehicleList = new ArrayList<>();
                        vList = new ArrayList<>();
                        vehicleLoader.setVisibility(View.GONE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                try {

                    params.put("SID", getEncValue(pref.getSID()));
                    params.put("uid", getEncValue(pref.getUserId()));
                    params.put("urole", getEncValue(pref.getUserRole()));
                    if (!reg.equals(""))
                        params.put("term", getEncValue(reg));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.e("Vlist", "Posting params: " + params.keySet().toString());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        postRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Fills the name, device and SIM fields from the first vehicle entry of the response. JSON
     * null, or the text "null", becomes empty, and each field that receives a value is made
     * non-focusable, leaving only the empty fields for the user to fill.
     */
    private void getVehicleDetails() {
        vehicleLoader.setVisibility(View.VISIBLE);
        StringRequest postRequest = new StringRequest(Request.Method.POST, Config.GET_SUB_VEHICLE_DETAILS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Log.d("Vdetails response", "" + response);

                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            jsonObj=jsonObj.getJSONObject("vehicleInfo");

                            if (jsonObj.getString(getString(R.string.status)) != null && jsonObj.getString("status").equalsIgnoreCase("1")) {
                                JSONArray jsonArray = jsonObj.getJSONArray("vehicle");
                                JSONObject o = jsonArray.getJSONObject(0);

                                v_name_text.setText(!o.isNull("vn") && !o.getString("vn").equals("null") ? o.getString("vn") : "");
                                device_imei_text.setText(!o.isNull("did") && !o.getString("did").equals("null")
                                        ? o.getString("did") : "");
                                sim_text.setText(!o.isNull("sim") && !o.getString("sim").equals("null")
                                        ? o.getString("sim") : "");

                                if (!v_name_text.getText().toString().equals("")) {
                                    v_name_text.setFocusable(false);
                                }

                                if (!device_imei_text.getText().toString().equals("")) {
                                    device_imei_text.setFocusable(false);
                                }
                                if (!sim_text.getText().toString().equals("")) {
                                    sim_text.setFocusable(false);
                                }
                            }


                        } catch (JSONException e) {
                            Log.e("Error", "" + e.getMessage());
                        }

                        vehicleLoader.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        // error
                        Log.e("Vdetail error", "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);

                        vehicleLoader.setVisibility(View.GONE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                try {


                    params.put("SID", getEncValue(pref.getSID()));
                    params.put("uid", getEncValue(pref.getUserId()));
                    params.put("vid", getEncValue(selectedVid));
                    params.put("urole", getEncValue(pref.getUserRole()));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.e("Vdetail", "Posting params: " + params.keySet().toString());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        postRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Sends the vehicle change, queued on Volley like ChangeDriver. On status "1", the static
     * vehicleId and vehicleName and the header take the picked id and the typed registration; the
     * sheet closes whenever the response parses.
     */
    private class ChangeVehicle extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            StringRequest postRequest = new StringRequest(Request.Method.POST, Config.CHANGE_VEHICLE,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // response
                            Log.d("Change vehicle response", response);
                            try {
                                JSONObject jObj = new JSONObject(response);
                                jObj=jObj.getJSONObject("vehicleInfo");
                                String status = jObj.getString("status");
                                String msg = jObj.getString("msg");

                                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();

                                if (status.equalsIgnoreCase("1")) {
                                    vehicleId = selectedVid;
                                    vehicleName = v_reg_no;
                                    vehichleText.setText(v_reg_no);
                                }
                                vehicleDialog.dismiss();
                            } catch (JSONException e) {
                                Toast.makeText(mContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }

                            if (pDialog.isShowing())
                                pDialog.dismiss();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(com.android.volley.VolleyError error) {
                            // error
                            Log.e("Change vehicle", "Error: " + error.getMessage());
                            MyApplication.getInstance().showErrorMessage(error);
                            if (pDialog.isShowing())
                                pDialog.dismiss();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    try {
                        // Optional values are sent only when non-empty, so a blank field is
                        // omitted rather than sent as an empty encoded value.
                        if (!v_name.equals(""))
                            params.put("vn", getEncValue(v_name));
                        if (!v_reg_no.equals(""))
                            params.put("rno", getEncValue(v_reg_no));
                        if (!v_imei.equals(""))
                            params.put("di", getEncValue(v_imei));
                        if (!v_sim_no.equals(""))
                            params.put("si", getEncValue(v_sim_no));
                        // tid is filled from tripStatusId in this request, and vid from the
                        // dropdown pick or "0".
                        params.put("tid", getEncValue(tripStatusId));
                        params.put("vid", getEncValue(selectedVid));

                        params.put("SID", getEncValue(pref.getSID()));

                        Log.e("vn", v_name);
                        Log.e("rno", v_reg_no);
                        Log.e("di", v_imei);
                        Log.e("si", v_sim_no);
                        Log.e("tid", tripStatusId);
                        Log.e("vid", selectedVid);

                    } catch (Exception e) {
                        Log.e("Vehicle", "Param error" + e.toString());
                    }

                    Log.e("Change vehicle", "Posting params: " + params.keySet().toString());
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            postRequest.setShouldCache(false);
            MyApplication.getInstance().addToRequestQueue(postRequest);
            return null;
        }
    }

    /**
     * Starts (status "s") or ends (status "e") the trip at the given location. On status 1 the
     * local state becomes ON or COMP, an end clears every point's status, and tripCheck plus a new
     * adapter refresh the screen; otherwise the server's msg is shown. The spinner is dismissed on
     * every path of the response and error listeners.
     */
    private class ManageTrip extends AsyncTask<String, Void, String> {
        LatLng sp;
        String status;

        ManageTrip(LatLng sp, String status) {
            this.sp = sp;
            this.status = status;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                StringRequest lReq = new StringRequest(Request.Method.POST, Config.MANAGE_TRIP, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response",""+response);
                        if (response == null || response.length() == 0) {
                            Toast.makeText(mContext, "No data found from web!!!", Toast.LENGTH_SHORT).show();
                            if (pDialog != null) if (pDialog.isShowing()) pDialog.dismiss();
                            return;
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            jsonObject=jsonObject.getJSONObject("tripInfo");

                            // org.json's getInt also accepts a numeric string such as "1", while a
                            // non-numeric status throws and is only printed.
                            if (jsonObject.getInt("status") == 1) {
                                if (status.equals("s")) {
                                    tripStatus = "ON";
                                    Toast.makeText(mContext, "Trip started!", Toast.LENGTH_LONG).show();
                                } else if (status.equals("e")) {
                                    tripStatus = "COMP";
                                    // After an end, the points lose their "R" marks, so a later
                                    // start would alert and report them again.
                                    for (PickupPointItem item : arrayOfList) {
                                        item.setStatus("");
                                    }
                                    Toast.makeText(mContext, "Trip closed!", Toast.LENGTH_LONG).show();
                                }
                                tripCheck();
                                // A new adapter is built because the trip status and isToday are
                                // passed in at construction.
                                objAdapter = new ExpandablePickupPointAdapter(mContext, isToday, tripStatus, arrayOfList,AddPickuppointFragment.this);
                                listView.setAdapter(objAdapter);
                            } else {
                                Toast.makeText(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (pDialog != null) if (pDialog.isShowing()) pDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        Log.e("Error", "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);
                        if (pDialog != null) if (pDialog.isShowing()) pDialog.dismiss();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        try {
                            params.put("tid", getEncValue(tripId));
                            params.put("opt", getEncValue(status));
                            params.put("tsid", getEncValue(tripStatusId));
                            params.put("vid", getEncValue(vehicleId));
                            params.put("did", getEncValue(driverId));
                            params.put("imei", getEncValue(imei));
                            params.put("lat", getEncValue("" + sp.latitude));
                            params.put("long", getEncValue("" + sp.longitude));
                            // Sends the full date and time in 24-hour form here; the point and
                            // alert requests send only hh:mm a.
                            params.put("time", getEncValue(DateTimeUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss")));
                            params.put("dn", getEncValue(driverName));
                            params.put("uid", getEncValue(pref.getUserId()));
                            params.put("SID", getEncValue(pref.getSID()));
                            params.put("urole", getEncValue(pref.getUserRole()));
                            params.put("uname", getEncValue(pref.getUserName()));
                            // rno is sent only when the argument registration is not empty.
                            if(!vehicleNo.equals("")){
                                Log.d("rno",vehicleNo);
                                params.put("rno",getEncValue(vehicleNo));
                            }

                            Log.d("dn", ""+driverName);
                            Log.d("tid", ""+tripId);
                            Log.d("tsid", ""+tripStatusId);
                            Log.d("imei", ""+imei);
                            Log.d("opt", ""+status);
                            Log.d("vid", ""+vehicleId);
                            Log.d("did", ""+driverId);
                            Log.d("uid", ""+pref.getUserId());

                            Log.d("lat", ""+sp.latitude);
                            Log.d("long", ""+sp.longitude);
                            Log.d("time", ""+DateTimeUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
                            Log.d("urole", ""+pref.getUserRole());
                            Log.d("uname", ""+pref.getUserName());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.e("Posting params:", " " + params.keySet().toString());
                        return params;
                    }
                };
                int socketTimeout = 60000;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                lReq.setRetryPolicy(policy);
                lReq.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(lReq);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Reports that a point was reached, sending the device position, a 12-hour time and the point
     * id. On status 1 the point is marked "R" again and the list redrawn. It does not show the
     * blocking spinner.
     */
    private class PickupPointReached extends AsyncTask<String, Void, String> {
        LatLng dp;
        String dropPointId;
        PickupPointItem dropPoint;

        PickupPointReached(LatLng dp, PickupPointItem dropPoint) {
            this.dp = dp;
            this.dropPoint = dropPoint;
            dropPointId = dropPoint.getPid();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                StringRequest lReq = new StringRequest(Request.Method.POST, Config.SEND_ALERT_PICKUPPOINT_REACHED, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", "" + response);
                        if (response == null || response.length() == 0) {
                            Toast.makeText(mContext, "No data found from web!!!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            jsonObject=jsonObject.getJSONObject("tripInfo");

                            if (jsonObject.getInt("status") == 1){
                                dropPoint.setStatus("R");
                                objAdapter.notifyDataSetChanged();
                                Toast.makeText(mContext, "Notification has been sent.", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final com.android.volley.VolleyError error) {
                        Log.e("Error", "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        try {
                            params.put("tid", getEncValue(tripId));
                            params.put("tsid", getEncValue(tripStatusId));
                            params.put("SID", getEncValue(pref.getSID()));
                            params.put("lat", getEncValue("" + dp.latitude));
                            params.put("long", getEncValue("" + dp.longitude));
                            // Time of day only, on a 12-hour clock with an AM/PM marker.
                            params.put("time", getEncValue(DateTimeUtils.getCurrentTime("hh:mm a")));
                            if (dropPointId != null)
                                params.put("ppid", getEncValue(dropPointId));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.e("Posting params:", " " + params.keySet().toString());
                        return params;
                    }
                };
                int socketTimeout = 60000;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                lReq.setRetryPolicy(policy);
                lReq.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(lReq);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Sends an arrival alert for a point; both the automatic alert and the notify button use it.
     * It shows no spinner. On status 1 the list is only redrawn, and a response that does not
     * parse shows "Server Error!!!".
     */
    private class SendNotification extends AsyncTask<String, Void, String> {
        LatLng dp;
        String dropPointId;
        PickupPointItem dropPoint;
        String message = "";

        SendNotification(LatLng dp, PickupPointItem dropPoint, String msg) {
            this.dp = dp;
            this.dropPoint = dropPoint;
            dropPointId = dropPoint.getPid();
            message = msg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                StringRequest lReq = new StringRequest(Request.Method.POST, Config.SEND_ALERT_NOTIFICATION, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", "" + response);
                        if (response == null || response.length() == 0) {
                            Toast.makeText(mContext, "No data found from web!!!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            jsonObject=jsonObject.getJSONObject("tripInfo");

                            if (jsonObject.getInt("status") == 1) {
                                objAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Server Error!!!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final com.android.volley.VolleyError error) {
                        Log.e("Error", "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        try {
                            params.put("SID", getEncValue(pref.getSID()));
                            params.put("lat", getEncValue("" + dp.latitude));
                            params.put("long", getEncValue("" + dp.longitude));
                            params.put("time", getEncValue(DateTimeUtils.getCurrentTime("hh:mm a")));
                            params.put("tid", getEncValue(tripId));
                            params.put("tsid", getEncValue(tripStatusId));


                            if (dropPointId != null)
                                params.put("ppid", getEncValue(dropPointId));


                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.e("Posting params:", " " + params.keySet().toString());
                        return params;
                    }
                };
                int socketTimeout = 60000;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                lReq.setRetryPolicy(policy);
                lReq.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(lReq);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Adds a pickup point at the given location when ppid is null, or sends the id as dpid to move
     * an existing one. Status 1 in the response's RouteInfo reloads the trip, and its msg is shown
     * whatever the status.
     */
    private class AddDropPoint extends AsyncTask<String, Void, String> {
        LatLng dp;
        String dropPointId;

        AddDropPoint(LatLng dp, String ppid) {
            this.dp = dp;
            this.dropPointId = ppid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                StringRequest lReq = new StringRequest(Request.Method.POST, Config.ADD_DROP_POINT, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", "" + response);
                        if (response == null || response.length() == 0) {
                            Toast.makeText(mContext, "No data found from web!!!", Toast.LENGTH_SHORT).show();
                            if (pDialog != null) if (pDialog.isShowing()) pDialog.dismiss();
                            return;
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            jsonObject=jsonObject.getJSONObject("RouteInfo");

                            if (jsonObject.getInt("status") == 1)
                                new PickupPointList().execute();
                            Toast.makeText(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (pDialog != null) if (pDialog.isShowing()) pDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final com.android.volley.VolleyError error) {
                        Log.e("Error", "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);
                        if (pDialog != null) if (pDialog.isShowing()) pDialog.dismiss();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        try {
                            params.put("rid", getEncValue(route_id));
                            params.put("tid", getEncValue(tripId));
                            params.put("tsid", getEncValue(tripStatusId));
                            params.put("SID", getEncValue(pref.getSID()));
                            params.put("lat", getEncValue("" + dp.latitude));
                            params.put("long", getEncValue("" + dp.longitude));
                            params.put("time", getEncValue(DateTimeUtils.getCurrentTime("hh:mm a")));
                            if (dropPointId != null) {
                                Log.e("dpid",""+dropPointId);
                                params.put("dpid", getEncValue(dropPointId));
                            }
                            Log.e("rid", route_id);
                            Log.e("tid", tripId);
                            Log.e("tsid", tripStatusId);
                            Log.e("lat", "" + dp.latitude);
                            Log.e("long", "" + dp.longitude);
                            Log.e("time", DateTimeUtils.getCurrentTime("hh:mm a"));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.e("Posting params:", " " + params.keySet().toString());
                        return params;
                    }
                };
                int socketTimeout = 60000;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                lReq.setRetryPolicy(policy);
                lReq.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(lReq);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Loads the trip with its pickup points and consumers and rebuilds the screen from it. Along
     * the way it refreshes the stored function-access flags and the drawer, fills the static trip
     * fields, resets each point's alert flag, reapplies tripCheck, and installs a listener that
     * keeps a single group expanded. The adapter is rebuilt at the end even after an empty or
     * failed parse, and then shows an empty list.
     */
    private class PickupPointList extends AsyncTask<String, Void, String> {
        /**
         * Last expanded group, used by the single-open rule. It belongs to this task instance, so
         * each reload starts with no group recorded.
         */
        int lastExpandedPosition=-1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                StringRequest lReq = new StringRequest(Request.Method.POST, Config.GET_TRIP_DETAILS, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", "" + response);
                        // A response that arrives after the fragment has detached is dropped
                        // before it touches views or the shared list.
                        if(!isAdded())
                            return;

                        // The list is replaced before parsing, so a failed parse leaves an empty
                        // list rather than the previous points.
                        arrayOfList = new ArrayList<>();
                        if (response == null || response.length() == 0) {
                            Toast.makeText(mContext, "No data found from web!!!", Toast.LENGTH_SHORT).show();
                            if (pDialog != null) if (pDialog.isShowing()) pDialog.dismiss();
                            refreshLayout.setRefreshing(false);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                jsonObject=jsonObject.getJSONObject("tripInfoList");
                                // fa holds access flags. When present, its first entry is saved,
                                // and the drawer is rebuilt and reselected on the trip sheet item.
                                // tripsheetunscheduled and the personal-tracking key may be
                                // missing or null and fall back to empty; the other keys are
                                // required, and a missing one aborts the rest of the parse.
                                if(!jsonObject.isNull("fa")){
                                    JSONObject faObj=jsonObject.getJSONArray("fa").getJSONObject(0);
                                    String staff=faObj.getString("staff");
                                    String vendor=faObj.getString("vendor");
                                    String customer=faObj.getString("customer");
                                    String vehicle=faObj.getString("vehicle");
                                    String route=faObj.getString("route");
                                    String tripsheet=faObj.getString("tripsheet");
                                    String speedalert=faObj.getString("speedalert");
                                    String pickuppoint=faObj.getString("pickuppoint");
                                    String consumer=faObj.getString("consumer");
                                    String trip=faObj.getString("trip");
                                    String tripsheetunscheduled=faObj.has("tripsheetunscheduled") && !faObj.isNull("tripsheetunscheduled")
                                            ?faObj.getString("tripsheetunscheduled"):"";
                                    String personaltracking=faObj.has(getString(R.string.fa_personal_tracking)) && !faObj.isNull(getString(R.string.fa_personal_tracking))
                                            ?faObj.getString(getString(R.string.fa_personal_tracking)):"";

                                    pref.setFunctionalAccess(route, vendor,
                                            staff, customer, vehicle, speedalert, tripsheet, pickuppoint,
                                            consumer, trip, tripsheetunscheduled, personaltracking);

                                    ((MainActivity) mContext).updateDrawer();
                                    if(MainActivity.drawer!=null){
                                        MainActivity.drawer.setSelection(AppString.KEY_TRIP_SHEET,false);
                                    }
                                }

                                // Only the first route entry is read; its status becomes
                                // tripStatus and its imeno becomes the static imei.
                                JSONObject tripObj = jsonObject.getJSONArray("route").getJSONObject(0);
                                route_id = tripObj.getString("routeid");
                                driverId = tripObj.getString("driverid");
                                vehicleId = tripObj.getString("vehicleid");
                                tripDate=tripObj.getString("start_date_time");
                                driverName = tripObj.getString("driver_name");
                                vehicleName = tripObj.getString("registrationno");
                                tripStatus = tripObj.getString("status");
                                imei= tripObj.getString("imeno");

                                if(!tripObj.isNull("droppointdetails")){
                                    JSONArray ppointArray = tripObj.getJSONArray("droppointdetails");

                                    for (int i = 0; i < ppointArray.length(); i++) {
                                        JSONObject object = ppointArray.getJSONObject(i);

                                        String pid = object.getString("dpid");
                                        String lat = object.getString("lat");
                                        String lng = object.getString("lan");
                                        String time = object.getString("droptime");
                                        String name = object.getString("address");

                                        // A point's status comes from the first pickuppointstatus
                                        // entry and is empty when there is none; "R" there makes
                                        // onLocationChanged skip the point.
                                        String status="";
                                        if (!object.isNull("pickuppointstatus"))
                                            status = object.getJSONArray("pickuppointstatus").getJSONObject(0).getString("status");

                                        ArrayList<ConsumerItem> consumerList = new ArrayList<>();
                                        if (!object.isNull("consumerinfo")) {
                                            JSONArray cArray = object.getJSONArray("consumerinfo");
                                            for (int x = 0; x < cArray.length(); x++) {
                                                ConsumerItem item = new ConsumerItem();
                                                JSONObject o = cArray.getJSONObject(x);
                                                item.setName(o.getString("customername"));
                                                item.setCid(o.getString("customerid"));
                                                // The check for the text "null" keeps a literal null
                                                // from the server out of the mobile field.
                                                if(o.getString("mobileno")!=null && !o.getString("mobileno").equals("null"))
                                                    item.setMobile(o.getString("mobileno"));
                                                else item.setMobile("");
                                                consumerList.add(item);
                                            }
                                        }
                                        PickupPointItem item = new PickupPointItem();
                                        item.setRid(route_id);
                                        item.setPid(pid);
                                        item.setName(name);
                                        item.setLatitude(lat);
                                        item.setLongitude(lng);
                                        item.setStatus(status);
                                        item.setTime(time);
                                        item.setConsumerList(consumerList);
                                        // Every load re-arms the arrival alert for each point, so
                                        // an alert can repeat after a refresh.
                                        item.alertSent(false);

                                        arrayOfList.add(item);
                                        Log.e("PP", "" + name);
                                        Log.e("PP lat", "" + lat);
                                        Log.e("PP lng", "" + lng);
                                    }

                                }

                                driverText.setText(driverName);
                                vehichleText.setText(vehicleName);
                                // When present, the trip date replaces the searched date in the
                                // header; it is parsed as yyyy-MM-dd'T'HH:mm:ss.
                                if(!tripDate.equals(""))
                                    dateText.setText(DateTimeUtils.getFormattedDate(tripDate,"yyyy-MM-dd'T'HH:mm:ss","dd MMM"));

                                tripCheck();

                                // Keeps at most one group open: expanding group 5 while group 2 is
                                // open collapses group 2, then records 5.
                                listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                                    @Override
                                    public void onGroupExpand(int groupPosition) {

                                        if (lastExpandedPosition != -1
                                                && groupPosition != lastExpandedPosition) {
                                            listView.collapseGroup(lastExpandedPosition);
                                        }
                                        lastExpandedPosition = groupPosition;
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (pDialog != null) {
                                if (pDialog.isShowing())
                                    pDialog.dismiss();

                            }
                            // The "Refreshed" toast appears only for a pull-to-refresh, not for
                            // loads started by buttons or responses.
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                                Toast.makeText(mContext, "Refreshed", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // endTime takes the time of the last point, the final stop in list order.
                        if (arrayOfList != null) {
                            if (!arrayOfList.isEmpty())
                                endTime = arrayOfList.get(arrayOfList.size() - 1).getTime();
                        }

                        objAdapter = new ExpandablePickupPointAdapter(mContext, isToday, tripStatus, arrayOfList, AddPickuppointFragment.this);
                        listView.setAdapter(objAdapter);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final com.android.volley.VolleyError error) {
                        Log.e("Error", "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);
                        // The error message is shown first, and then the views are left alone if
                        // the fragment has detached.
                        if(!isAdded())
                            return;

                        if (pDialog != null) if (pDialog.isShowing()) pDialog.dismiss();
                        if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        try {
                            params.put("SID", getEncValue(pref.getSID()));
                            params.put("tid", getEncValue(tripId));
                            params.put("tsid", getEncValue(tripStatusId));
                            params.put("uid", getEncValue(pref.getUserId()));
                            params.put("urole", getEncValue(pref.getUserRole()));
                            params.put("bid", getEncValue("0"));

                            Log.e("tid", tripId);
                            Log.e("tsid", tripStatusId);
                            Log.e("uid", pref.getUserId());
                            Log.e("urole", pref.getUserRole());
                            Log.e("bid", "0");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.e("Posting params:", " " + params.keySet().toString());
                        return params;
                    }
                };
                int socketTimeout = 60000;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                lReq.setRetryPolicy(policy);
                lReq.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(lReq);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Requests fused updates every 30 seconds at high accuracy, only for the driver role, and only
     * with a location permission and a connected client. onResume and onConnected both call it
     * because either may happen last; onPause removes the updates.
     */
    private void requestLocationUpdate() {

        if (pref.getUserRole().equalsIgnoreCase("driver")) {

            LocationRequest mLocationRequest = new LocationRequest();

            mLocationRequest.setInterval(30000);
            mLocationRequest.setFastestInterval(30000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
        }
    }

    /**
     * Encrypts a parameter with MCrypt and hex-encodes the bytes. Any exception is logged and the
     * parameter is sent as an empty string, so the request still goes out.
     */
    private String getEncValue(String strVal) {
        try {
            return MCrypt.bytesToHex(encrypt.encrypt(strVal));
        } catch (Exception e) {
            Log.e("Encrypt Error", "" + e.toString());
            return "";
        }
    }
}
