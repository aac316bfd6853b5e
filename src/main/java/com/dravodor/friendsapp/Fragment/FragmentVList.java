/*
 * Shows the signed-in user's vehicles in a searchable list and keeps the rows current while the
 * screen is visible. On creation it posts a vehicle-list request through Volley. The reply may
 * also carry functional-access flags, which are saved to preferences before the list adapter is
 * rebuilt from the reply's vehicle entries. Two bottom sheets lead back into that same request
 * path: one validates, encrypts and posts a new vehicle, and the other loads branches, then the
 * vehicles of the picked branch, and finally re-runs the list query with the chosen ids. While the
 * host reports the fragment resumed, a socket.io connection pushes live positions, which are
 * matched by device id and written into the list items in place.
 */
package com.dravodor.friendsapp.Fragment;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.Adapter.VehicleListAdapter;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.DataItem.BranchItem;
import com.dravodor.friendsapp.DataItem.Item;
import com.dravodor.friendsapp.DataItem.VehicleSpinnerItem;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.helper.CustomAutoCompleteTextView;
import com.dravodor.friendsapp.helper.VehicleFragmentListener;
import com.dravodor.friendsapp.utill.AppString;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.DateTimeUtils;
import com.dravodor.friendsapp.utill.MCrypt;
import com.dravodor.friendsapp.utill.PrefManager;
import com.dravodor.friendsapp.utill.Validation;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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
 * Must be hosted by MainActivity, because mContext is cast to it in many places. The list, the
 * adapter and the filter selection live in fields that the Volley callbacks, both dialogs and the
 * socket handler all read and write.
 */
