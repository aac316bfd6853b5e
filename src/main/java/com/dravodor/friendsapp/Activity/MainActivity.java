/*
 * Runs the app's main screen: a navigation drawer built from the stored app type,
 * functional-access flags and menu labels, plus one container, content_main1, that fragments are
 * added into. Drawer clicks and replaceFragment clear the back stack before adding a fragment,
 * while addFragment stacks one on top. onBackStackChanged tells the vehicle-list and map fragments
 * when they reach or leave the top. When the stored personal-tracking flag is on, each resume runs
 * a chain: permission check, GPS provider check, a location-settings dialog if needed, then
 * onActivityResult. That chain ends by starting TrackerService. Broadcast receivers toggle a
 * no-internet banner and pass socket trip updates to AddPickuppointFragment.
 */
package com.dravodor.friendsapp.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.Fragment.AddPickuppointFragment;
import com.dravodor.friendsapp.Fragment.ConsumerFragment;
import com.dravodor.friendsapp.Fragment.FragmentMap;
import com.dravodor.friendsapp.Fragment.FragmentStaffs;
import com.dravodor.friendsapp.Fragment.FragmentVList;
import com.dravodor.friendsapp.Fragment.MapFragmentOrg;
import com.dravodor.friendsapp.Fragment.NotificationFragment;
import com.dravodor.friendsapp.Fragment.TripSheetFragment;
import com.dravodor.friendsapp.Fragment.TripsMasterFragment;
import com.dravodor.friendsapp.Fragment.UnScheduledFragment;
import com.dravodor.friendsapp.Fragment.VendorFragment;
import com.dravodor.friendsapp.extra.personaltracking.GPSStatusService;
import com.dravodor.friendsapp.extra.personaltracking.TrackerService;
import com.dravodor.friendsapp.helper.VehicleFragmentListener;
import com.dravodor.friendsapp.utill.AppString;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.DateTimeUtils;
import com.dravodor.friendsapp.utill.Logout;
import com.dravodor.friendsapp.utill.MCrypt;
import com.dravodor.friendsapp.utill.PrefManager;
import com.dravodor.friendsapp.utill.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the back-stack listener to notify list and map fragments, and the GoogleApiClient
 * connection callbacks that enableLoc registers; both callback bodies at the end of the class are
 * empty.
 */
