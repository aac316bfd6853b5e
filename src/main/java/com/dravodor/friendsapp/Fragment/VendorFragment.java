/*
 * Shows the user's vendors in a list and lets them search it, refresh it, filter it by branch and
 * vendor, and open bottom-sheet dialogs for adding a vendor or assigning routes. Vendor data comes
 * from the inner VendorList task, which only builds and queues a Volley POST. Its response
 * listener fills either the main list adapter ("list") or the filter's vendor dropdown ("drop"),
 * and it also stores the functional-access flags sent with every vendor response. getBranchList
 * fills the filter's branch dropdown, and choosing a branch starts a "drop" load for that branch.
 * The shared fields bId and vId carry the dropdown choices to the filter's save button, which then
 * runs a "list" load.
 */
package com.dravodor.friendsapp.Fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.Adapter.VendorAdapter;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.DataItem.BranchItem;
import com.dravodor.friendsapp.DataItem.VendorItem;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.helper.CustomAutoCompleteTextView;
import com.dravodor.friendsapp.utill.AppString;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.MCrypt;
import com.dravodor.friendsapp.utill.PrefManager;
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
 * The host must be MainActivity, because mContext is cast to it for the toolbar, layout inflaters,
 * adapter construction and drawer updates.
 */
public class VendorFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "Vendor";
    private Toolbar toolbar;
    private ListView listView;
    View emptyView;
    /**
     * Every VendorList task reuses this one progress dialog, and a pull-to-refresh load leaves it
     * hidden.
     */
    private ProgressDialog pDialog;
    /**
     * Holds the vendors of the main list. Each VendorList run replaces it, and a "list" response
     * hands it to a new VendorAdapter.
     */
    List<VendorItem> arrayOfList;
    /**
     * Holds the vendors of the filter dropdown in the same order as vList, so a chosen name's
     * index finds its vendor id.
     */
    private ArrayList<VendorItem> arrayOfList2;
    VendorAdapter objAdapter;
    Context mContext;
    SwipeRefreshLayout refreshLayout;
    private MCrypt encrypt;
    FloatingActionButton add_vendor;
    
    PrefManager pref;
    CustomAutoCompleteTextView branchSpinner, vendorSpinner;
    /**
     * bList lines up index by index with branchList, and vList does the same with arrayOfList2.
     * The click handlers rely on this to turn a display name into an id.
     */
    ArrayList<String> bList, vList;
    ArrayList<BranchItem> branchList = new ArrayList<>();
    /**
     * Branch and vendor ids of the current filter choice. "0" is the value sent when nothing is
     * chosen.
     */
    String bId, vId;
    /**
     * The loading bar inside the filter sheet stays visible until the branch request succeeds or
     * fails.
     */
    View loadingbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Later request parameters read the session id, user id and role from this PrefManager.
        pref = new PrefManager(mContext);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vendor, container, false);


        pDialog = new ProgressDialog(getActivity());
        encrypt = new MCrypt();
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not run for this
        // fragment.
        setHasOptionsMenu(true);
        toolbar = view.findViewById(R.id.toolbar);
        listView = view.findViewById(R.id.listview);
        
        refreshLayout = view.findViewById(R.id.refresh_layout);
        emptyView = view.findViewById(R.id.empty_view);

        // A swipe always reloads the unfiltered list ("0", "0") and passes refresh=true, so the
        // blocking progress dialog stays hidden while the swipe indicator shows.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new VendorList("0", "0", "list", true).execute();
            }
        });
        ImageView emptyImg = view.findViewById(R.id.resEmptyStateImageView);
        TextView emptyTxt = view.findViewById(R.id.resEmptyStateContentTextView);
        emptyImg.setImageDrawable(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_exclamation_triangle));
        emptyTxt.setText(R.string.empty_text_vendor);

        add_vendor = view.findViewById(R.id.add_vendor);
        add_vendor.setOnClickListener(this);
        // The first load is unfiltered and shows the progress dialog until the response arrives.
        new VendorList("0", "0", "list").execute();
        return view;
      }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((MainActivity) mContext).setToolbar(toolbar, pref.getLabels().get("vendor_menu"),(MainActivity) mContext);
    }

    @Override
    public void onClick(View v) {
        // Clicks on R.id.add_vendor come from the floating button. VendorAdapter also receives
        // this fragment in its constructor.
        switch (v.getId()) {
            // The clicked view must carry a VendorItem under R.id.tag_vendor, because assignRoute
            // reads its name from that tag.
            case R.id.assignRoute:
                assignRoute(v);
                break;
            case R.id.add_vendor:
                addVendor(v);
                break;
            default:
                break;
        }
    }

    private void addVendor(View view) {
        View bottomSheetView2 = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_add_vendor, null);
        AppCompatButton cancel_button = bottomSheetView2.findViewById(R.id.cancel_button);
        AppCompatButton save_button = bottomSheetView2.findViewById(R.id.save_button);

        // The dialog is styled as a bottom sheet, full width with wrapped height. It is cancelable
        // but not on outside touch, so Back closes it and a tap outside does not.
        final Dialog mBottomSheetDialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(bottomSheetView2);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();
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
                mBottomSheetDialog.dismiss();
            }
        });
    }
    
    private void assignRoute(View view) {
        View bottomSheetView = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_assign_vehicle, null);
        TextView staff_namev = bottomSheetView.findViewById(R.id.staff_name);
        // The vendor name shown in the sheet comes from the item attached to the clicked row view.
        VendorItem myItem = (VendorItem) view.getTag(R.id.tag_vendor);
        staff_namev.setText(myItem.getCName());


        MultiAutoCompleteTextView textView = (MultiAutoCompleteTextView) bottomSheetView.findViewById(R.id.select_route_auto_complete);
        // CommaTokenizer lets the field hold several comma-separated entries. With threshold 1,
        // suggestions appear after the first typed character.
        textView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        String[] shapes = new String[]{"Andoid","Jelly Bean","Froyo","Ginger Bread","Eclipse Indigo","Eclipse Juno"};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, shapes);

        textView.setThreshold(1);
        textView.setAdapter(adapter);

        AppCompatButton save_button = bottomSheetView.findViewById(R.id.save_button);
        AppCompatButton cancel_button = bottomSheetView.findViewById(R.id.cancel_button);

        final Dialog mBottomSheetDialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(bottomSheetView);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();
        mBottomSheetDialog.setCanceledOnTouchOutside(false);

        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
    }

    private void openVendorFilter() {

        // Resetting both ids here keeps an earlier filter choice from carrying into a freshly
        // opened sheet.
        bId =  "0";
        vId =  "0";
        View bottomSheetView2 = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_vendor_filter, null);
        AppCompatButton cancel_button = bottomSheetView2.findViewById(R.id.cancel_button);
        AppCompatButton save_button = bottomSheetView2.findViewById(R.id.save_button);
        branchSpinner = bottomSheetView2.findViewById(R.id.searchBranch);
        vendorSpinner = bottomSheetView2.findViewById(R.id.vendorSelect);
        // These fields are assigned before getBranchList runs, because its response handler and
        // the "drop" task's onPostExecute write into these exact views.
        loadingbar = bottomSheetView2.findViewById(R.id.loading_bar);

        final Dialog mBottomSheetDialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(bottomSheetView2);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();
        mBottomSheetDialog.setCanceledOnTouchOutside(false);

        // The bar is shown before the branch request is queued. Both response paths of
        // getBranchList hide it again.
        loadingbar.setVisibility(View.VISIBLE);
        getBranchList();

        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An emptied field resets its id. For example, a user picks branch "North" so bId
                // is its id, then clears the text, and bId goes back to "0". Text typed without
                // picking from the list leaves the earlier id in place.
                if (branchSpinner.getText().toString().isEmpty()){
                    bId = "0";
                }
                if (vendorSpinner.getText().toString().isEmpty()){
                    vId = "0";
                }
                // Loads the main list with the chosen branch and vendor ids and shows the progress
                // dialog.
                new VendorList(bId, vId, "list").execute();
                mBottomSheetDialog.dismiss();
            }
        });


    }

    private void getBranchList() {
        // New lists on each call stop a reopened filter from appending branches twice.
        bList = new ArrayList<>();
        branchList = new ArrayList<>();
        // Volley delivers the listener callbacks on the main thread, so they can touch views
        // directly.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Config.GET_BRANCH_LIST, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "" + response);
                // The bar is hidden before parsing, so it disappears even if the JSON turns out to
                // be malformed.
                loadingbar.setVisibility(View.GONE);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // The expected shape is a top object whose branchInfo key holds a status and a
                    // branch array. Both key names come from string resources.
                    JSONObject obj = jObj.getJSONObject(getString(R.string.branchInfo));
                    if (obj.getString(getString(R.string.status)) != null) {
                        // Only a status of "1", in any letter case, fills the lists. Any other
                        // status leaves the dropdown with an empty list.
                        if (obj.getString("status")
                                .equalsIgnoreCase("1")) {
                            JSONArray josnArray = obj.getJSONArray(getString(R.string.branch));
                            for (int i = 0; i < josnArray.length(); i++) {
                                JSONObject jsonObject = josnArray.getJSONObject(i);
                                BranchItem item = new BranchItem();
                                // optString yields "" for a missing key, so a partial entry still
                                // adds one item to both lists and keeps them aligned.
                                item.setBranchName(jsonObject.optString("branchName"));
                                item.setBranchId(jsonObject.optString("branchid"));
                                branchList.add(item);
                                bList.add(jsonObject.optString("branchName"));
                            }                            
                        }
                    }
                    branchSpinner.setAdapter(new ArrayAdapter<String>(
                            mContext, android.R.layout.simple_spinner_dropdown_item, bList));
                    branchSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            hideKeyboard(branchSpinner);
                            // Maps the picked name back to its index. For example, with bList
                            // ["North", "South"], picking "South" gives pos 1 and
                            // branchList.get(1). With duplicate names the last match wins, and pos
                            // stays 0 if nothing matches.
                            String item = (String) parent.getItemAtPosition(position);
                            int pos = 0;
                            for (int i = 0; i < bList.size(); i++) {
                                if (item.equals(bList.get(i))) {
                                    pos = i;
                                }
                            }

                            // Picking a branch clears any vendor choice and loads that branch's
                            // vendors into the vendor dropdown, not into the main list.
                            bId = branchList.get(pos).getBranchId();
                            Log.e("Selected branch is", pos + "-" + bId);
                            vId = "0";
                            new VendorList(bId, "0", "drop").execute();
                        }
                    });
                    // "0" is the default unless exactly one branch came back, in which case the
                    // next block fills in its id.
                    bId = "0";
                    // A single branch is preselected and its vendors are loaded right away
                    if (branchList.size() == 1) {
                        bId = branchList.get(0).getBranchId();
                        branchSpinner.setText(branchList.get(0).getBranchName());
                        new VendorList(bId, "0", "drop").execute();
                    }
                } catch (JSONException e) {
                    Log.e("Error", "" + e.getMessage());
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the branch dropdown is left without an adapter, and only the
                // loading bar is hidden.
                Log.e(TAG, "" + error.getMessage());
                MyApplication.getInstance().showErrorMessage(error);
                loadingbar.setVisibility(View.GONE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Each value goes through encrypt.encrypt and is then hex-encoded by
                // MCrypt.bytesToHex. If encryption throws, the keys after the failing one are
                // missing from the map. The log line shows only key names, never values.
                Map<String, String> params = new HashMap<String, String>();
                try {

                    params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(
                            pref.getSID())));
                    params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(
                            pref.getUserId())));
                    params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(
                            pref.getUserRole())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "Posting params: " + params.keySet().toString());

                return params;
            }
        };
        // The timeout is 60000 ms with Volley's default retry count and backoff. Caching is off,
        // so each filter opening fetches a fresh branch list.
        strReq.setRetryPolicy(new DefaultRetryPolicy(60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        strReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(strReq);
    }


    // "drop" fills the vendor dropdown of the filter, "list" fills the vendor list view
    private class VendorList extends AsyncTask<String, Void, String> {
        /**
         * selectedBid and selectedVid are sent as bid and vid, type picks where the vendors go,
         * and refresh=true keeps the progress dialog hidden.
         */
        String selectedBid, selectedVid, type;
        boolean refresh=false;
        VendorList(String bid, String vid, String type) {
            this.selectedBid = bid;
            this.selectedVid = vid;
            this.type = type;
        }
        /**
         * Only the swipe-to-refresh listener uses this constructor, and it passes true.
         */
        VendorList(String bid, String vid, String type, boolean refresh) {
            this.selectedBid = bid;
            this.selectedVid = vid;
            this.type = type;
            this.refresh = refresh;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground. The dialog is configured on every run
            // but shown only for non-refresh loads.
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setIndeterminate(true);
            pDialog.setTitle("Loading...");
            pDialog.setMessage("Please Wait....");
            pDialog.setCancelable(false);
            if (!refresh) {
                pDialog.show();
            }
            Log.e("Tag", type + "," + selectedBid +","+ selectedVid);
            // Every run starts with fresh lists. The "drop" adapter built in onPostExecute wraps
            // this same vList object.
            arrayOfList = new ArrayList<>();
            arrayOfList2 = new ArrayList<>();
            vList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(String... strings) {

            StringRequest strReq;
            try {
                strReq = new StringRequest(Request.Method.POST,
                        Config.GET_VENDOR_LIST, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("response", "" + response);
                        // Responses that arrive after the fragment is detached are ignored, so
                        // views and resources are not touched then.
                        if (isAdded()) {
                            // An empty body shows a toast and stops both loading indicators
                            // without parsing.
                            if (response == null || response.length() == 0) {
                                showToast("No data found from web!!!");
                                pDialog.dismiss();
                                refreshLayout.setRefreshing(false);
                            } else {
                                try {
                                    JSONObject jObj = new JSONObject(response);
                                    // The expected shape is vendorInfo (a resource-named key)
                                    // holding the vendor array and an "fa" array of access flags.
                                    JSONObject json = jObj.getJSONObject(getString(R.string.vendorInfo));
                                    JSONArray josnArray = json.getJSONArray(getString(R.string.vendor));
                                    JSONArray fa = json.getJSONArray("fa");
                                    // Only the first "fa" element is read. Each of the ten
                                    // getString keys throws if it is absent, which skips the
                                    // vendor parsing below. The tripsheetunscheduled and
                                    // personal-tracking keys default to "".
                                    JSONObject faObject = fa.getJSONObject(0);
                                    String staffAccess = faObject.getString("staff");
                                    String vendorAccess = faObject.getString("vendor");
                                    String customerAccess = faObject.getString("customer");
                                    String vehicleAccess = faObject.getString("vehicle");
                                    String routeAccess = faObject.getString("route");
                                    String tripsheetAccess = faObject.getString("tripsheet");
                                    String speedAlertAccess = faObject.getString("speedalert");
                                    String pickupPointAccess = faObject.getString("pickuppoint");
                                    String consumerAccess = faObject.getString("consumer");
                                    String tripAccess = faObject.getString("trip");
                                    String tripsheetunscheduledAccess = (faObject.has("tripsheetunscheduled") && !faObject.isNull("tripsheetunscheduled")) ? faObject.getString("tripsheetunscheduled") : "";
                                    String personalTracking = (faObject.has(getString(R.string.fa_personal_tracking)) && !faObject.isNull(getString(R.string.fa_personal_tracking))) ? faObject.getString(getString(R.string.fa_personal_tracking)) : "";
                                    // The flags are saved before the drawer is rebuilt, so
                                    // updateDrawer sees them. The vendor entry is then re-selected
                                    // in the drawer if one exists.
                                    pref.setFunctionalAccess(routeAccess, vendorAccess, staffAccess, customerAccess, vehicleAccess, speedAlertAccess, tripsheetAccess, pickupPointAccess, consumerAccess, tripAccess, tripsheetunscheduledAccess, personalTracking);
                                    ((MainActivity) mContext).updateDrawer();
                                    if (MainActivity.drawer != null) {
                                        MainActivity.drawer.setSelection(AppString.KEY_VENDOR, false);
                                    }
                                    // A "drop" load fills the parallel arrayOfList2 and vList used
                                    // by the filter's vendor dropdown and leaves the main list
                                    // alone.
                                    if (type.equals("drop")) {
                                        for (int i = 0; i < josnArray.length(); i++) {
                                            JSONObject jsonObject = josnArray.getJSONObject(i);
                                            String vid = jsonObject.getString("vendorid");
                                            String vName = jsonObject.getString("vendorName");
                                            String mob = jsonObject.getString("mobileNo");
                                            String enVid = jsonObject.getString("encVendorid");

                                            VendorItem item = new VendorItem();
                                            item.setVid(vid);
                                            item.setVName(vName);
                                            item.setCName(vName);
                                            item.setVPhNo(mob);
                                            item.setEncVendorID(enVid);
                                            arrayOfList2.add(item);
                                            vList.add(item.getVName());
                                        }
                                    } else if (type.equals("list")) {
                                        // A "list" response builds a new list and a new adapter
                                        // each time, so search filtering always works on the
                                        // latest data.
                                        arrayOfList = new ArrayList<>();
                                        for (int i = 0; i < josnArray.length(); i++) {
                                            JSONObject jsonObject = josnArray.getJSONObject(i);
                                            String vid = jsonObject.getString("vendorid");
                                            String vName = jsonObject.getString("vendorName");
                                            String mob = jsonObject.getString("mobileNo");
                                            String enVid = jsonObject.getString("encVendorid");

                                            VendorItem item = new VendorItem();
                                            item.setVid(vid);
                                            item.setVName(vName);
                                            item.setCName(vName);
                                            item.setVPhNo(mob);
                                            item.setEncVendorID(enVid);
                                            arrayOfList.add(item);
                                        }
                                        Log.e("List", "Size: " + arrayOfList.size());
                                        objAdapter = new VendorAdapter((MainActivity) mContext, R.layout.vendor_list_row, arrayOfList, VendorFragment.this);
                                        listView.setAdapter(objAdapter);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // This runs after a successful parse and after a JSONException
                                // alike. It sets the empty view, closes the dialog, and shows
                                // "Refreshed" only when a swipe started the load.
                                listView.setEmptyView(emptyView);
                                if (pDialog != null && pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }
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
                        // Errors go to the application's shared error display. Views are updated
                        // only while the fragment is attached.
                        Log.e(TAG, "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);
                        if (isAdded()) {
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
                        // Sends the session, user and role values plus this task's bid and vid,
                        // each encrypted and hex-encoded. Only key names are logged in the final
                        // line.
                        Map<String, String> params = new HashMap<String, String>();
                        try {
                            Log.e("uid", pref.getUserId());
                            Log.e("urole", pref.getUserRole());
                            Log.e("bid", selectedBid);
                            Log.e("vid", selectedVid);

                            params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(
                                    pref.getSID())));
                            params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(
                                    pref.getUserId())));
                            params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(
                                    pref.getUserRole())));
                            params.put("bid", MCrypt.bytesToHex(encrypt.encrypt(
                                    selectedBid)));
                            params.put("vid", MCrypt.bytesToHex(encrypt.encrypt(
                                    selectedVid)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e(TAG, "Posting params: " + params.keySet().toString());
                        return params;
                    }
                };
            } catch (Exception e1) {
                e1.printStackTrace();
                strReq = null;
            }
            // The settings match the branch request: a 60000 ms timeout, default retries and no
            // cache.
            strReq.setRetryPolicy(new DefaultRetryPolicy(60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            strReq.setShouldCache(false);
            MyApplication.getInstance().addToRequestQueue(strReq);

            return "";
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("On","Post");
            // The dropdown adapter and click handler are set up right after queuing. The list they
            // use is filled by the response listener once the request returns.
            if (type.equals("drop")) {
                vendorSpinner.setAdapter(new ArrayAdapter<String>(
                        mContext, android.R.layout.simple_spinner_dropdown_item, vList));
                vendorSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int pos, long id) {
                        hideKeyboard(vendorSpinner);
                        // Maps the picked name to its index in vList, where the last match wins
                        // and the default is 0. It then stores that vendor's id in vId. The main
                        // list is not reloaded until the filter's save button is pressed.
                        String item = (String) parent
                                .getItemAtPosition(pos);
                        int posi = 0;
                        for (int i = 0; i < vList.size(); i++) {
                            if (item.equals(vList.get(i))) {
                                posi = i;
                            }
                        }
                        vId = arrayOfList2.get(posi).getVid();
                        Log.e("Selected vendor is", posi+"-"+vId);
                    }
                });

            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from earlier menus from staying next to this fragment's
        // items.
        menu.clear();
        inflater.inflate(R.menu.menu_vendor_list, menu);


        // The SearchView is the action view of the action_search menu item.
        final SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));



        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus. Returning true marks the query as handled here.
                searchViewAndroidActionBar.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Typing filters the current adapter. Before the first "list" response, objAdapter
                // is null and the text is ignored.
                if (objAdapter != null) {
                    objAdapter.getFilter().filter(newText);
                    objAdapter.notifyDataSetChanged();
                }

                return true;
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id) {

            // Consumed here because the SearchView listener set in onCreateOptionsMenu does the
            // actual filtering.
            case R.id.action_search:
                return true;

            case R.id.action_add_vendor:
                addVendor(item.getActionView());
                return true;

            case R.id.action_filter:
                openVendorFilter();
                return true;
        }

        // Items not handled above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }


    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // When the fragment detaches, the application is asked to cancel pending requests under
        // MyApplication.TAG.
        MyApplication.getInstance().cancelPendingRequests(MyApplication.TAG);
    }

    private void hideKeyboard(View view) {
        // Closes the soft keyboard using the view's window token. HIDE_NOT_ALWAYS leaves it open
        // if the user opened it explicitly.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
}