public class FragmentVList extends Fragment implements View.OnClickListener, VehicleFragmentListener {
    private static final String TAG = "V_LIST";
    private ProgressDialog pDialog;
    private static final String ARRAY_NAME = "vehicle";
    ListView listView;
    /**
     * Backs the list adapter. It is reassigned before each fetch and again when a "list" reply
     * arrives, and socket updates walk whichever list this field holds at that moment.
     */
    List<Item> arrayOfList;
    /**
     * Holds the picked branch's vehicles for the filter sheet. It is kept parallel by index to
     * vList, so a chosen name can be mapped back to its device id.
     */
    private ArrayList<Item> arrayOfList2;
    PrefManager pref;
    ArrayList<VehicleSpinnerItem> list = null;
    MCrypt cript;
    View empty;
    Dialog mBottomSheetDialog;
    View loadingbar;
    View loadingView = null;
    /**
     * Hold the hex-encoded encrypted values of the add-vehicle form. The Save handler fills them
     * and AddVehicle.getParams reads them, so they must be set before that request is queued.
     */
    String v_name = "";
    String v_reg_no = "";
    String v_imei = "";
    String v_sim_no = "";
    String mob_no = "";
    String driver_name = "";
    SwipeRefreshLayout refreshLayout;
    Context mContext;
    /**
     * Reset by getBranchList but never filled there; the parsed branches go into branchItems
     * instead.
     */
    ArrayList<BranchItem> branchList = new ArrayList<BranchItem>();
    VehicleListAdapter objAdapter;
    Socket socket1,socket2,socket3,socket4;
    CustomAutoCompleteTextView branchSpinner, vehicleSpinner;
    /**
     * Holds the branch names for the filter dropdown, parallel by index to branchItems.
     */
    ArrayList<String> bList;
    ArrayList<String> vList;
    ArrayList<BranchItem> branchItems;
    /**
     * Hold the branch and device ids chosen in the filter sheet. openVehicleFilter resets them,
     * the branch-list reply and the dropdown handlers overwrite them, and Save sends them.
     */
    String bId;
    String vId;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Caches the host activity. Every later use casts it to MainActivity and reads it as a
        // Context, so it must be set before onCreateView runs.
        mContext = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets onCreateOptionsMenu install this screen's search, filter and add actions.
        setHasOptionsMenu(true);
        cript = new MCrypt();
        View rootView = inflater.inflate(R.layout.fragment_vlist, container, false);
         toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        pDialog = new ProgressDialog(mContext);
        pref = new PrefManager(mContext);
        listView = (ListView) rootView.findViewById(R.id.listview);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        empty = rootView.findViewById(R.id.empty_view);
        ImageView resImageView = (ImageView) rootView.findViewById(R.id.resEmptyStateImageView);
        TextView resDescriptionTextView = (TextView)rootView.findViewById(R.id.resEmptyStateContentTextView);
        // Builds the empty-state view. It is attached to the list only after the first reply or
        // error, so no empty message shows while the load is pending.
        resImageView.setImageDrawable(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_exclamation_triangle));
        resDescriptionTextView.setText(R.string.empty_text_vehicle);

        arrayOfList = new ArrayList<>();
        list = new ArrayList<>();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh passes true, so the blocking progress dialog stays hidden and only the
                // swipe spinner shows.
                fetchData(true);
            }
        });
        // The first load runs with the progress dialog shown.
        fetchData(false);
        return rootView;
    }
    private void fetchData(boolean refresh) {
        // Starts an unfiltered load with branch "0" and no device id, the same values the filter
        // sheet sends when nothing is picked.
        new VehicleList("0", "", "list",refresh).execute(Config.SPEED_ALERT + "?st=dt&et=dt&did=&CID=" + pref.getUserId() + "&mobile=" + pref.getMobileNumber() + "&SID=" + pref.getSID());
    }
    public void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }
    @Override
    public void onClick(View view) {
        // Handles both the add button and each row's map button. For the map button, the clicked
        // view's tag must hold that row's Item.
        if (view.getId() == R.id.add_vehicle) {
            addVehicle();
        } else if (view.getId() == R.id.locate_me_on_map) {
            Item item = (Item) view.getTag();
            //lang: Val[0], lat : Val[1], vspeed : val[2], vehiclregno:val[3],did:val[4],vid:val[5],last_update:val[6],v_Status:val[7]
            String cordinates = "" + item.getLang() + "," + item.getLat() + "," + item.getVSpeed()+","+item.getVregNo()+","+item.getDeviceId()+","+item.getVehicleId()+","+item.getLastUpdated()+"," + item.getv_status();
            Log.e("Clicked is", "" + cordinates);
            ((MainActivity) mContext).fragmentMap=new FragmentMap();
            Bundle bundle=new Bundle();
            bundle.putString("Clicked_marker",cordinates);
            bundle.putString("status",item.getVehicleStatus());
            bundle.putString("vname", item.getVregNo());
            ((MainActivity) mContext).fragmentMap.setArguments(bundle);
            ((MainActivity) mContext).addFragment(((MainActivity) mContext).fragmentMap);

        }
    }
    /**
     * Opens the add-vehicle sheet. The dialog is kept in the mBottomSheetDialog field so that
     * AddVehicle's reply can close it later.
     */
    public void addVehicle() {
        View bottomSheetView = ((MainActivity) mContext).getLayoutInflater()
                .inflate(R.layout.bottomsheet_change_vehicle, null);
        AppCompatButton mCancel = (AppCompatButton) bottomSheetView.findViewById(R.id.cancel_button);
        AppCompatButton mSave = (AppCompatButton) bottomSheetView.findViewById(R.id.save_button);
        loadingView = bottomSheetView.findViewById(R.id.loadingView);
        final TextInputLayout v_nameLayout = (TextInputLayout) bottomSheetView.findViewById(R.id.v_nameLayout);
        final EditText v_name_text = (EditText) bottomSheetView.findViewById(R.id.v_name_text);
        final TextInputLayout regnoLayout = (TextInputLayout) bottomSheetView.findViewById(R.id.regnoLayout);
        final EditText regno_text = (EditText) bottomSheetView.findViewById(R.id.regno_text);
        final TextInputLayout deviceLayout = (TextInputLayout) bottomSheetView.findViewById(R.id.deviceLayout);
        final EditText device_imei_text = (EditText) bottomSheetView.findViewById(R.id.device_imei_text);
        final TextInputLayout simLayout = (TextInputLayout) bottomSheetView.findViewById(R.id.simLayout);
        final EditText sim_text = (EditText) bottomSheetView.findViewById(R.id.sim_text);
        final TextInputLayout mobileLayout = (TextInputLayout) bottomSheetView.findViewById(R.id.mobileLayout);
        final EditText mobile_text = (EditText) bottomSheetView.findViewById(R.id.mobile_text);
        final TextInputLayout driverLayout = (TextInputLayout) bottomSheetView.findViewById(R.id.driverLayout);
        final EditText drivername_text = (EditText) bottomSheetView.findViewById(R.id.drivername_text);

        //Dialog
        mBottomSheetDialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(bottomSheetView);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();
        // Touches outside do not close the sheet. Back still cancels it, because setCancelable is
        // true.
        mBottomSheetDialog.setCanceledOnTouchOutside(false);
        // The spinner starts hidden and appears only once the form passes validation.
        loadingView.setVisibility(View.GONE);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
            }
        });
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uName = v_name_text.getText().toString();
                String regNo = regno_text.getText().toString();
                String device_imei = device_imei_text.getText().toString();
                String sim_nO = sim_text.getText().toString();
                String mobile_no = mobile_text.getText().toString();
                String driver_nam = drivername_text.getText().toString();

                // Fields are checked top to bottom, and only the first failing field is flagged.
                // Each branch clears just the error of the field above it, so all six errors are
                // cleared only in the success branch.
                if (!Validation.validateUname(uName)) {
                    v_nameLayout.setError("Enter valid name");
                } else if (!Validation.isValidRegNO(regNo)) {
                    v_nameLayout.setError("");
                    regnoLayout.setError("Enter valid Reg no");
                } else if (!Validation.isValidImei(device_imei)) {
                    regnoLayout.setError("");
                    deviceLayout.setError("Enter valid imei");
                } else if (!Validation.isValidMobile(sim_nO)) {
                    deviceLayout.setError("");
                    simLayout.setError("Enter valid number");
                } else if (!Validation.isValidMobile(mobile_no)) {
                    simLayout.setError("");
                    mobileLayout.setError("Enter valid number");
                } else if (!Validation.validateUname(driver_nam)) {
                    mobileLayout.setError("");
                    driverLayout.setError("Enter valid name");
                } else {
                    v_nameLayout.setError("");
                    regnoLayout.setError("");
                    deviceLayout.setError("");
                    simLayout.setError("");
                    mobileLayout.setError("");
                    driverLayout.setError("");
                    // Shows the sheet's spinner; AddVehicle's success, parse-error and
                    // network-error paths all hide it again.
                    loadingView.setVisibility(View.VISIBLE);
                    try {
                        // Each value is encrypted and hex-encoded into the fields that AddVehicle
                        // posts. If encryption throws partway through, the later fields keep their
                        // previous values and the request is still sent.
                        v_name = MCrypt.bytesToHex(cript.encrypt(v_name_text.getText().toString()));
                        v_reg_no = MCrypt.bytesToHex(cript.encrypt(regno_text.getText().toString()));
                        v_imei = MCrypt.bytesToHex(cript.encrypt(device_imei_text.getText().toString()));
                        v_sim_no = MCrypt.bytesToHex(cript.encrypt(sim_text.getText().toString()));
                        mob_no = MCrypt.bytesToHex(cript.encrypt(mobile_text.getText().toString()));
                        driver_name = MCrypt.bytesToHex(cript.encrypt(drivername_text.getText().toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    new AddVehicle().execute();

                }


            }
        });

    }
    /**
     * Loads vehicles for a branch id and an optional device id. Type "list" rebuilds the main
     * list, and type "drop" fills the filter sheet's vehicle dropdown. The background step only
     * queues a Volley request, so all result handling happens in its listeners.
     */
    private class VehicleList extends AsyncTask<String, Void, String> {
        String type = "", selectedBid = "", selectedVid = "";
        boolean refresh = false;

        VehicleList(String bid, String vid, String type,boolean refresh) {
            this.selectedBid = bid;
            this.selectedVid = vid;
            this.type = type;
            this.refresh = refresh;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setIndeterminate(true);
            pDialog.setTitle("Loading...");
            pDialog.setMessage("Please Wait....");
            // A swipe refresh shows its own spinner, so the dialog is skipped.
            if (!refresh)
                pDialog.show();

            Log.e("Tag", type + "," + selectedBid + "," + selectedVid);
            // Resets the result collections before the request is queued, so each reply fills
            // empty lists.
            arrayOfList = new ArrayList<>();
            arrayOfList2 = new ArrayList<>();
            vList = new ArrayList<>();
            pDialog.setCancelable(false);
        }
        @Override
        protected String doInBackground(String... strings) {

            // The request goes to the fixed vehicle-list endpoint, carrying only the values built
            // in getParams.
            StringRequest req = new StringRequest(Request.Method.POST, Config.VEHICLE_LIST_DTLS, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e("response", response + "");
                    // Replies can arrive after the fragment has detached. isAdded guards every
                    // view access and every getString call below.
                    if (isAdded()) {
                        if (response != null && response.length() != 0) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONObject vehicleObject = jsonObject.getJSONObject(ARRAY_NAME);
                                // When present, "fa" carries per-module access flags. They are
                                // saved to preferences, and the navigation drawer is rebuilt with
                                // the vehicle-list entry reselected. The two later keys are
                                // optional and default to an empty string.
                                if (!vehicleObject.isNull("fa")) {
                                    JSONArray tempArray = vehicleObject.getJSONArray("fa");
                                    JSONObject faObject = tempArray.getJSONObject(0);
                                    String staffFa = faObject.getString("staff");
                                    String vendorFa = faObject.getString("vendor");
                                    String customerFa = faObject.getString("customer");
                                    String vehicleFa = faObject.getString("vehicle");
                                    String route = faObject.getString("route");
                                    String tripsheet = faObject.getString("tripsheet");
                                    String speedalert = faObject.getString("speedalert");
                                    String pickuppoint = faObject.getString("pickuppoint");
                                    String consumer = faObject.getString("consumer");
                                    String trip = faObject.getString("trip");
                                    String tripsheetUnschedule = "";
                                    String personal_tracking = "";

                                    if(faObject.has("tripsheetunscheduled") && !faObject.isNull("tripsheetunscheduled"))
                                        tripsheetUnschedule = faObject.getString("tripsheetunscheduled");

                                    if(faObject.has(getString(R.string.fa_personal_tracking)) && !faObject.isNull(getString(R.string.fa_personal_tracking)))
                                        personal_tracking = faObject.getString(getString(R.string.fa_personal_tracking));
                                    pref.setFunctionalAccess(route ,vendorFa, staffFa, customerFa, vehicleFa,speedalert,tripsheet,pickuppoint,consumer,trip,tripsheetUnschedule,personal_tracking);
                                   ((MainActivity) mContext).updateDrawer();
                                    if (MainActivity.drawer!=null)
                                    {MainActivity.drawer.setSelection(AppString.KEY_VEHIVLELIST,false);}
                                }
                                // "info" is required. If it is missing, a JSONException is caught
                                // and logged, and the empty view and dialog cleanup below still
                                // run.
                                JSONArray vehicleInfoArray = vehicleObject.getJSONArray("info");
                                // A "drop" reply needs vehicleSpinner, which only
                                // openVehicleFilter binds, so this type is issued only from the
                                // filter sheet.
                                if (type.equals("drop")) {
                                    for (int i = 0; i < vehicleInfoArray.length(); i++) {
                                        JSONObject tempObject = vehicleInfoArray.getJSONObject(i);
                                        Item item2 = new Item();
                                        item2.setVehicleName(tempObject.getString("ModelName"));
                                        item2.setVendorName(tempObject.getString("VendorName"));
                                        item2.setDeviceId(tempObject.getString("deviceID"));
                                        item2.setVehicleId(tempObject.getString("vehicleID"));
                                        item2.setVregNo(tempObject.getString("Registration"));
                                        item2.setVSpeed(tempObject.getString("speed"));
                                        item2.setv_status(tempObject.getString("estatus"));
                                        item2.setVehicleStatus(tempObject.getString("status"));
                                        item2.setLastUpdated(tempObject.getString("updated_time"));
                                        item2.setLat(tempObject.getString("lat"));
                                        item2.setLang(tempObject.getString("lng"));
                                        item2.setAddress("");
                                        arrayOfList2.add(item2);
                                        // vList and arrayOfList2 grow together, so index j in one
                                        // refers to the same vehicle in the other.
                                        vList.add(item2.getVehicleName());
                                    }
                                    vehicleSpinner.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, vList));
                                    vehicleSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                            hideKeyboard(vehicleSpinner);
                                            String selectedItem = (String) adapterView.getItemAtPosition(i);
                                            int selectedIndex = 0;
                                            // Maps the picked name back to its index. The last
                                            // equal name wins, and index 0 is used if none
                                            // matches. Example: names [A, B, A] with A picked give
                                            // index 2.
                                            for (int j = 0; j < vList.size(); j++)
                                                if (selectedItem.equals(vList.get(j)))
                                                    selectedIndex = j;
                                            // The filter keeps the device id, not the vehicle id,
                                            // and Save sends it as did in the next list query.
                                            vId = arrayOfList2.get(selectedIndex).getDeviceId();
                                            Log.e("Selected vehicle is", selectedIndex + "-" + vId);

                                        }
                                    });
                                }
                                else if (type.equals("list")) {
                                    arrayOfList = new ArrayList<>();
                                    for (int i = 0; i < vehicleInfoArray.length(); i++) {
                                        JSONObject tempObject = vehicleInfoArray.getJSONObject(i);
                                        Item item = new Item();
                                        item.setVehicleName(tempObject.getString("ModelName"));
                                        item.setVendorName(tempObject.getString("VendorName"));
                                        item.setDeviceId(tempObject.getString("deviceID"));
                                        item.setVregNo(tempObject.getString("Registration"));
                                        item.setVSpeed(tempObject.getString("speed"));
                                        item.setVehicleId(tempObject.getString("vehicleID"));
                                        item.setv_status(tempObject.getString("estatus"));
                                        item.setVehicleStatus(tempObject.getString("status"));
                                        item.setLastUpdated(tempObject.getString("updated_time"));
                                        item.setLat(tempObject.getString("lat"));
                                        item.setLang(tempObject.getString("lng"));
                                        item.setAddress("");
                                        arrayOfList.add(item);
                                    }
                                    // Creates a new adapter over the fresh list rather than
                                    // notifying the old one.
                                    setAdapterToListview();

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                        } else {
                            showToast("No data found from web!!!");

                        }
                        // Attached here so the empty view appears only once a reply has come back.
                        listView.setEmptyView(empty);
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                        // The Refreshed toast shows only for swipe-driven loads.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                            Toast.makeText(mContext, "Refreshed", Toast.LENGTH_SHORT).show();

                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "" + error.getMessage());
                    // Shows the shared error message even when the fragment is gone. The view
                    // cleanup that follows is guarded.
                    MyApplication.getInstance().showErrorMessage(error);
                    if (isAdded()) {
                        listView.setEmptyView(empty);
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                }
            }) {

                @Override
                protected Map<String, String> getParams() {

                    // Every value is encrypted and hex-encoded, and did is sent only when a device
                    // id was chosen. If encryption throws, the empty catch returns whatever
                    // entries were already added.
                    Map<String, String> params = new HashMap<String, String>();

                    try {
                        Log.e("mobile", pref.getMobileNumber());
                        Log.e("uid", pref.getUserId());
                        Log.e("urole", pref.getUserRole());
                        Log.e("SID", pref.getSID());
                        Log.e("bid", selectedBid);
                        params.put("mobile", MCrypt.bytesToHex(cript.encrypt(pref.getMobileNumber())));
                        params.put("uid", MCrypt.bytesToHex(cript.encrypt(pref.getUserId())));
                        params.put("urole", MCrypt.bytesToHex(cript.encrypt(pref.getUserRole())));
                        params.put("SID", MCrypt.bytesToHex(cript.encrypt(pref.getSID())));
                        params.put("bid", MCrypt.bytesToHex(cript.encrypt(selectedBid)));
                        if (!selectedVid.equals("")) {
                            params.put("did", MCrypt.bytesToHex(cript.encrypt(selectedVid)));
                            Log.e("did", selectedVid);
                        }
                    } catch (Exception e) {
                    }

                    Log.e(TAG, "Posting params: " + params.toString());

                    return params;
                }
            };
            // Sets a 60-second timeout with Volley's default retry count and backoff; all three
            // requests in this class use the same policy.
            req.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Adding request to request queue
            req.setShouldCache(false);
            // Caching is turned off just above, so every load reaches the server through the
            // shared queue in MyApplication.
            MyApplication.getInstance().addToRequestQueue(req);
            // onPostExecute runs right after the request is queued, not after its reply.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    //AddVehicle Method to create new Vehicle
    private class AddVehicle extends AsyncTask<String, Void, String> {
        /**
         * Posts the encrypted form values that the Save handler stored, plus the session id.
         */
        @Override
        protected String doInBackground(String... str) {
            StringRequest req = new StringRequest(Request.Method.POST, Config.CHANGE_VEHICLE, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject vehicleInfoObject = jsonObject.getJSONObject("vehicleInfo");
                        String status = vehicleInfoObject.getString("status");
                        String msg = vehicleInfoObject.getString("msg");

                        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                        loadingView.setVisibility(View.GONE);

                        // A status of "0" keeps the sheet open for correction, and any other
                        // status closes it. The server's message is shown either way.
                        if (!status.equalsIgnoreCase("0")) {
                            mBottomSheetDialog.dismiss();
                        }

                    } catch (JSONException e) {
                        // A malformed reply hides the spinner but leaves the sheet open.
                        Toast.makeText(mContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        loadingView.setVisibility(View.GONE);
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Error: " + error.getMessage());
                    MyApplication.getInstance().showErrorMessage(error);
                    loadingView.setVisibility(View.GONE);
                }
            }) {

                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();
                    // These values were already encrypted by the Save handler; only SID is
                    // encrypted here.
                    params.put("vn", v_name);
                    params.put("rno", v_reg_no);
                    params.put("di", v_imei);
                    params.put("si", v_sim_no);
                    params.put("mobile", mob_no);
                    params.put("dn", driver_name);
                    try {
                        params.put("SID", MCrypt.bytesToHex(cript.encrypt(pref.getSID())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e("vn", v_name);
                    Log.e("rno", v_reg_no);
                    Log.e("di", v_imei);
                    Log.e("si", v_sim_no);
                    Log.e("mobile", mob_no);
                    Log.e("dn", driver_name);
                    Log.e("SID", pref.getSID());

                    Log.e(TAG, "Posting params: " + params.toString());

                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // Sets the form-encoded content type explicitly, next to the body built from
                    // getParams.
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }

            };

            req.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            req.setShouldCache(false);
            MyApplication.getInstance().addToRequestQueue(req);

            return null;
        }
    }

    /**
     * Skipped when the list or the context is missing. The adapter receives this fragment and
     * arrayOfList itself, so in-place socket edits to that list appear after notifyDataSetChanged.
     */
    public void setAdapterToListview() {
        if (listView != null && mContext != null) {
            objAdapter = new VehicleListAdapter((MainActivity) mContext, FragmentVList.this, R.layout.vehicle_list_row, arrayOfList);
            listView.setAdapter(objAdapter);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        // Once the activity exists, the toolbar is installed with the title stored under
        // vehicle_menu in the preference label map.
        super.onActivityCreated(savedInstanceState);
        ((MainActivity)mContext).setToolbar(toolbar,pref.getLabels().get("vehicle_menu"),(MainActivity) mContext);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other fragments before this screen's menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.menu_v_list, menu);
        final SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String searchkey) {
                // Submitting only hides the keyboard focus, because filtering already happened as
                // the user typed.
                searchViewAndroidActionBar.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (objAdapter != null) {
                    // Each keystroke narrows the rows through the adapter's filter. Until the
                    // first list reply creates the adapter, typing does nothing.
                    objAdapter.getFilter().filter(newText);
                    objAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_add_vehicle:
                addVehicle();
                return true;
            case R.id.action_filter:
                openVehicleFilter();
                return true;
            case R.id.action_search:
                // Search runs inside its action view, so the click is only consumed.
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }

    }

    /**
     * Opens the filter sheet and starts loading branches. The chosen ids build up across three
     * callbacks: the branch pick, the vehicle pick, and then Save, which runs a list query with
     * them.
     */
    private void openVehicleFilter() {
        bId = "0";
        vId = "";
        View bottomSheetView = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_vehicle_filter, null);
        AppCompatButton mCancel = (AppCompatButton) bottomSheetView.findViewById(R.id.cancel_button);
        AppCompatButton mSave = (AppCompatButton) bottomSheetView.findViewById(R.id.save_button);
        branchSpinner = (CustomAutoCompleteTextView) bottomSheetView.findViewById(R.id.searchBranch);
        vehicleSpinner = (CustomAutoCompleteTextView) bottomSheetView.findViewById(R.id.vehicleSelect);
        loadingbar = bottomSheetView.findViewById(R.id.loading_bar);
        // This dialog is a local, separate from the mBottomSheetDialog field, so AddVehicle's
        // reply never closes the filter sheet.
        final Dialog mBottomSheetDialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(bottomSheetView);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();
        mBottomSheetDialog.setCanceledOnTouchOutside(false);
        // The loading bar stays visible until the branch request answers or fails.
        loadingbar.setVisibility(View.VISIBLE);

        getBranchList();

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
            }
        });
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared text falls back to all branches and no device, even if a pick was made
                // earlier. Text typed without choosing from the dropdown keeps whatever id was
                // last set.
                if (branchSpinner.getText().toString().isEmpty())
                    bId = "0";
                if (vehicleSpinner.getText().toString().isEmpty())
                    vId = "";
                // Runs a normal list load with the progress dialog, replacing the main list.
                new VehicleList(bId, vId, "list", false).execute();
                mBottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * Fetches branches for the filter sheet and binds them to the branch dropdown. Picking a
     * branch triggers a "drop" VehicleList for that branch.
     */
    private void getBranchList() {
        branchList = new ArrayList<BranchItem>();
        bList = new ArrayList<>();
        branchItems = new ArrayList<BranchItem>();
        StringRequest strReq = new StringRequest(Request.Method.POST, Config.GET_BRANCH_LIST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "" + response);
                loadingbar.setVisibility(View.GONE);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject branchInfo = jsonObject.getJSONObject(getString(R.string.branchInfo));
                    // Branches are read only when the status equals "1" ignoring case. Otherwise
                    // the dropdown is bound to an empty list.
                    if (branchInfo.getString(getString(R.string.status)) != null && branchInfo.getString("status").equalsIgnoreCase("1")) {
                        JSONArray jsonArray = branchInfo.getJSONArray(getString(R.string.branch));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject tempObject = jsonArray.getJSONObject(i);
                            BranchItem obj = new BranchItem();

                            // optString yields an empty string for a missing key, so a row without
                            // a name still takes a slot in both parallel lists.
                            obj.setBranchName(tempObject.optString("branchName"));
                            obj.setBranchId(tempObject.optString("branchid"));

                            branchItems.add(obj);
                            bList.add(tempObject.optString("branchName"));
                        }
                    }
                    branchSpinner.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, bList));
                    branchSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            hideKeyboard(branchSpinner);
                            String selectedItem = (String) adapterView.getItemAtPosition(i);
                            int selectedIndex = 0;
                            for (int j = 0; j < bList.size(); j++)
                                if (selectedItem.equals(bList.get(j)))
                                    selectedIndex = j;
                            // Uses the same last-match lookup as the vehicle dropdown. Picking a
                            // branch clears any earlier vehicle choice and reloads that branch's
                            // vehicles.
                            bId = branchItems.get(selectedIndex).getBranchId();
                            vId = "";
                            Log.e("Selected branch is", selectedIndex + "-" + bId);
                            new VehicleList(bId, "", "drop", false).execute();
                        }
                    });
                    // Until a branch is picked, bId stays empty. Save turns it into "0" only when
                    // the branch text is empty.
                    bId = "";
                    // A single branch is chosen automatically, and its vehicles are loaded at once
                    // without the user picking.
                    if (branchItems.size() == 1) {
                        bId = branchItems.get(0).getBranchId();
                        branchSpinner.setText(branchItems.get(0).getBranchName());
                        new VehicleList(bId, "", "drop", false).execute();
                    }

                } catch (JSONException e) {
                    // On a parse failure the loading bar is already hidden, and the branch
                    // dropdown stays unbound.
                    Log.e("Error", "" + e.getMessage());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Dismiss the progress bar here as any error occurred.
                Log.e(TAG, "" + error.getMessage());
                MyApplication.getInstance().showErrorMessage(error);
                loadingbar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                try {
                    // Each value is encrypted and hex-encoded; if one throws, only the entries
                    // added before it are sent.
                    params.put("SID", MCrypt.bytesToHex(cript.encrypt(pref.getSID())));
                    params.put("uid", MCrypt.bytesToHex(cript.encrypt(pref.getUserId())));
                    params.put("urole", MCrypt.bytesToHex(cript.encrypt(pref.getUserRole())));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.e(TAG, "Posting params: " + params.toString());

                return params;
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        strReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Hides the soft keyboard once a dropdown item is picked. Nothing happens if the input service
     * is unavailable.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Called by the host through VehicleFragmentListener, this disconnects each socket field that
     * is set; socket1 is the only one this class assigns.
     */
    @Override
    public void onFragmentPause() {
        Log.e("OnPause", "vList");
            if (socket1 != null) socket1.disconnect();
            if (socket2 != null) socket2.disconnect();
            if (socket3 != null) socket3.disconnect();
            if (socket4 != null) socket4.disconnect();
    }

    @Override
    public void onFragmentResume() {
        Log.e("OnResume", "vList");
        connectVehicleListner();
    }

    public void connectVehicleListner() {
        try {
            String subId = pref.getSubId();
            // Pads the sub id to at least three digits. Example: "7" becomes "007", which gives
            // port 11007 below.
            while (subId.length() < 3)
                subId = "0" + subId;

            // The TLS context uses the trustManagers field and also becomes socket.io's
            // process-wide default.
            SSLContext mySSLContext = SSLContext.getInstance("TLS");
            mySSLContext.init(null, trustManagers, new SecureRandom());
            IO.setDefaultSSLContext(mySSLContext);

            final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            // Replaces the process-wide default verifier of HttpsURLConnection, so it affects
            // every later HTTPS connection that relies on the default. Only host names containing
            // one of two fixed substrings are passed to the previous default verifier; all other
            // hosts are rejected.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    if (s.contains("tracking-socket.example") || s.contains("google"))
                        return defaultVerifier.verify(s, sslSession);
                    else
                        return false;
                }
            });

            IO.Options opts = new IO.Options();
            opts.sslContext = mySSLContext;
            opts.secure = true;
            // The port is "11" followed by the padded sub id. A non-numeric sub id throws here,
            // and the outer catch logs it, leaving socket1 unchanged.
            opts.port = Integer.parseInt("11" + subId);
            Log.e("Vehicle Socket", " - " + Config.SERVER_SOCKET_VEHICLE_PT + subId);
            socket1 = IO.socket(Config.SERVER_SOCKET_VEHICLE_PT + subId, opts);
            // On each new transport, adds a fixed Origin header to the request headers that
            // transport sends.
            socket1.on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    final Transport transport = (Transport) args[0];

                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {

                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            // modify request headers
                            headers.put("Origin", Arrays.asList("https://tracking-socket.example:11"));
                        }
                    });
                }
            });

            // These lifecycle listeners only log and take no recovery action. socket.io's own
            // reconnection drives the retries they report.
            socket1.on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("VList:" + "110" + " Socket", "connect_error");
                    Exception e = (Exception) args[0];

                }
            });
            socket1.on("error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("VList:"+"110"+" Socket", "error");
                    Log.e("Socket", "error :" + (Exception) args[0]);


                }
            });
            socket1.on("reconnect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("VList:" + "110" + " Socket", "reconnect_error");
                    Exception e = (Exception) args[0];
                }
            });
            socket1.on("reconnecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("VList:" + "110" + " Socket", "reconnecting");
                }

            });
            socket1.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Sends a greeting on every connect event, including after reconnects.
                    socket1.emit("hi");
                    Log.e("VList:" + "110" + " Socket", "connect");
                    System.out.print(args);
                }
            });
            socket1.on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("VList:" + "110" + " Socket", "disconnect");

                }
            });
            socket1.connect();
            socket1.on("message", new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    try {

                        Log.e("110 recived ", "" + args[0]);
                        final JSONObject dataRecived = new JSONObject(args[0].toString());
                        // Only messages addressed to this session are handled: dn must equal the
                        // stored SID ignoring case, and fn must name the tracking update. Other or
                        // malformed messages are dropped or logged.
                        if (dataRecived.has("dn") && !TextUtils.isEmpty(dataRecived.getString("dn")) && dataRecived.getString("dn").equalsIgnoreCase(pref.getSID())) {
                            Log.e("Data recived", "Data recived for you from vlist:" + "s1");
                            if (dataRecived.getString("fn").equalsIgnoreCase("updatePersonnelTrackingData")) {
                                // The socket listener runs on socket.io's own thread. The list
                                // change is therefore posted to the activity's UI thread, and only
                                // while the fragment is attached.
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

                        }

                    } catch (Exception e) {
                        Log.e("Soc Err", "" + e.toString());
                    }
                }

            });
        } catch (Exception e) {
            Log.e("Socket Err", "" + e.toString());
        }
    }
        /**
         * Applies one live position to every list item whose device id equals imei ignoring case.
         * Items are changed in place and the adapter is notified, so this must run on the UI
         * thread.
         */
        private void updatePersonnelTrackingData(JSONObject dataRecived) throws JSONException {
            String did = dataRecived.getString("imei");
            String accIs = dataRecived.getString("acc_is");
            String speed = dataRecived.getString("speed");
            String lastUpdated = dataRecived.getString("date_time");
            String lat = dataRecived.getString("lat");
            String lng = dataRecived.getString("lng");
            String driver_phone = "";
            // The phone field is optional and defaults to an empty string.
            if (dataRecived.has("phone"))
                driver_phone = dataRecived.getString("phone");

            String function = dataRecived.getString("fn");
            // Nothing happens until a list reply has built the adapter.
            if (arrayOfList != null && objAdapter != null) {
                for (Item item : arrayOfList) {

                    if (item.getDeviceId().equalsIgnoreCase(did)) {
                        item.setDeviceId(did);
                        item.setv_status(accIs);
                        // When acc_is is "1", a speed above 1.5 means running and anything else
                        // idle; any other acc_is value means stopped. Example: acc_is "1" with
                        // speed "0.8" gives idle, and speed "12" gives running. A non-numeric
                        // speed throws only in the "1" case, after v_status has already been set.
                        item.setVehicleStatus(accIs.equals("1") ? Double.parseDouble(speed) > 1.5 ? "running" : "idle" : "stopped");
                        item.setLang(lng);
                        item.setLat(lat);
                        item.setVSpeed(speed);
                        // Reformats the timestamp from DATE_TIME_FORMAT_2 to DATE_TIME_FORMAT_5
                        // for display in the row.
                        item.setLastUpdated(DateTimeUtils.getFormattedDate(lastUpdated, DateTimeUtils.DATE_TIME_FORMAT_2, DateTimeUtils.DATE_TIME_FORMAT_5));

                        objAdapter.notifyDataSetChanged();

                    }//inner if end here
                }//loop end here
            }

    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Cancels pending requests filed under MyApplication.TAG when the fragment leaves its
        // activity.
        MyApplication.getInstance().cancelPendingRequests(MyApplication.TAG);
    }

    // Checks the server chain against the platform trust store, then the leaf certificate's validity period
    private TrustManager[] trustManagers = {
            new X509TrustManager() {
                // Reports no accepted issuers.
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {}
                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType)
                        throws CertificateException {
                    try {
                        // Every X509 trust manager from the platform factory must accept the
                        // chain, and each one throws on rejection.
                        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        factory.init((KeyStore) null);
                        for (TrustManager manager : factory.getTrustManagers()) {
                            if (manager instanceof X509TrustManager)
                                ((X509TrustManager) manager).checkServerTrusted(certs, authType);
                        }
                        // Also requires the leaf certificate to be inside its validity window now.
                        // An empty chain fails here on the index.
                        certs[0].checkValidity(); }
                    catch (Exception e) {
                        // Any failure, including one from the factory, becomes a single
                        // CertificateException with a fixed message, and the cause is not kept.
                        throw new CertificateException("Certificate not valid or trusted."); }}}};
}