public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener, GoogleApiClient.ConnectionCallbacks {



    /**
     * Replaced whenever setToolbar receives a non-null toolbar, which also installs it as the
     * action bar.
     */
    public Toolbar toolbar;
    private static final String TAG = "Home";
    FragmentManager fragmentManager;
    //Drawer result object
    public static Drawer drawer = null;
    /**
     * Kept so addProfile can pass it to the header and drawer builders, which restore their own
     * state from it.
     */
    Bundle savedInstanceState;
    /**
     * The fragment chosen most recently; the drawer listener resets it to null on each click, so
     * items that open a dialog or an activity add nothing to the container.
     */
    Fragment mFragment;
    PrefManager mPref;
    /**
     * True for the 2000 ms after the first back press at the root; a second press inside that
     * window exits.
     */
    private boolean doubleBackToExitPressedOnce;
    public FragmentMap fragmentMap;
    View top_view;
    private TextView noInternetSnack;
    /**
     * Created on demand by enableLoc and disconnected in onDestroy.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Created as non-cancelable in onCreate; displaylogoutAlert builds its own local dialog with
     * the same name instead of using this one.
     */
    BottomSheetDialog bDialog;
    /**
     * Loaded from preferences by updateDrawer before any getLabel call reads it.
     */
    HashMap<String, String> menuLabels;
    /**
     * Set in onBackStackChanged while the matching fragment is on top, and kept afterwards so that
     * fragment can be told it was paused.
     */
    public VehicleFragmentListener vehicleFragmentListener;
    public VehicleFragmentListener locationFragmentListener;

    /*
    *Network change broadcast Receiver for Intenet Availability
     */
    private final BroadcastReceiver networkCheck = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A status of 0 is treated as offline and shows the banner; any other value hides it.
            int status = Utils.getConnectivityStatus(context);
            // A boot-completed intent reruns the location permission chain and leaves the banner
            // as it is.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Log.e("MainActivity","Boot completed");
                checkLocationPermission();
            } else if (status == 0) {
                noInternetSnack.setVisibility(View.VISIBLE);
            } else
                noInternetSnack.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //Hide keyboard when touch outer place
        setupUI(findViewById(R.id.content_main1));

        // Must come before everything below, which reads stored settings through it.
        mPref = new PrefManager(this);
        this.savedInstanceState = savedInstanceState;

        //Start GPS Status Service if active
        if (mPref!=null && mPref.getPTStatus()){
            // The guard skips startService when the service is already running, so it does not
            // receive another start command.
            if (!isMyServiceRunning(GPSStatusService.class)) {
                startService(new Intent(this,GPSStatusService.class));
            }
        }

        //Set Tracking Status if TrackerService is Running
        if (isMyServiceRunning(TrackerService.class)){
            setTrackingStatus(R.string.tracking);
        }

        // To get Current Date
        SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yy", Locale.ENGLISH);
        // Formats today with English month names in MMM-dd-yy, then converts it to yyyy-MM-dd and
        // stores it in the public field dt.
        String currentDateTimeString = sdf.format(new Date());
        this.dt = DateTimeUtils.getFormattedDate(currentDateTimeString, "MMM-dd-yy", "yyyy-MM-dd");
        Log.e("mobile", "" + mPref.getMobileNumber());

        IntentFilter intentFilter = new IntentFilter();
        // Registered here and removed only in onDestroy, so socket messages still arrive while
        // paused, unlike networkCheck, which follows onResume and onPause.
        intentFilter.addAction("socket_message_trxilla");
        registerReceiver(socketReceiver,intentFilter);

        // Must be found before addProfile runs, because addProfile passes it to the drawer as its
        // root view.
        top_view = findViewById(R.id.top_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        noInternetSnack = (TextView) findViewById(R.id.internetSnack);

        //View Main Menu based on user role
        switch (mPref.getTypeOfApp()) {
            case "1":
                addProfile();
                break;
            case "2":
                break;
            case "3":
                addProfile();
                // Runs right after addProfile has set the drawer. updateDrawer already leaves out
                // the consumer item for type "3", so this removal has no further effect on that
                // list.
                drawer.removeItem(AppString.KEY_CONSUMER);
                break;
        }

        bDialog = new BottomSheetDialog(this);
        // Once shown, it can only be closed in code, not by tapping outside or pressing back.
        bDialog.setCancelable(false);

        if (this.getIntent().getExtras() != null) {
            for (String key : this.getIntent().getExtras().keySet()) {
                Object value = this.getIntent().getExtras().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
            }
        }

        // The home fragment is added without a back-stack entry, so later popBackStack(null,
        // POP_BACK_STACK_INCLUSIVE) calls never remove it, and it stays beneath every fragment
        // added later.
        mFragment  = new NotificationFragment();
        fragmentManager = getSupportFragmentManager();
        // Registered before any transaction. The initial add below creates no back-stack entry, so
        // it does not fire onBackStackChanged.
        fragmentManager.addOnBackStackChangedListener(this);
        FragmentTransaction ft=fragmentManager.beginTransaction();
        // The four animations cover entering, exiting, and the reverse pair used when this
        // transaction is popped.
        ft.setCustomAnimations(R.anim.enter, R.anim.exit,R.anim.pop_enter, R.anim.pop_exit);
        ft.add(R.id.content_main1, mFragment).commit();

        if (drawer != null)
            drawer.setSelectionAtPosition(1);

    }


    /*
    * Show Bottom Sheet Dialog on click of Logout
     */
    private void displaylogoutAlert() {
        // A fresh dialog on each call, closed either by a button or by the usual cancel gestures.
        final BottomSheetDialog bDialog = new BottomSheetDialog(this);
        View sheetview = getLayoutInflater().inflate(R.layout.logout_dialog, null);
        bDialog.setContentView(sheetview);

        AppCompatButton bt_logout = (AppCompatButton) sheetview.findViewById(R.id.logout_button);
        AppCompatButton bt_cancel = (AppCompatButton) sheetview.findViewById(R.id.cancel_button);
        bt_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops both location services before Logout runs, so tracking does not continue
                // after the logout starts.
                stopLocationService();
                if (bDialog.isShowing()) {
                    bDialog.dismiss();
                }
                new Logout().Logmeout(MainActivity.this, top_view);
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bDialog.dismiss();
            }
        });
        bDialog.show();
    }

    /*
    * Update the main menu based on the role and function access
     */
    public void updateDrawer() {
        //Get Functional access list from storage
        HashMap<String, String> functionalAccess = mPref.getFunctionalAccess();
        // Called from addProfile with cached labels, and again after getMenuLabels stores fresh
        // ones. Each run clears and rebuilds the whole item list.
        menuLabels = mPref.getLabels();
        if (drawer != null) {
            drawer.removeAllItems();
            // Home is always the first item, whatever the access flags say.
            drawer.addItem(new PrimaryDrawerItem().withName(getLabel("dashboard_menu")).withIcon(FontAwesome.Icon.faw_bell1).withIdentifier(AppString.KEY_HOME).withSelectable(true));

            // The trip sheet item appears when either the tripsheet flag or the personal-tracking
            // flag grants access.
            if (hasAccess(functionalAccess.get("tripsheet_function"))|| hasAccess(functionalAccess.get("personal_tracking_function"))) {
                drawer.addItem(new PrimaryDrawerItem().withName(getLabel("tripsheet_menu")).withIcon(R.drawable.logo_small).withIdentifier(AppString.KEY_TRIP_SHEET).withSelectable(true));
            }

            if (hasAccess(functionalAccess.get("unsceduled_tripsheet_function"))) {
                drawer.addItem(new PrimaryDrawerItem().withName(getLabel("unscheduled_tripsheet_menu")).withIcon(R.drawable.logo_small).withIdentifier(AppString.KEY_UNSCHEDULED).withSelectable(true));
            }

            // The vehicle_function flag gates two items: this location map and the vehicle list
            // below.
            if (hasAccess(functionalAccess.get("vehicle_function"))) {
                drawer.addItem(new PrimaryDrawerItem().withName(getLabel("vehicle_location_menu")).withIcon(FontAwesome.Icon.faw_location_arrow).withIdentifier(AppString.KEY_VEHICLE_LOCATION).withSelectable(true));
            }

            if (hasAccess(functionalAccess.get("staff_function"))) {
                drawer.addItem(new PrimaryDrawerItem().withName(getLabel("staff_menu")).withIcon(FontAwesome.Icon.faw_user_tie).withIdentifier(AppString.KEY_STAFFS).withSelectable(true));
            }

            if (hasAccess(functionalAccess.get("vehicle_function"))) {
                drawer.addItem(new PrimaryDrawerItem().withName(getLabel("vehicle_menu")).withIcon(FontAwesome.Icon.faw_car).withIdentifier(AppString.KEY_VEHIVLELIST).withSelectable(true));
            }

            // The consumer item is also hidden for app type "3", even when the consumer flag
            // grants access.
            if (hasAccess(functionalAccess.get("consumer_function")) && !mPref.getTypeOfApp().equals("3")) {
                drawer.addItem(new PrimaryDrawerItem().withName(getLabel("consumer_menu")).withIcon(FontAwesome.Icon.faw_users).withIdentifier(AppString.KEY_CONSUMER).withSelectable(true));
            }

            if (hasAccess(functionalAccess.get("trip_function"))) {
                drawer.addItem(new PrimaryDrawerItem().withName(getLabel("trip_master_menu")).withIcon(FontAwesome.Icon.faw_route).withIdentifier(AppString.KEY_TRIP_MASTER).withSelectable(true));
            }

            if (hasAccess(functionalAccess.get("vendor_function"))) {
                drawer.addItem(new PrimaryDrawerItem().withName(getLabel("vendor_menu")).withIcon(FontAwesome.Icon.faw_store).withIdentifier(AppString.KEY_VENDOR).withSelectable(true));
            }

            // Settings and Logout are always added and are not selectable, so tapping them leaves
            // the highlight on the current screen.
            drawer.addItem(new PrimaryDrawerItem().withName("Settings").withIcon(FontAwesome.Icon.faw_cog).withIdentifier(AppString.KEY_SETTINGS).withSelectable(false));

            drawer.addItems(new DividerDrawerItem(),
                    new PrimaryDrawerItem().withName("Logout").withIcon(FontAwesome.Icon.faw_sign_out_alt).withIdentifier(AppString.KEY_LOGOUT).withSelectable(false));
        }
    }

    /**
     * A missing key yields an empty name, so the item shows with a blank label until getMenuLabels
     * supplies one.
     */
    private String getLabel(String label) {
        if (menuLabels.containsKey(label))
            return menuLabels.get(label);
        else
            return "";
    }

    /**
     * Grants access only when the fourth character is "1". For example, "0001" gives true and
     * "0010" gives false. A null value or a string shorter than four characters throws inside the
     * try and returns false.
     */
    private boolean hasAccess(String access) {
        try {
            String res = "" + access.charAt(3);
            if (res.equalsIgnoreCase("1"))
                return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private void addProfile() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.nav_header, null);
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.material_drawer_account_header);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(300, 300));

        // The email slot shows the upper-cased role and SID joined by " - ", with black text
        // colours set for the profile row.
        IProfile profile = new ProfileDrawerItem().withName(mPref.getUserName()).withEmail(mPref.getUserRole().toUpperCase() + " - " + mPref.getSID().toUpperCase()).withNameShown(true).withIcon(R.drawable.profile4).withIdentifier(AppString.KEY_PROFILE).withSelectedTextColor(ContextCompat.getColor(getApplicationContext(),android.R.color.black)).withTextColor(ContextCompat.getColor(getApplicationContext(),android.R.color.black));

        // The header carries a single profile with its profile-switch list turned off, and it
        // restores state from the saved bundle.
        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.nav_bg)
                .withHeaderBackgroundScaleType(ImageView.ScaleType.FIT_XY)
                .withTranslucentStatusBar(true)
                .withSelectionListEnabledForSingleProfile(false)
                .withTextColor(ContextCompat.getColor(getApplicationContext(),android.R.color.white))
                .addProfiles(profile)
                .withSavedInstance(savedInstanceState)
                .build();

        // Uses top_view as the root and drawerItemClickListener for clicks; withHasStableIds
        // relies on the identifiers that updateDrawer sets on each item.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withRootView((ViewGroup) top_view)
                .withHasStableIds(true)
                .withAccountHeader(headerResult)
                .withOnDrawerItemClickListener(drawerItemClickListener)
                .withSavedInstance(savedInstanceState)
                .withShowDrawerOnFirstLaunch(true)
                .build();

        // Fills the drawer from cached labels first so it is usable at once; getMenuLabels then
        // fetches fresh labels and rebuilds it on success.
        updateDrawer();
        getMenuLabels();
    }


    private Drawer.OnDrawerItemClickListener drawerItemClickListener = new Drawer.OnDrawerItemClickListener() {
        @Override
        public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
            // Starts each click with no fragment, so Logout and Settings fall through without
            // changing the container.
            mFragment = null;
            if (iDrawerItem != null) {
                // The identifier is a long, cast to int to match the AppString keys.
                switch ((int) iDrawerItem.getIdentifier()) {
                    case AppString.KEY_HOME:
                        mFragment = new NotificationFragment();
                        break;
                    case AppString.KEY_VEHIVLELIST:
                        mFragment = new FragmentVList();
                        break;

                    case AppString.KEY_LOGOUT:
                        displaylogoutAlert();
                        break;

                    case AppString.KEY_TRIP_SHEET:
                        mFragment = new TripSheetFragment();
                        break;

                    case AppString.KEY_CONSUMER:
                        mFragment = new ConsumerFragment();
                        break;

                    case AppString.KEY_TRIP_MASTER:
                        mFragment = new TripsMasterFragment();
                        break;

                    case AppString.KEY_STAFFS:
                        mFragment = new FragmentStaffs();
                        break;

                    case AppString.KEY_VENDOR:
                        mFragment = new VendorFragment();
                        break;

                    case AppString.KEY_VEHICLE_LOCATION:
                        mFragment = new MapFragmentOrg();
                        break;

                    case AppString.KEY_UNSCHEDULED:
                        mFragment = new UnScheduledFragment();
                        break;

                    case AppString.KEY_SETTINGS:
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                        break;
                }

                // Clears every back-stack entry, then adds the new fragment on top of the home
                // fragment with a single entry. Back from there therefore reaches the exit prompt
                // rather than the home screen.
                if (mFragment != null) {
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().add(com.dravodor.friendsapp.R.id.content_main1, mFragment).addToBackStack(mFragment.getClass().getName()).commit();
                }
            }
            // Returning false means the event is not consumed, so the drawer handles the click as
            // usual and closes.
            return false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // REQUEST_LOCATION results come from the settings dialog that enableLoc opens.
        if (requestCode == REQUEST_LOCATION) {
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    // All required changes were successfully made
                    Log.e(TAG, "Starting location");
                    // The user accepted the change, so checkGpsEnabled confirms the provider and
                    // starts TrackerService.
                    checkGpsEnabled();
                    break;
                }
                case Activity.RESULT_CANCELED: {
                    // The user was asked to change settings, but chose not to
                    final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    // If the user refuses and GPS is still off, the activity closes; if GPS is on
                    // anyway, tracking proceeds.
                    if ( manager != null ) {
                        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                            finish();
                        }else{
                            checkGpsEnabled();
                        }
                    }
                    break;
                }
                default: {
                    Log.e(TAG, "Starting location");
                    checkGpsEnabled();
                    break;
                }
            }
        }

        // super is not called, so a result reaches a fragment only through this forward, and only
        // when AddPickuppointFragment is in the container.
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_main1);
        if (fragment instanceof AddPickuppointFragment)
        {
            fragment.onActivityResult( requestCode,  resultCode,  data);
        }
    }

    /**
     * Does nothing when no view has focus, and logs any exception instead of throwing it.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentView = activity.getCurrentFocus();
            if (inputMethodManager != null && currentView != null) {
                inputMethodManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Hide keyboard Error:" + e.toString());
        }
    }

    @Override
    public void onBackPressed() {

        // An open drawer takes priority: the first back press only closes it.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {

            // A count of 0 (home only) or 1 (one fragment chosen from the drawer) both count as
            // the root and need two presses to exit.
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                if (doubleBackToExitPressedOnce) {
                    finish();
                    // Ends this app's process right after finish, instead of leaving it cached.
                    Process.killProcess(Process.myPid());
                    return;
                }

                doubleBackToExitPressedOnce = true;

                Snackbar.make(findViewById(R.id.content_main1), "Click back again to exit", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                // Posts to the main thread's looper; after 2000 ms the next back press counts as a
                // first press again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);

            } else if (fragmentManager.findFragmentById(R.id.content_main1) instanceof AddPickuppointFragment) {
                // From the pickup-point screen, back leads to a new TripSheetFragment on a cleared
                // stack, not to the previous entry.
                replaceFragment(new TripSheetFragment());

            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    @Override
    public void onResume() {
        super.onResume();
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver gets the current state right
        // after registering and the banner is correct on resume.
        registerReceiver(networkCheck, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs on every resume, including the return from the settings dialog and from the app
        // settings screen.
        checkLocationPermission();
        // Local broadcasts with the action "status" update the tracking status while the activity
        // is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(trackingStatusReceiver, new IntentFilter("status"));

    }

    @Override
    public void onPause() {
        // Mirrors the two registrations in onResume, so each resume and pause pair leaves no
        // receiver registered twice.
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(trackingStatusReceiver);
        unregisterReceiver(networkCheck);
        super.onPause();

    }

    @Override
    public void onBackStackChanged() {
        // For example, moving from FragmentVList to MapFragmentOrg sends onFragmentPause to the
        // vehicle listener and onFragmentResume to the location listener. The fields are kept, so
        // every later change with another fragment on top sends onFragmentPause again.
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_main1);
        if (fragment instanceof FragmentVList) {
             vehicleFragmentListener = (VehicleFragmentListener) fragment;
            vehicleFragmentListener.onFragmentResume();
        } else {
            if (vehicleFragmentListener != null)
                vehicleFragmentListener.onFragmentPause();
        }

        if (fragment instanceof MapFragmentOrg) {
            locationFragmentListener = (VehicleFragmentListener) fragment;
            locationFragmentListener.onFragmentResume();
        } else {
            if (locationFragmentListener != null)
                locationFragmentListener.onFragmentPause();
        }

    }


    /**
     * Stacks the fragment with animations and a back-stack entry named after its class, so back
     * pops it and shows the previous one.
     */
    public void addFragment(@NonNull Fragment fragment) {

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit,
                R.anim.pop_enter, R.anim.pop_exit);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.add(R.id.content_main1, fragment).addToBackStack(fragment.getClass().getName()).commit();
    }

    /**
     * Clears the stack as a drawer click does, then adds the fragment with one entry and no custom
     * animations.
     */
    public void replaceFragment(@NonNull Fragment fragment) {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction().add(R.id.content_main1, fragment).addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();

    }

    /**
     * A null toolbar changes nothing. Otherwise the title is set, and the drawer toggle is
     * attached when a drawer exists.
     */
    public void setToolbar(Toolbar toolbar, String title, Activity activity) {
        if (toolbar != null) {
            this.toolbar = toolbar;
            setSupportActionBar(toolbar);
            setTitle(title);
            if (drawer != null)
                drawer.setToolbar(activity, toolbar, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only enableLoc creates the client, so it is null when the location chain never reached
        // that step.
        if (googleApiClient != null)
            googleApiClient.disconnect();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which the catch logs.
        try {
            unregisterReceiver(socketReceiver);
        } catch (Exception e) {
            Log.e("Socket Receiver Ex",""+e.toString());
        }
    }

    /*
    * Hide keyboard when touch outside
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText) && !(view instanceof TextView)) {

            // Installed only on views that are not TextViews (EditText is a TextView), so tapping
            // a text field still brings up the keyboard.
            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(MainActivity.this);
                    // Returning false lets the touch continue to the view's usual handling after
                    // the keyboard is hidden.
                    return false;
                }

            });
        }
        //If a layout container iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Recurses into each child, so every view already in the tree under the starting view
            // is covered.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    public String dt = "";

    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult.
     */
    static final int REQUEST_LOCATION = 199;

    /*
    * Stop Location Service
     */
    private void stopLocationService(){
        // GPSStatusService is stopped without a check; TrackerService is stopped only when it is
        // found running.
        stopService(new Intent(this, GPSStatusService.class));
        if (isMyServiceRunning(TrackerService.class))
            stopService(new Intent(this, TrackerService.class));
    }

    /**
     * to get latest Menu Label
     */
    private void getMenuLabels() {
        // A POST whose listener runs on the main thread, so updateDrawer can be called directly
        // from onResponse.
        StringRequest postRequest = new StringRequest(Request.Method.POST, Config.GET_MENU_LABELS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Menu response:" + response);
                        try {
                            JSONObject jSon = new JSONObject(response);
                            // Only a status of "1" counts as success; any other value is just
                            // logged.
                            if (jSon.has("status") && !jSon.isNull("status") && jSon.getString("status").equalsIgnoreCase("1")) {
                                // A missing "menu" object throws JSONException, which the catch
                                // below logs.
                                JSONObject menuObj = jSon.getJSONObject("menu");
                                String dashboard = Utils.getFromJson(menuObj, "Dashboard");
                                String scheduledTripsheet = Utils.getFromJson(menuObj, "Tripsheet Scheduled");
                                String unscheduledTripsheet = Utils.getFromJson(menuObj, "Tripsheet Unscheduled");
                                String vendor = Utils.getFromJson(menuObj, "Vendor");
                                String staff = Utils.getFromJson(menuObj, "Staff");
                                String consumer = Utils.getFromJson(menuObj, "Consumer");
                                String vehicle = Utils.getFromJson(menuObj, "Vehicle");
                                String vehicleLocation = Utils.getFromJson(menuObj, "Vehicle Location");
                                String trip = Utils.getFromJson(menuObj, "Trip");
                                // Stores the labels for later sessions, then rebuilds the drawer
                                // so the new names appear right away.
                                mPref.saveLabels(dashboard, scheduledTripsheet, unscheduledTripsheet, vehicleLocation, trip, vendor, staff, consumer, vehicle);
                                // update drawer .
                                updateDrawer();
                            } else
                                Log.e("Getmenu Res", " Error");
                        } catch (JSONException e) {
                            Log.e("Getmenu Exception", "" + e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are reported through the application's shared error display and
                        // logged; the cached labels stay in use.
                        MyApplication.getInstance().showErrorMessage(error);
                        Log.e(TAG, "Getmenu Error: " + error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The SID is encrypted and hex-encoded. If encryption throws, the request is sent
                // without an SID parameter.
                MCrypt mcrypt = new MCrypt();
                try {
                    params.put("SID", MCrypt.bytesToHex(mcrypt.encrypt(mPref.getSID())));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.e(TAG, "Getmenu Posting params: " + params.toString());
                return params;
            }
        };

        //Set request retry timeout and number of retry
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Prevent Volley from caching
        postRequest.setShouldCache(false);

        //Make request
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    private void setTrackingStatus(@NonNull int status){
    }

    /*
    *Broadcast Receiver for Tracking Status
     */
    private BroadcastReceiver trackingStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads an int extra keyed by the text of the status string resource, defaulting to 0
            // when it is absent.
            int msg = intent.getIntExtra(getString(R.string.status),0);
            setTrackingStatus(msg);
        }
    };
    /*
    * Check Whether Service is Currently Running or not
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Compares the requested class name with every running service; Integer.MAX_VALUE sets no
        // limit on the list. Since Android 8 the list holds only the app's own services, which is
        // all this check needs.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /*
    * Location Start
     */
    private static String[] PERMISSIONS_REQUIRED = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Request code that onRequestPermissionsResult matches.
     */
    private static final int PERMISSIONS_REQUEST = 1;
    private void checkLocationPermission() {
        // Does nothing unless the stored personal-tracking flag is on.
        if (mPref.getPTStatus()){
        // Runtime permissions apply from API 23; older versions grant them at install time and go
        // straight to checkLocation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int finePermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarsePermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Continues only when both fine and coarse location are granted; otherwise it requests
            // PERMISSIONS_REQUIRED, and the answer arrives in onRequestPermissionsResult.
            if (finePermissionState == PackageManager.PERMISSION_GRANTED && coarsePermissionState == PackageManager.PERMISSION_GRANTED) {
                checkLocation();

            } else
                ActivityCompat.requestPermissions(this, PERMISSIONS_REQUIRED, PERMISSIONS_REQUEST);
        } else {
            checkLocation();
        }
        }
    }

    private void checkLocation() {
        if (mPref.getPTStatus()){
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // With GPS off, the settings dialog is shown; with it on, checkGpsEnabled starts
            // tracking.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                enableLoc();

            } else
                checkGpsEnabled();

        }
        }
    }

    private void enableLoc() {

        // Build a new client when there is none or the current one is neither connected nor connecting
        if (googleApiClient == null || !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            // The client registers this activity for connection callbacks and only logs connection
            // failures.
            googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    Log.w("Location error ", "" + connectionResult.getErrorCode());
                }
            }).build();
            googleApiClient.connect();
        }

        // High accuracy with a 30 s interval and a 5 s fastest interval. Here this request only
        // states the needs for the settings check; no location updates are requested.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // Shows the settings dialog without a choice to never be asked again.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {

                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location requests here.
                        break;

                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the settings so we won't show the dialog.
                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                            Log.e("Ldialog", "available");
                            // Opens the system dialog; the user's answer comes back to
                            // onActivityResult with REQUEST_LOCATION.
                            status.startResolutionForResult(MainActivity.this, REQUEST_LOCATION);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }

    private void checkGpsEnabled(){
        // Checks the provider again because the user may have changed it. If it is still off, a
        // toast asks for it and nothing starts.
        if (mPref.getPTStatus()) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    Toast.makeText(getApplicationContext(), "Please enable location", Toast.LENGTH_LONG).show();
                } else {
                    startLocationService();
                }
            }
        }
    }

    private void startLocationService(){

        // The guard prevents a second start command to a tracker that is already running.
        if (!isMyServiceRunning(TrackerService.class)) {
            startService(new Intent(this, TrackerService.class));
        }
    }

    /**
     * The positive button runs the given listener; Cancel only dismisses the dialog.
     */
    private void showMessageOKCancel(String feature, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this).setMessage("Permission needed to access " + feature + ". To change permission setting go to application setting.").setPositiveButton("Setting", onClickListener).setNegativeButton("Cancel", null).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                // Only one permission was requested, so grantResults[0] is the fine-location
                // result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Starting location");
                    checkLocation();
                } else {
                    // Permission denied
                    boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    // A rationale flag of true means the user can still be asked again, so only a
                    // log is written. False after a denial means the user chose not to be asked
                    // again, so the dialog points to the app settings instead.
                    if (shouldShowRequestPermissionRationale) {
                        Log.e("show", "Rationale");

                    } else {
                        showMessageOKCancel("location", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Open this application's settings screen
                                Intent intent = new Intent();
                                // Opens this package's details screen in system settings, where
                                // the permission can be granted by hand.
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                    }
                }
        }
    }
    /*
    * Location End
     */
    private final BroadcastReceiver socketReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // Extras may be absent; then nothing happens.
                Bundle b = intent.getExtras();
                if (b != null) {
                    String msg = b.getString("message");
                    Log.i("From status", "Msg" + msg);
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_main1);
                    // Acts only on a non-empty message while AddPickuppointFragment is in the
                    // container; otherwise the message is dropped.
                    if (msg!=null && !msg.equals("") && fragment instanceof AddPickuppointFragment)
                    {
                        JSONObject jsonObject = new JSONObject(msg);
                        // Of all the JSON "fn" values, only updateTripStarted and
                        // updateTripCompleted are forwarded; a parse error lands in the catch and
                        // is logged.
                        if (jsonObject.has("fn") && !jsonObject.isNull("fn") && (jsonObject.getString("fn").equals("updateTripStarted") || jsonObject.getString("fn").equals("updateTripCompleted"))){
                            ((AddPickuppointFragment)fragment).updateFromNode(jsonObject);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("Home", "Receiver Exception-" + e.toString());
            }
        }
    };
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }
}
