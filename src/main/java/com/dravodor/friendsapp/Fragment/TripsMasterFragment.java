/*
 * Shows a list of trips loaded from the server, with a bottom-sheet filter that narrows the list
 * by branch and trip, pull-to-refresh, and text filtering from the action-bar search. Each load
 * runs a TripList task whose background step only queues a Volley POST with encrypted, hex-encoded
 * parameters. The response callback stores functional-access flags in PrefManager and rebuilds the
 * drawer. In "drop" mode it then fills the trip dropdown; in "list" mode it rebuilds the list
 * adapter. The fields bId, bName and tripId are set by dropdown picks and read by the sheet's save
 * button. The sheet must be inflated by openTripFilter before getBranchList or a "drop" response
 * touches its views.
 */
package com.dravodor.friendsapp.Fragment;

import android.app.Activity;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.Adapter.TripMasterAdapter;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.DataItem.BranchItem;
import com.dravodor.friendsapp.DataItem.Trip;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.helper.CustomAutoCompleteTextView;
import com.dravodor.friendsapp.utill.AppString;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.MCrypt;
import com.dravodor.friendsapp.utill.PrefManager;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripsMasterFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Log tag for this fragment, also used by the static hideSoftKeyboard, which has no instance
     * to log from.
     */
    private static final String TAG = "Route";
    private ProgressDialog pDialog;
    /**
     * branchItems matches bList index for index, and tripItems matches rList the same way. Each
     * name list feeds a dropdown, and its item list supplies the id for the picked name.
     */
    ArrayList<BranchItem> branchItems, tripItems;
    ArrayList<String> bList, rList;
    /**
     * "0" here and in tripId means no filter, and an empty bName means no branch; these values are
     * sent as request parameters when the filter is saved.
     */
    private String bId = "0";
    private String bName = "";
    private String tripId = "0";
    Context mContext;
    /**
     * These views belong to the filter sheet currently open; each openTripFilter call inflates a
     * new sheet and points these fields at its views.
     */
    View loadingbar2;
    CustomAutoCompleteTextView branchSpinner, tripSpinner;
    ListView listView;
    SwipeRefreshLayout refreshLayout;
    View emptyView;
    PrefManager prefMr;
    TripMasterAdapter objAdapter;
    private MCrypt encrypt;

    /**
     * Does nothing when no view has focus; any exception is logged rather than thrown, so a touch
     * handler calling this cannot crash.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentFocusView = activity.getCurrentFocus();
            if (inputMethodManager != null && currentFocusView != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Hide keyboard Error:" + e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is kept as the context; later code casts it to MainActivity, so this
        // fragment only works inside that activity.
        mContext = getActivity();
        prefMr = new PrefManager(mContext);
    }

    private Toolbar toolbar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_master, container, false);
        // Walks the whole inflated tree so that a tap on any non-text view hides the soft
        // keyboard.
        setupUI(view);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // One progress dialog per view, shown by TripList unless the load is a swipe refresh; it
        // is not cancelable, so it stays until a response or error callback dismisses it.
        pDialog = new ProgressDialog(getActivity());
        encrypt = new MCrypt();
        setHasOptionsMenu(true);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setIndeterminate(true);
        pDialog.setTitle("Loading...");
        pDialog.setMessage("Please Wait....");
        pDialog.setCancelable(false);
        listView = (ListView) view.findViewById(R.id.listview);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        emptyView = view.findViewById(R.id.empty_view);
        refreshLayout.setOnRefreshListener(this);
        ImageView contentImageView = (ImageView) view.findViewById(R.id.resEmptyStateImageView);
        TextView contentTextView = (TextView) view.findViewById(R.id.resEmptyStateContentTextView);
        IconicsDrawable icon = new IconicsDrawable(mContext)
                .icon(FontAwesome.Icon.faw_exclamation_triangle);
        contentImageView.setImageDrawable(icon);
        contentTextView.setText(R.string.empty_text_trip);
        // Starts empty so the field is non-null before the first list response replaces it.
        arrayOfList = new ArrayList<Trip>();

        // Initial load with trip "0", branch "0", no branch name and "list" mode, which asks for
        // the unfiltered trip list and clears the toolbar subtitle.
        new TripList("0", "0", "", "list").execute();
        MaterialSearchView searchView = (MaterialSearchView) view.findViewById(R.id.search_view);
        // The listeners on this search view return false and only log query changes; list
        // filtering is done by the action-bar SearchView set up in onCreateOptionsMenu.
        searchView.setHint("Search Branch/ Vehicle");
        searchView.setVoiceSearch(true);

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;

            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.e("query is", newText + "");

                return false;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {

            }

            @Override
            public void onSearchViewClosed() {


            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) mContext).setToolbar(toolbar, prefMr.getLabels().get("trip_master_menu"), getActivity());
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears existing items first so entries added by the activity or earlier fragments are
        // not shown twice next to this fragment's menu.
        menu.clear();
        // Inflate the menu items for use in the action bar
        menuInflater.inflate(R.menu.menu_route_list, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit only drops focus to close the keyboard, since filtering is already
                // applied on every text change.
                searchViewAndroidActionBar.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter exists only after the first list response, so typing before then
                // filters nothing.
                if (objAdapter != null) {
                    objAdapter.getFilter().filter(newText);
                    objAdapter.notifyDataSetChanged();
                }

                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menu_id = item.getItemId();
        switch (menu_id) {
            // The search item is handled by its action view; returning true consumes the click
            // here.
            case R.id.action_search: {
                return true;
            }
            case R.id.action_filter: {
                openTripFilter();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);


    }

    /**
     * Resets the branch and trip picks so each sheet starts unfiltered, then inflates the route
     * picker layout, hides its date filter and relabels the second field for trips.
     */
    private void openTripFilter() {
        bId = "0";
        tripId = "0";
        bName = "";

        // The cast requires the host to be MainActivity, as with the other casts of mContext in
        // this fragment.
        View bottomheetView = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_route_picker, null);
        AppCompatButton cancel_button = (AppCompatButton) bottomheetView.findViewById(R.id.cancel_button);
        AppCompatButton save_button = (AppCompatButton) bottomheetView.findViewById(R.id.save_button);
        final View dateFilterLayout = bottomheetView.findViewById(R.id.date_filter);
        loadingbar2 = bottomheetView.findViewById(R.id.loading_bar);
        branchSpinner = bottomheetView.findViewById(R.id.searchBranch);
        tripSpinner = bottomheetView.findViewById(R.id.tripSelect);
        dateFilterLayout.setVisibility(View.GONE);
        TextInputLayout selectRouteNameLayout = (TextInputLayout) bottomheetView.findViewById(R.id.selectRouteNameLayout);
        selectRouteNameLayout.setHint("Select trip");
        final Dialog mBottomSheetDialog = new Dialog(mContext,
                R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(bottomheetView);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();
        // Called only after loadingbar2 and branchSpinner point at this sheet's views, because the
        // request and its callback use them.
        getBranchList();
        // Touches outside the sheet do not close it; back still does, since the dialog is
        // cancelable.
        mBottomSheetDialog.setCanceledOnTouchOutside(false);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });

        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // An emptied field clears an earlier pick. For example, choosing a branch and then
                // deleting its text sends bId "0". Typed text that was never picked from the
                // dropdown leaves the ids as they were.
                if (branchSpinner.getText().toString().isEmpty()) {
                    bId = "0";
                    bName = "";
                }
                if (tripSpinner.getText().toString().isEmpty()) {
                    tripId = "0";

                }
                Log.d("tripFilter", "-" + tripId + "," + bId + "," + bName + ",list");
                // For example, with branch "5" picked and no trip, this runs TripList("0", "5",
                // name, "list"), which sets the subtitle to the branch name and reloads the list.
                new TripList(tripId, bId, bName, "list").execute();
                mBottomSheetDialog.dismiss();

            }
        });
    }

    /**
     * POSTs the user's session, id and role to the branch endpoint, fills bList and branchItems,
     * and wires the branch dropdown. When exactly one branch comes back, it preselects that branch
     * and loads its trips.
     */
    private void getBranchList() {
        loadingbar2.setVisibility(View.VISIBLE);
        bList = new ArrayList<String>();
        branchItems = new ArrayList<BranchItem>();
        StringRequest strReq = new StringRequest(Request.Method.POST, Config.GET_BRANCH_LIST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "" + response);
                // The loading bar is hidden as soon as any response arrives, before parsing, so a
                // parse failure still clears it.
                loadingbar2.setVisibility(View.GONE);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Expected shape: an outer object under the branchInfo key holding a status
                    // and a branch array. getString throws JSONException when a key is absent; the
                    // catch below then leaves the dropdown without an adapter.
                    JSONObject responseObj = jObj.getJSONObject(getString(R.string.branchInfo));
                    if (responseObj.getString(getString(R.string.status)) != null) {
                        // Only status "1" fills the lists; any other status leaves them empty, so
                        // the dropdown gets an adapter with no entries.
                        if (responseObj.getString("status").equalsIgnoreCase("1")) {
                            JSONArray branchData = responseObj.getJSONArray(getString(R.string.branch));
                            for (int i = 0; i < branchData.length(); i++) {
                                JSONObject obj = branchData.getJSONObject(i);
                                BranchItem item = new BranchItem();
                                // optString returns an empty string for missing fields, so an
                                // entry without a name or id is still added and does not stop the
                                // loop.
                                item.setBranchName(obj.optString("branchName"));
                                item.setBranchId(obj.optString("branchid"));
                                branchItems.add(item);
                                bList.add(obj.optString("branchName"));
                            }

                        }
                    }


                    branchSpinner.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, bList));
                    branchSpinner.setOnItemClickListener(
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                    hideKeyboard(branchSpinner);
                                    String selectedItem = (String) parent.getItemAtPosition(pos);
                                    int position = 0;
                                    // The dropdown filters as the user types, so pos refers to the
                                    // filtered list; scanning names maps it back to the full list.
                                    // For example, with bList ["A","B","C"] and "C" typed, pos is
                                    // 0 but the scan gives index 2. With duplicate names the last
                                    // match wins, and with no match the index stays 0.
                                    for (int i = 0; i < bList.size(); i++) {
                                        if (selectedItem.equals(bList.get(i))) {
                                            position = i;
                                        }
                                    }
                                    bId = branchItems.get(position).getBranchId();
                                    bName = branchItems.get(position).getBranchName();
                                    Log.e("Selected branch is", bId + "-" + bName);
                                    // "drop" mode fetches only the selected branch's trips to fill
                                    // the trip dropdown; the main list is left as it was.
                                    new TripList("0", bId, bName, "drop").execute();
                                }
                            });
                    // The selection is reset after each branch load; a single branch is then
                    // chosen automatically, its name written into the field, and its trips
                    // requested, just as if the user had picked it.
                    bId = "0";
                    bName = "";
                    if (branchItems.size() == 1) {
                        bId = branchItems.get(0).getBranchId();
                        bName = branchItems.get(0).getBranchName();
                        Log.e("Spinner", branchSpinner.getAdapter().getItem(0).toString());
                        branchSpinner.setText(bList.get(0));
                        new TripList("0", bId, bName, "drop").execute();
                    }


                } catch (JSONException e) {
                    Log.e("Error", "" + e.getMessage());
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "" + error.getMessage());
                MyApplication.getInstance().showErrorMessage(error);
                loadingbar2.setVisibility(View.GONE);
            }
        }) {

            // Each value is encrypted and hex-encoded before posting. If encryption throws, the
            // stack trace is printed and whatever parameters were already added are still sent.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the branch url
                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getSID())));
                    params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserId())));
                    params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserRole())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "Posting params: " + params.toString());
                return params;
            }

        };
        // Allows 60 seconds per attempt with Volley's default retry count and backoff; caching is
        // turned off so every call reaches the server.
        strReq.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding String request to request queue
        strReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(strReq);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Recurses through the view tree. Each view that is not an EditText gets a touch listener that
     * hides the keyboard and returns false, so the touch still reaches the view's normal handling.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(getActivity());
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * AsyncTask whose background step only queues a Volley request and returns at once. The
     * parsing and view updates happen later in Volley's callbacks on the main thread, not in
     * onPostExecute. The type argument picks the mode: "drop" fills the trip dropdown and "list"
     * rebuilds the trip list.
     */
    private class TripList extends AsyncTask<String, Void, String> {
        final String selectedTripId;
        final String selectedBranchId;
        final String selectedBranch;
        String type;
        /**
         * Set true only by the swipe-refresh constructor, so the swipe spinner shows progress
         * instead of the blocking dialog.
         */
        boolean refresh = false;

        TripList(String selectedTripId, String selectedBranchId, String selectedBranch, String type) {
            this.selectedTripId = selectedTripId;
            this.selectedBranchId = selectedBranchId;
            this.type = type;
            this.selectedBranch = selectedBranch;
        }

        TripList(String selectedTripId, String selectedBranchId, String selectedBranch, String type, boolean refresh) {
            this.selectedTripId = selectedTripId;
            this.selectedBranchId = selectedBranchId;
            this.type = type;
            this.selectedBranch = selectedBranch;
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!refresh)
                pDialog.show();
            // The subtitle names the branch only for a "list" load with a branch name; a "drop"
            // load or an unfiltered load clears it.
            if (!selectedBranch.equals("") && type.equals("list"))
                ((MainActivity) mContext).getSupportActionBar().setSubtitle(selectedBranch + " branch");
            else
                ((MainActivity) mContext).getSupportActionBar().setSubtitle(null);


            // Each run starts fresh trip-name and trip-item lists, which a "drop" response fills;
            // the trip dropdown listener reads these fields when an item is clicked.
            rList = new ArrayList<String>();
            tripItems = new ArrayList<BranchItem>();
        }

        @Override
        protected String doInBackground(final String... args) {

            try {
                StringRequest strReq = new StringRequest(Request.Method.POST, Config.GET_TRIP_MASTER, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", "" + response);
                        // Skips all work once the fragment is detached, since getString and the
                        // view fields need an attached fragment.
                        if (isAdded()) {
                            // An empty body shows a toast and stops both progress indicators; the
                            // list and its adapter are left unchanged.
                            if (response == null || response.length() == 0) {
                                Toast.makeText(mContext, "No data found from web!!!", Toast.LENGTH_LONG).show();
                                if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
                                refreshLayout.setRefreshing(false);
                            } else {
                                try {

                                    JSONObject jObj = new JSONObject(response);
                                    JSONObject tripInfoObj = jObj.getJSONObject(getString(R.string.tripInfo));
                                    // The first element of "fa" carries the functional-access
                                    // flags. The first ten keys are read with getString, so a
                                    // missing one throws and skips the rest of parsing. The last
                                    // two default to an empty string when absent or null.
                                    JSONObject fa = tripInfoObj.getJSONArray("fa").getJSONObject(0);
                                    String staff = fa.getString("staff");
                                    String vendor = fa.getString("vendor");
                                    String customer = fa.getString("customer");
                                    String vehicle = fa.getString("vehicle");
                                    String route = fa.getString("route");
                                    String tripsheet = fa.getString("tripsheet");
                                    String speedalert = fa.getString("speedalert");
                                    String pickupPoint = fa.getString("pickuppoint");
                                    String consumer = fa.getString("consumer");
                                    String trip = fa.getString("trip");
                                    String tripsheetUnscheduled = (!fa.has("tripsheetunscheduled") || fa.isNull("tripsheetunscheduled")) ? "" : fa.getString("tripsheetunscheduled");
                                    String personalTracking = (!fa.has(getString(R.string.fa_personal_tracking)) || fa.isNull(getString(R.string.fa_personal_tracking))) ? "" : fa.getString(getString(R.string.fa_personal_tracking));


                                    // Access flags are stored and the drawer rebuilt before the
                                    // mode is checked, so both "drop" and "list" responses refresh
                                    // them.
                                    prefMr.setFunctionalAccess(route, vendor, staff, customer, vehicle, speedalert, tripsheet, pickupPoint, consumer, trip, tripsheetUnscheduled, personalTracking);
                                    ((MainActivity) mContext).updateDrawer();
                                    // After the drawer is rebuilt, the trip master entry is
                                    // selected again, but only when the static drawer reference
                                    // exists.
                                    if (MainActivity.drawer != null)
                                        MainActivity.drawer.setSelection(AppString.KEY_TRIP_MASTER, false);
                                    Log.d("type list", "-" + type);
                                    // In "drop" mode only the dropdown is filled. Execution then
                                    // still reaches the adapter rebuild after the try block with
                                    // the existing arrayOfList, so the visible list is rebuilt
                                    // with the same trips.
                                    if (type.equalsIgnoreCase("drop")) {
                                        JSONArray tripData = tripInfoObj.getJSONArray("trip");
                                        Log.e("TripList", "Drop");
                                        for (int i = 0; i < tripData.length(); i++) {
                                            JSONObject obj = tripData.getJSONObject(i);
                                            BranchItem item = new BranchItem();
                                            item.setTripName(obj.optString("tripName"));
                                            item.setTripId(obj.optString("trip_id"));
                                            tripItems.add(item);
                                            rList.add(obj.optString("tripName"));
                                        }
                                        Log.d("rlist", "" + rList.size());
                                        // Moves focus to the trip field once its suggestions are
                                        // ready.
                                        tripSpinner.requestFocus();
                                        Log.d("rlist", "" + rList.size());
                                        tripSpinner.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, rList));

                                        tripSpinner.setOnItemClickListener(
                                                new AdapterView.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                                        hideKeyboard(tripSpinner);
                                                        String selectedItem = (String) parent.getItemAtPosition(pos);
                                                        int position = 0;
                                                        // Uses the same name scan as the branch dropdown to
                                                        // turn a filtered position into an index in rList
                                                        // and tripItems.
                                                        for (int i = 0; i < rList.size(); i++) {
                                                            if (selectedItem.equals(rList.get(i))) {
                                                                position = i;
                                                            }
                                                        }

                                                        // Only tripId changes here; it takes effect when the
                                                        // save button starts a "list" load.
                                                        tripId = tripItems.get(position).getTripId();
                                                        Log.e("Selected trip is", position + "-" + tripId);


                                                    }
                                                });
                                    } else if (type.equalsIgnoreCase("list")) {
                                        // A new list replaces the old one on every "list"
                                        // response. isNull is true for an absent or null "trip"
                                        // key, which leaves the list empty so the empty view
                                        // appears.
                                        arrayOfList = new ArrayList<Trip>();
                                        Log.e("TripList", "List");
                                        if (!tripInfoObj.isNull("trip")) {
                                            JSONArray tripArray = tripInfoObj.getJSONArray("trip");
                                            for (int i = 0; i < tripArray.length(); i++) {
                                                JSONObject jsonobj = tripArray.getJSONObject(i);
                                                // Every trip field is read with getString, so one
                                                // missing field throws. arrayOfList then keeps only
                                                // the trips parsed before it, and the adapter below
                                                // shows those.
                                                String tid = jsonobj.getString("trip_id");
                                                String tripName = jsonobj.getString("tripName");
                                                String routeName = jsonobj.getString("routeName");
                                                String vehicleName = jsonobj.getString("vehicleName");
                                                String driverName = jsonobj.getString("driverName");
                                                String startTime = jsonobj.getString("startTime");
                                                String routeId = jsonobj.getString("routeID");
                                                String vehicleId = jsonobj.getString("vehicleID");
                                                String driverId = jsonobj.getString("driverID");
                                                String vehicleRegNo = jsonobj.getString("vehicleRegNo");
                                                Trip tripItem = new Trip();
                                                tripItem.setTripId(tid);
                                                tripItem.setTripName(tripName);
                                                tripItem.setRouteId(routeId);
                                                tripItem.setRouteName(routeName);
                                                tripItem.setDriverId(driverId);
                                                tripItem.setDriverName(driverName);
                                                tripItem.setVid(vehicleId);
                                                tripItem.setvName(vehicleName);
                                                tripItem.setStartTime(startTime);
                                                tripItem.setRegNo(vehicleRegNo);
                                                arrayOfList.add(tripItem);
                                            }
                                        }
                                    }


                                } catch (Exception e) {
                                    Log.e("Exception", "TripMaster - " + e.toString());
                                }
                                // Runs even after a parse exception, so the list always reflects
                                // whatever arrayOfList holds at that point.
                                objAdapter = new TripMasterAdapter(getActivity(), R.layout.trip_master_list_row, arrayOfList);
                                listView.setAdapter(objAdapter);
                                listView.setEmptyView(emptyView);
                                if (pDialog != null && pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }
                                // The "Refreshed" toast appears only when the load came from a
                                // swipe, because only then is the refresh indicator active.
                                if (refreshLayout.isRefreshing()) {
                                    refreshLayout.setRefreshing(false);
                                    Toast.makeText(mContext, "Refreshed", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);
                        if (isAdded()) {
                            // On a network error the current adapter is kept; the empty view is
                            // attached so an empty list shows the placeholder.
                            listView.setEmptyView(emptyView);
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {
                        // Posting parameters to the trip master url
                        Map<String, String> params = new HashMap<String, String>();
                        try {
                            Log.e("tid", selectedTripId);
                            Log.e("uid", prefMr.getUserId());
                            Log.e("urole", prefMr.getUserRole());
                            Log.e("bid", selectedBranchId);
                            params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getSID())));
                            // Five values are sent, each encrypted and hex-encoded: session, trip,
                            // user, role and branch. Trip and branch are "0" for an unfiltered
                            // request.
                            params.put("tid", MCrypt.bytesToHex(encrypt.encrypt(selectedTripId)));
                            params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserId())));
                            params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserRole())));
                            params.put("bid", MCrypt.bytesToHex(encrypt.encrypt(selectedBranchId)));


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e(TAG, "Posting params: " + params.toString());
                        return params;
                    }

                };
                // Trip requests allow 6 seconds per attempt, compared with 60 seconds for the
                // branch request, both with Volley's default retries and backoff.
                strReq.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Adding String request to request queue
                strReq.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(strReq);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The result is not used; onPostExecute runs right after the request is queued, before
            // any response.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Backing list for the trip adapter; each "list" response builds a new one, so an adapter made
     * earlier keeps its own list.
     */
    List<Trip> arrayOfList;

    @Override
    public void onRefresh() {

        // Swipe refresh reloads the unfiltered list in refresh mode, which drops any branch or
        // trip filter and its subtitle.
        new TripList("0", "0", "", "list", true).execute();

    }


    /**
     * Hides the keyboard from the given view's window; HIDE_NOT_ALWAYS leaves it open if it was
     * shown with the forced flag.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


}
