/*
 * Shows consumers in a pull-to-refresh list and lets the user filter them or assign one a route
 * and pickup point through bottom-sheet dialogs. Every list and action is backed by a POST request
 * on the app's Volley queue, with each parameter encrypted by MCrypt and hex-encoded. The
 * ConsumerList task loads the main list when the view is created, on swipe refresh, after a filter
 * is saved and after a successful assignment; in "drop" mode it instead fills the filter dialog's
 * consumer dropdown. Assigning chains branch list, routes for a branch, pickup points for a route,
 * then assignRouteForConsumer. Dialog callbacks pass selections through shared fields, and one
 * ProgressDialog is shared by the requests.
 */
package com.dravodor.friendsapp.Fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.dravodor.friendsapp.Adapter.ConsumerAdapter;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.DataItem.BranchItem;
import com.dravodor.friendsapp.DataItem.ConsumerItem;
import com.dravodor.friendsapp.DataItem.PickupPointItem;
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

/**
 * Acts as the click listener for row buttons, because ConsumerAdapter is given this fragment when
 * it is built. Most fields are per-dialog state that the request callbacks read and overwrite, so
 * only one filter or assign dialog should be in use at a time.
 */
public class ConsumerFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "Consumer list";
    /**
     * Consumers shown in the main ListView. It is replaced, not cleared, on each "list" response,
     * and the adapter built then wraps the new list.
     */
    List<ConsumerItem> arrayOfList;
    /**
     * Consumers from the last "drop" fetch, kept in the same order as cList so that a dropdown
     * name can be mapped back to its consumer id.
     */
    private ArrayList<ConsumerItem> arrayOfList2;
    MCrypt encrypt;
    PrefManager pref;
    Context mContext;
    private ProgressDialog pDialog;
    private Toolbar toolbar;
    View loadingbar;
    /**
     * tripId and bId hold the route and branch picked in the assign dialog, and tId and cId hold
     * the route and consumer picked in the filter dialog. "0" means nothing is picked.
     */
    String tripId, tId, cId, bId;
    ArrayList<Trip> routeList = new ArrayList<>();
    /**
     * Name lists shown in the dropdowns. Each runs parallel to an item list: tList to tripItems,
     * tList2 to trips, pList to ppList and bList to branchList, so index a in one matches index a
     * in the other.
     */
    ArrayList<String> tList, tList2, pList, bList;
    ArrayList<String> cList;
    ArrayList<Trip> tripItems;
    ArrayList<BranchItem> trips, branchList;
    ArrayList<PickupPointItem> ppList;
    CustomAutoCompleteTextView tripSpinner;
    CustomAutoCompleteTextView tripSpinner2;
    CustomAutoCompleteTextView branchSpinner;
    CustomAutoCompleteTextView consumerSpinner;
    CustomAutoCompleteTextView ppSpinner;
    View loadingbar2;
    /**
     * Pickup point chosen in the assign dialog. The empty string and "0" both count as unset when
     * Save is pressed.
     */
    String ppId = "";
    ListView listView;
    ConsumerAdapter objAdapter;
    View emptyView;
    SwipeRefreshLayout refreshLayout;

    public ConsumerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = new PrefManager(getActivity());
        mContext = getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called and the toolbar search and filter items
        // appear.
        setHasOptionsMenu(true);
        // Shared by every getParams override in this fragment. All request parameters are
        // encrypted with this instance before being hex-encoded.
        encrypt = new MCrypt();
        View view = inflater.inflate(R.layout.fragment_consumer, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        pDialog = new ProgressDialog(getActivity());
        listView = view.findViewById(R.id.listview);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        emptyView = view.findViewById(R.id.empty_view);
        ImageView emptyStateImage = (ImageView) view.findViewById(R.id.resEmptyStateImageView);
        TextView emptyStateTextView = (TextView) view.findViewById(R.id.resEmptyStateContentTextView);
        emptyStateImage.setImageDrawable(new IconicsDrawable(getActivity())
                .icon(FontAwesome.Icon.faw_exclamation_triangle));
        // Builds the empty-state text from the configurable "consumer_menu" label. For example, a
        // label of "Student" gives "No Student(s) Found.", while an empty label gives "No data
        // found.".
        emptyStateTextView.setText(!pref.getLabels().get("consumer_menu").isEmpty() ? "No " + pref.getLabels().get("consumer_menu") + "(s) Found." : "No data found.");
        final MaterialSearchView searchView = view.findViewById(R.id.search_view);
        arrayOfList = new ArrayList<ConsumerItem>();
        searchView.setHint("Search Route/ Consumer");
        searchView.setVoiceSearch(true);
        // Only logs the typed text and returns false. The consumer list is filtered through the
        // toolbar SearchView set up in onCreateOptionsMenu.
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.e("query is", "" + newText);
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

        // A swipe reloads the whole list with "0" for both route and consumer. refresh=true stops
        // the ProgressDialog from opening, because the SwipeRefreshLayout shows its own indicator,
        // which the response handler then turns off.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new ConsumerList("0", "0", "list", true).execute();
            }
        });

        // Initial load of the full list. Here refresh is false, so the blocking ProgressDialog is
        // shown until the response arrives.
        new ConsumerList("0", "0", "list", false).execute();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Asks MyApplication to cancel requests pending under its TAG once the fragment leaves its
        // activity. The response handlers here also check isAdded() before touching views.
        MyApplication.getInstance().cancelPendingRequests(MyApplication.TAG);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setToolbar(toolbar, pref.getLabels().get("consumer_menu"), getActivity());
    }

    @Override
    public void onClick(View view) {
        // Only the add-route button is handled. That button must carry its ConsumerItem under the
        // R.id.tag_consumer tag, or the cast in assignRoute's argument fails.
        switch (view.getId()) {

            case R.id.add_route:
                assignRoute((ConsumerItem) view.getTag(R.id.tag_consumer));
                break;
        }
    }

    private void showToast(String mes) {
        Toast.makeText(mContext, mes, Toast.LENGTH_SHORT).show();
    }

    public void assignRoute(final ConsumerItem cItem) {
        // Resets the dialog's route and branch selections so that a pick left from an earlier
        // dialog cannot pass the Save check.
        tripId = "0";
        bId = "0";
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.bottomsheet_assign_route, null);
        TextView consumer_name = (TextView) dialogView.findViewById(R.id.cosumer_name);
        consumer_name.setText("Assign Route for " + cItem.getName());
        // The spinners and loading bar are stored in fields rather than locals, because the
        // branch, route and pickup callbacks fill them after their requests return.
        branchSpinner = dialogView.findViewById(R.id.select_branch);
        tripSpinner2 = dialogView.findViewById(R.id.select_route);
        ppSpinner = dialogView.findViewById(R.id.select_pickup);
        loadingbar2 = dialogView.findViewById(R.id.loading_bar);
        final AppCompatButton cancelButton = (AppCompatButton) dialogView.findViewById(R.id.cancel_button);
        final AppCompatButton saveButton = (AppCompatButton) dialogView.findViewById(R.id.save_button);
        final Dialog mBottomSheetDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(dialogView);
        // Back can still dismiss the sheet, but setCanceledOnTouchOutside(false) below stops a
        // stray tap outside from closing it while lists load.
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mBottomSheetDialog.show();
        mBottomSheetDialog.setCanceledOnTouchOutside(false);
        loadingbar2.setVisibility(View.VISIBLE);
        // Starts the chain branch → routes → pickup points. The loading bar stays visible until
        // the branch response or error hides it.
        getBranchList();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A route must be chosen before a pickup point. Both checks treat "" and "0" as
                // unset, because tripId starts at "0" and ppId is reset to "" when a branch's
                // routes load.
                if (tripId.equals("") || tripId.equals("0")) {
                    showToast("Please select route");
                } else if (ppId.equals("") || ppId.equals("0")) {
                    showToast("Please select pickup point");
                } else {
                    // The dialog closes at once, without waiting for the server. The result is
                    // reported by toast from assignRouteForConsumer.
                    assignRouteForConsumer(cItem.getCid(), tripId, ppId);
                    mBottomSheetDialog.dismiss();
                }
            }
        });
    }

    /**
     * Posts the consumer id, route id and pickup id, and reports the outcome. On status "1" it
     * reloads the full consumer list so that the row shows its new route.
     */
    private void assignRouteForConsumer(final String conId, final String tId, final String pid) {
        pDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Config.ASSIGN_ROUTE_FOR_CONSUMER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                Log.e("response", "" + response);
                if (response != null && response.length() != 0) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        // Expects a body such as {"vehicleInfo":{"status":"1","msg":"..."}}. A
                        // missing key throws, and the catch below only logs it, so the user sees
                        // no toast in that case.
                        JSONObject jResponse = jObject.getJSONObject("vehicleInfo");
                        // A toast is shown only when msg is non-empty. Status "1" then gets a
                        // fixed success text, and any other status shows the server's msg.
                        if (jResponse.getString("msg") != null && !jResponse.getString("msg").equals("")) {
                            if (jResponse.getString("status").equals("1")) {
                                showToast("Route assigned successfully.");
                            } else {
                                showToast(jResponse.getString("msg"));
                            }
                        }
                        if (jResponse.getString("status").equals("1")) {
                            // The reload uses refresh=false, so the ProgressDialog opens again
                            // while the list is refetched.
                            new ConsumerList("0", "0", "list", false).execute();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showToast("No data found from web!!!");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "" + error.getMessage());
                MyApplication.getInstance().showErrorMessage(error);
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                try {
                    Log.e("cid", conId);
                    Log.e("rid", tId);
                    Log.e("pid", pid);

                    // If an encryption step throws, the catch skips the keys after it, and the
                    // request is still sent with only the keys added so far.
                    params.put("cid", MCrypt.bytesToHex(encrypt.encrypt(conId)));
                    params.put("rid", MCrypt.bytesToHex(encrypt.encrypt(tId)));
                    params.put("pid", MCrypt.bytesToHex(encrypt.encrypt(pid)));
                    params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(pref.getSID())));

                } catch (Exception e) {
                    Log.e(TAG, "on Post" + e.toString());
                }
                Log.e(TAG, "Posting params: " + params.toString());

                return params;
            }

        };


        // Allows a 60 000 ms timeout with Volley's default retry count and backoff. Caching is
        // turned off so that every call reaches the server.
        strReq.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        strReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(strReq);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu before inflating this fragment's own, so the filter
        // and search actions are not duplicated.
        menu.clear();
        inflater.inflate(R.menu.menu_consumers_list, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        final SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(item);
        // Filters the current ConsumerAdapter as the text changes. Before the first "list"
        // response objAdapter is null, and typed text is then ignored.
        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Clearing focus on submit dismisses the keyboard. Returning true stops the
                // SearchView from running its default submit action.
                searchViewAndroidActionBar.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (objAdapter != null) {
                    objAdapter.getFilter().filter(newText);
                    objAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    /**
     * Opens the filter sheet. Picking a route fetches that route's consumers in "drop" mode, and
     * Save reloads the main list limited to the chosen route and consumer.
     */
    private void openConsumerFilter() {
        // Clears the previous filter. Until the trip response arrives, pressing Save reloads with
        // "0" for both ids.
        tId = "0";
        cId = "0";
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.bottomsheet_consumer_filter, null);
        final AppCompatButton cancelButton = (AppCompatButton) dialogView.findViewById(R.id.cancel_button);
        final AppCompatButton saveButton = (AppCompatButton) dialogView.findViewById(R.id.save_button);
        tripSpinner = dialogView.findViewById(R.id.searchRoute);
        consumerSpinner = dialogView.findViewById(R.id.consumerSelect);
        loadingbar = dialogView.findViewById(R.id.loading_bar);
        final Dialog mBottomSheetDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(dialogView);
        mBottomSheetDialog.setCancelable(true);

        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();
        mBottomSheetDialog.setCanceledOnTouchOutside(false);
        loadingbar.setVisibility(View.VISIBLE);
        getTripList();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An emptied text field means "no filter" for that field. If the field still holds
                // text that was typed but never picked from the list, the id set by the last pick
                // (or "" for the route) is sent instead.
                if (tripSpinner.getText().toString().isEmpty()) {
                    tId = "0";
                }
                if (consumerSpinner.getText().toString().isEmpty()) {
                    cId = "0";
                }
                new ConsumerList(tId, cId, "list", false).execute();
                mBottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * Fetches the user's trips for the filter dialog's route dropdown. The same response also
     * carries the functional-access flags, which are saved and used to rebuild the drawer.
     */
    private void getTripList() {
        routeList = new ArrayList<>();
        tList = new ArrayList<>();
        tripItems = new ArrayList<>();
        StringRequest postReq = new StringRequest(Request.Method.POST,
                Config.GET_TRIP_LIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String tripsheetAccess, vehicleAccess,
                                routeAccess, vendorAccess, staffAccess, customerAccess, pickupAccess, consumerAccess, tripAccess, speedAlertAccess, expensesAccess, personalTracking;
                        expensesAccess = "";
                        personalTracking = "";
                        Log.d(TAG, "" + response);
                        // Skips all view work when the fragment has been detached before the
                        // response arrives.
                        if (isAdded()) {
                            loadingbar.setVisibility(View.GONE);
                            JSONObject jObject;
                            try {
                                jObject = new JSONObject(response);
                                // Expects {"ts":{"fa":[{...}],"tripsheet":[...]}}. A missing
                                // required key throws to the catch, but the dropdown below is
                                // still set up with whatever trips were parsed before it.
                                JSONObject tripsheetInfo = jObject.getJSONObject("ts");
                                JSONArray funcAccess = tripsheetInfo.getJSONArray("fa");
                                JSONObject faObject = funcAccess.getJSONObject(0);
                                staffAccess = faObject.getString("staff");
                                vendorAccess = faObject.getString("vendor");
                                customerAccess = faObject.getString("customer");
                                vehicleAccess = faObject.getString("vehicle");
                                routeAccess = faObject.getString("route");
                                tripsheetAccess = faObject.getString("tripsheet");
                                speedAlertAccess = faObject.getString("speedalert");
                                pickupAccess = faObject.getString("pickuppoint");
                                consumerAccess = faObject.getString("consumer");
                                tripAccess = faObject.getString("trip");
                                // These two flags are optional. A missing or JSON-null value
                                // becomes "", while the other ten keys throw if absent.
                                expensesAccess = (faObject.has("tripsheetunscheduled") && !faObject.isNull("tripsheetunscheduled")) ? faObject.getString("tripsheetunscheduled") : "";
                                personalTracking = (faObject.has(getString(R.string.fa_personal_tracking)) && !faObject.isNull(getString(R.string.fa_personal_tracking))) ? faObject.getString(getString(R.string.fa_personal_tracking)) : "";
                                pref.setFunctionalAccess(routeAccess, vendorAccess, staffAccess, customerAccess, vehicleAccess, speedAlertAccess, tripsheetAccess, pickupAccess, consumerAccess, tripAccess, expensesAccess, personalTracking);
                                // updating drawer menu when any of func access changes
                                ((MainActivity) getActivity()).updateDrawer();
                                if (MainActivity.drawer != null) {
                                    MainActivity.drawer.setSelection(AppString.KEY_CONSUMER, false);
                                }
                                // A null "tripsheet" simply leaves the dropdown empty. Names and
                                // items are added in the same order so that they stay parallel.
                                if (!tripsheetInfo.isNull("tripsheet")) {

                                    JSONArray jsonArray = tripsheetInfo
                                            .getJSONArray("tripsheet");
                                    for (int c = 0; c < jsonArray.length(); c++) {
                                        JSONObject json_data = jsonArray
                                                .getJSONObject(c);
                                        Trip myTrip = new Trip();
                                        myTrip.setTripName(json_data
                                                .optString("trip_name"));
                                        myTrip.setTripId(json_data
                                                .optString("trip_id"));
                                        tripItems.add(myTrip);
                                        tList.add(json_data.optString("trip_name"));
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("Error", e.getMessage());
                                e.printStackTrace();
                            }
                            tripSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, tList));
                            tripSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                    hideKeyboard(tripSpinner);
                                    String item = (String) adapterView.getItemAtPosition(position);
                                    int index = 0;
                                    for (int a = 0; a < tList.size(); a++) {
                                        if (item.equals(tList.get(a))) {
                                            index = a;
                                        }
                                    }
                                    tId = tripItems.get(index).getTripId();
                                    Log.e("Selected trip is", "" + index + "-" + tId);
                                    // Loads the chosen route's consumers with type "drop", which
                                    // fills consumerSpinner instead of the main list.
                                    new ConsumerList(tId, "0", "drop", false).execute();
                                }
                            });
                            // Cleared once the trip list is ready, so tId is "" until a route is
                            // picked from the dropdown.
                            tId = "";

                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);
                        loadingbar.setVisibility(View.GONE);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(pref.getSID())));
                    params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserId())));
                    params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserRole())));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "Posting params: " + params.toString());
                return params;
            }
        };
        postReq.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        postReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(postReq);
    }

    /**
     * Fetches branches for the assign dialog. Picking a branch, or having exactly one, triggers
     * getTripListForBranch for that branch's routes.
     */
    private void getBranchList() {
        branchList = new ArrayList<>();
        bList = new ArrayList<>();
        StringRequest postReq = new StringRequest(Request.Method.POST,
                Config.GET_BRANCH_LIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "" + response);
                        // Unlike the trip-list handler, this one does not check isAdded() before
                        // using views or getString.
                        loadingbar2.setVisibility(View.GONE);
                        JSONObject jObject;
                        try {
                            jObject = new JSONObject(response);
                            JSONObject branchInfo = jObject.getJSONObject(getString(R.string.branchInfo));
                            // Branches are read only when status is "1". Any other status leaves
                            // both lists empty, and the dropdown is still attached with no
                            // entries.
                            if (branchInfo.getString(getString(R.string.status)) != null && branchInfo.getString("status").equalsIgnoreCase("1")) {
                                JSONArray branchArray = branchInfo.getJSONArray(getString(R.string.branch));
                                for (int a = 0; a < branchArray.length(); a++) {
                                    JSONObject branchObj = branchArray.getJSONObject(a);
                                    BranchItem branchItem = new BranchItem();
                                    branchItem.setBranchName(branchObj.optString("branchName"));
                                    branchItem.setBranchId(branchObj.optString("branchid"));
                                    branchList.add(branchItem);
                                    bList.add(branchObj.optString("branchName"));
                                }
                            }

                            branchSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, bList));
                            branchSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                    hideKeyboard(branchSpinner);
                                    String item = (String) adapterView.getItemAtPosition(position);
                                    int index = 0;
                                    for (int a = 0; a < bList.size(); a++) {
                                        if (item.equals(bList.get(a))) {
                                            index = a;
                                        }
                                    }
                                    // Uses the same name-to-index lookup as the other dropdowns:
                                    // the last equal name wins, and the index defaults to 0.
                                    bId = branchList.get(index).getBranchId();
                                    Log.e("Selected branch is", "" + index + "-" + bId);
                                    getTripListForBranch(bId);
                                }
                            });
                            // Reset before the auto-pick so that a branch id never survives from
                            // an earlier response.
                            bId = "0";
                            // a single branch is selected automatically
                            if (branchList.size() == 1) {
                                bId = branchList.get(0).getBranchId();
                                branchSpinner.setText(branchList.get(0).getBranchName());
                                getTripListForBranch(bId);
                            }
                        } catch (JSONException e) {
                            Log.e("Error", "" + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);
                        loadingbar2.setVisibility(View.GONE);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(pref.getSID())));
                    params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserId())));
                    params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserRole())));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "Posting params: " + params.toString());
                return params;
            }
        };
        postReq.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        postReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(postReq);
    }

    /**
     * Loads the routes of branch bid, each with its drop-point array, for the assign dialog. The
     * task only queues a Volley request; Volley delivers the listener on the main thread, where
     * trips and tList2 are filled.
     */
    private void getTripListForBranch(final String bid) {
        AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pDialog.show();
                // Fresh lists are created for each call, so routes from a previously chosen branch
                // are not mixed in.
                trips = new ArrayList<>();
                tList2 = new ArrayList<>();
            }

            @Override
            protected String doInBackground(String... strings) {
                StringRequest strReq = null;
                try {
                    strReq = new StringRequest(Request.Method.POST,
                            Config.GET_TRIP_DETAILS, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.e("response", "" + response);

                            if (response != null && response.length() != 0) {
                                try {
                                    JSONObject jObject = new JSONObject(response);
                                    // Expects the key named by R.string.tripInfoList to hold "fa"
                                    // plus a route array. A route without "droppointdetails"
                                    // throws, which stops the loop with the earlier routes kept.
                                    JSONObject tripInfo = jObject.getJSONObject(getString(R.string.tripInfoList));
                                    JSONObject faObject = tripInfo.getJSONArray("fa").getJSONObject(0);
                                    String staffAccess = faObject.getString("staff");
                                    String vendorAccess = faObject.getString("vendor");
                                    String customerAccess = faObject.getString("customer");
                                    String vehicleAccess = faObject.getString("vehicle");
                                    String routeAccess = faObject.getString("route");
                                    String tripsheetAccess = faObject.getString("tripsheet");
                                    String speedalertAccess = faObject.getString("speedalert");
                                    String pickuppointAccess = faObject.getString("pickuppoint");
                                    String consumerAccess = faObject.getString("consumer");
                                    String tripAccess = faObject.getString("trip");

                                    String tripsheetUnscheduled = (faObject.has("tripsheetunscheduled") && !faObject.isNull("tripsheetunscheduled")) ? faObject.getString("tripsheetunscheduled") : "";
                                    String personalTracking = (faObject.has(getString(R.string.fa_personal_tracking)) && !faObject.isNull(getString(R.string.fa_personal_tracking))) ? faObject.getString(getString(R.string.fa_personal_tracking)) : "";
                                    pref.setFunctionalAccess(routeAccess, vendorAccess, staffAccess, customerAccess, vehicleAccess, speedalertAccess, tripsheetAccess, pickuppointAccess, consumerAccess, tripAccess, tripsheetUnscheduled, personalTracking);
                                    // updating drawer menu when any of func access changes
                                    ((MainActivity) getActivity()).updateDrawer();
                                    if (MainActivity.drawer != null) {
                                        MainActivity.drawer.setSelection(AppString.KEY_CONSUMER, false);
                                    }
                                    JSONArray routes = tripInfo.getJSONArray(getString(R.string.route));
                                    for (int i = 0; i < routes.length(); i++) {
                                        final JSONObject obj = routes.getJSONObject(i);
                                        BranchItem item = new BranchItem();
                                        item.setTripName(obj.optString("trip_name"));
                                        item.setTripId(obj.optString("trip_id"));
                                        // The raw drop-point array is stored on the item and
                                        // parsed only when that route is picked.
                                        item.setDropPointArray(obj.getJSONArray("droppointdetails"));
                                        trips.add(item);
                                        tList2.add(obj.optString("trip_name"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (pDialog != null && pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }
                            } else {
                                showToast("No data found from web!!!");
                                // Covers an empty body: the dialog is dismissed and the lists stay
                                // empty.
                                pDialog.dismiss();
                            }

                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "" + error.getMessage());
                            MyApplication.getInstance().showErrorMessage(error);
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                        }
                    }) {

                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            try {
                                Log.e("uid", pref.getUserId());
                                Log.e("urole", pref.getUserRole());
                                Log.e("bid", bid);
                                params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(pref.getSID())));
                                params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserId())));
                                params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserRole())));
                                params.put("bid", MCrypt.bytesToHex(encrypt.encrypt(bid)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.e(TAG, "Posting params: " + params.toString());

                            return params;
                        }

                    };
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // doInBackground returns as soon as the request is queued, so onPostExecute does
                // not wait for the route response.
                strReq.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                strReq.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(strReq);
                return "";
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The adapter is built over the same tList2 list object that the response listener
                // adds route names to.
                tripSpinner2.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, tList2));
                // Clears any pickup point chosen earlier, so Save requires a new pick for the
                // newly loaded routes.
                ppId = "";
                Log.e("RouteList", "size:" + tList2.size());
                tripSpinner2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        hideKeyboard(tripSpinner2);
                        String item = (String) adapterView.getItemAtPosition(position);
                        int index = 0;
                        for (int a = 0; a < tList2.size(); a++) {
                            if (item.equals(tList2.get(a))) {
                                index = a;
                            }
                        }
                        // Sets the route that Save will send, then rebuilds the pickup dropdown
                        // from that route's stored drop points.
                        tripId = trips.get(index).getTripId();
                        Log.e("Selected trip is", "" + index + "-" + tripId);
                        ppList = new ArrayList<PickupPointItem>();
                        pList = new ArrayList<String>();
                        JSONArray dropPoints;
                        try {
                            dropPoints = trips.get(index).getDropPointArray();
                            // A null or empty drop-point array leaves the pickup dropdown empty. A
                            // point missing "dpid", "address" or "droptime" throws and ends the
                            // loop, keeping the points parsed before it.
                            if (dropPoints != null && dropPoints.length() > 0) {
                                for (int i = 0; i < dropPoints.length(); i++) {
                                    // Get current json object
                                    final JSONObject c = dropPoints.getJSONObject(i);
                                    PickupPointItem item_new = new PickupPointItem();
                                    // Each pickup item is tagged with the selected route id, and
                                    // its address doubles as the dropdown label that pList holds
                                    // at the same index.
                                    item_new.setRid(tripId);
                                    item_new.setPid(c.getString("dpid"));
                                    item_new.setName(c.getString("address"));
                                    item_new.setTime(c.getString("droptime"));
                                    ppList.add(item_new);
                                    pList.add(c.getString("address"));
                                }
                            }
                        } catch (JSONException ex) {
                            Log.e("Exc", ex.toString());
                        }
                        ppSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, pList));
                        ppSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                hideKeyboard(ppSpinner);
                                String item = (String) adapterView.getItemAtPosition(position);
                                int index = 0;
                                for (int a = 0; a < pList.size(); a++) {
                                    if (item.equals(pList.get(a))) {
                                        index = a;
                                    }
                                }
                                // The last name match wins here too, so two pickup points with the
                                // same address resolve to the later one.
                                ppId = ppList.get(index).getPid();
                                Log.e("Selected point is", ppId + "-" + ppList.get(index).getName());
                            }
                        });

                    }
                });
            }
        };
        asyncTask.execute();
    }

    /**
     * HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open. A null
     * InputMethodManager is skipped.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {

            case R.id.action_filter:
                openConsumerFilter();
                return true;
            // Returns true without further action, because the SearchView action view set up in
            // onCreateOptionsMenu handles the search itself.
            case R.id.action_search:

                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches consumers for route selectedTripId and consumer selectedCid. With type "list" it
     * rebuilds the main list; with type "drop" it fills the filter dialog's consumer dropdown. Any
     * other type only stores the access flags. The task queues a Volley request, and all work on
     * the result happens in the listener on the main thread.
     */
    private class ConsumerList extends AsyncTask<String, Void, String> {
        String type = "";
        String selectedTripId = "";
        String selectedCid = "";
        /**
         * When true the request comes from a swipe, so the ProgressDialog is not shown, and a
         * successful response ends with a "Refreshed" toast.
         */
        boolean refresh;

        ConsumerList(String selectedTripId, String selectedCid, String type, boolean refresh) {
            this.selectedTripId = selectedTripId;
            this.selectedCid = selectedCid;
            this.type = type;
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Sets up the shared ProgressDialog on every run, including refreshes, because other
            // requests show the same instance without configuring it.
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setIndeterminate(true);
            pDialog.setTitle("Loading...");
            pDialog.setMessage("Please Wait....");
            pDialog.setCancelable(false);
            if(!refresh) {
                pDialog.show();
            }
            Log.e("Tag", type + "," + selectedTripId + "," + selectedCid);
            // Both lists are replaced before the request is sent. For a "drop" run the consumer
            // dropdown therefore reflects only the latest route.
            arrayOfList2 = new ArrayList<ConsumerItem>();
            cList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(String... strings) {
            StringRequest strReq = null;
            try {
                strReq = new StringRequest(Request.Method.POST,
                        Config.GET_CONSUMER_LIST, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", "" + response);
                        if (isAdded()) {
                            if (response != null && response.length() != 0) {
                                try {
                                    JSONObject jObject = new JSONObject(response);
                                    // The "consumer" array is read before "fa". If it is missing,
                                    // the exception is thrown before the flags are saved and
                                    // before either list is built.
                                    JSONObject consumerInfo = jObject.getJSONObject(getString(R.string.consumerInfo));
                                    JSONArray consumers = consumerInfo.getJSONArray("consumer");
                                    JSONObject faObject = consumerInfo.getJSONArray("fa").getJSONObject(0);
                                    String staffAccess = faObject.getString("staff");
                                    String vendorAccess = faObject.getString("vendor");
                                    String customerAccess = faObject.getString("customer");
                                    String vehicleAccess = faObject.getString("vehicle");
                                    String routeAccess = faObject.getString("route");
                                    String tripsheetAccess = faObject.getString("tripsheet");
                                    String speedalertAccess = faObject.getString("speedalert");
                                    String pickuppointAccess = faObject.getString("pickuppoint");
                                    String consumerAccess = faObject.getString("consumer");
                                    String tripAccess = faObject.getString("trip");

                                    String tripsheetUnscheduled = (faObject.has("tripsheetunscheduled") && !faObject.isNull("tripsheetunscheduled")) ? faObject.getString("tripsheetunscheduled") : "";
                                    String personalTracking = (faObject.has(getString(R.string.fa_personal_tracking)) && !faObject.isNull(getString(R.string.fa_personal_tracking))) ? faObject.getString(getString(R.string.fa_personal_tracking)) : "";
                                    pref.setFunctionalAccess(routeAccess, vendorAccess, staffAccess, customerAccess, vehicleAccess, speedalertAccess, tripsheetAccess, pickuppointAccess, consumerAccess, tripAccess, tripsheetUnscheduled, personalTracking);
                                    // updating drawer menu when any of func access changes
                                    ((MainActivity) getActivity()).updateDrawer();
                                    if (MainActivity.drawer != null) {
                                        MainActivity.drawer.setSelection(AppString.KEY_CONSUMER, false);
                                    }
                                    // Builds consumers and their names in parallel, so a picked
                                    // name can be mapped back to its id through arrayOfList2.
                                    if (type.equals("drop")) {
                                        for (int i = 0; i < consumers.length(); i++) {
                                            final JSONObject obj = consumers.getJSONObject(i);
                                            String customerId = obj.getString(getString(R.string.customerId));
                                            String name = obj.getString(getString(R.string.customerName));
                                            String mobile = obj.getString(getString(R.string.mobileNo));
                                            String route = obj.getString(getString(R.string.routeid));
                                            String routename = obj.getString(getString(R.string.routeName));

                                            ConsumerItem consumerItem = new ConsumerItem();
                                            consumerItem.setCid(customerId);
                                            consumerItem.setName(name);
                                            consumerItem.setBranch(mobile);
                                            consumerItem.setRouteID(route);
                                            Log.e("Route ", "id" + route + ", " + routename);
                                            consumerItem.setMobile(mobile);
                                            consumerItem.setRoute(routename);
                                            arrayOfList2.add(consumerItem);
                                            cList.add(consumerItem.getName());
                                        }
                                        Log.e("clist", "size:" + cList.size());
                                        consumerSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, cList));
                                        consumerSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                                hideKeyboard(consumerSpinner);
                                                String item = (String) adapterView.getItemAtPosition(position);
                                                int index = 0;
                                                for (int a = 0; a < cList.size(); a++) {
                                                    Log.e("clist", "item:" + cList.get(a));
                                                    if (item.equals(cList.get(a))) {
                                                        index = a;
                                                    }
                                                }
                                                // Stores the consumer for the filter's Save button.
                                                // As with the other dropdowns, the last equal name
                                                // wins.
                                                cId = arrayOfList2.get(index).getCid();
                                                Log.e("Selected consumer is", "" + index + "-" + cId);
                                            }
                                        });
                                    } else if (type.equals("list")) {
                                        // A new list and a new adapter are created for each "list"
                                        // response, so any text filter from the toolbar search is
                                        // not carried over.
                                        arrayOfList=new ArrayList<>();
                                        for (int i = 0; i < consumers.length(); i++) {
                                            // Get current json object
                                            final JSONObject obj = consumers.getJSONObject(i);
                                            String customerId = obj.getString(getString(R.string.customerId));
                                            String name = obj.getString(getString(R.string.customerName));
                                            String mobile = obj.getString(getString(R.string.mobileNo));
                                            String route = obj.getString(getString(R.string.routeid));
                                            String routename = obj.getString(getString(R.string.routeName));

                                            ConsumerItem consumerItem = new ConsumerItem();
                                            consumerItem.setCid(customerId);
                                            consumerItem.setName(name);
                                            consumerItem.setBranch(mobile);
                                            consumerItem.setRouteID(route);
                                            consumerItem.setMobile(mobile);
                                            consumerItem.setRoute(routename);
                                            arrayOfList.add(consumerItem);

                                        }
                                        objAdapter = new ConsumerAdapter(getActivity(),R.layout.consumer_list_row, arrayOfList,ConsumerFragment.this);
                                        listView.setAdapter(objAdapter);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The empty view is attached only after a response, so the "No ...
                                // Found" placeholder does not flash before the first load
                                // finishes.
                                listView.setEmptyView(emptyView);
                                if (pDialog != null && pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }
                                // Only a swipe-started load is refreshing here, so "Refreshed" is
                                // shown just for those.
                                if(refreshLayout.isRefreshing()){
                                    refreshLayout.setRefreshing(false);
                                    showToast("Refreshed");
                                }
                             } else {
                                // An empty body also ends a swipe refresh, so the spinner does not
                                // stay on.
                                showToast("No data found from web!!!");
                                pDialog.dismiss();
                                refreshLayout.setRefreshing(false);
                            }

                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);
                        // The guard keeps the error path from touching views after the fragment
                        // has been detached; the error message itself is shown either way.
                        if (isAdded()) {
                            listView.setEmptyView(emptyView);
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                            if(refreshLayout.isRefreshing()){
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        try {
                            params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(pref.getSID())));
                            params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserId())));
                            params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserRole())));

                            // The route and consumer ids from the constructor are sent encrypted
                            // like the session fields. "0" for both is what the initial load,
                            // swipe refresh and post-assignment reload send.
                            params.put("rid", MCrypt.bytesToHex(encrypt.encrypt(selectedTripId)));
                            params.put("cid", MCrypt.bytesToHex(encrypt.encrypt(selectedCid)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e(TAG, "Posting params: " + params.toString());

                        return params;
                    }

                };
                strReq.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                strReq.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(strReq);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns as soon as the request is queued. The empty result is unused, and
            // onPostExecute does nothing further.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }
}
