/*
 * Loads and shows a staff list for the signed-in user in a pull-to-refresh ListView, and offers an
 * add-staff form and a branch/staff filter in bottom-sheet dialogs. Every backend call is a Volley
 * POST whose parameters are encrypted with MCrypt and hex-encoded. StaffList is the one staff
 * loader: "list" mode fills arrayOfList behind StaffAdapter, and "drop" mode fills vList and
 * arrayOfList2 for the staff dropdown in the filter sheet. The filter sheet fetches branches first
 * through getBranchList, picking a branch loads that branch's staff, and Save reloads the list
 * with the chosen bId and sId. Staff and route responses may also carry a functional-access block
 * that is stored in PrefManager and refreshes the MainActivity drawer.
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
import android.support.design.widget.TextInputEditText;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import com.dravodor.friendsapp.Adapter.StaffAdapter;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.DataItem.BranchItem;
import com.dravodor.friendsapp.DataItem.RouteItem;
import com.dravodor.friendsapp.DataItem.StaffItem;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.helper.CustomAutoCompleteTextView;
import com.dravodor.friendsapp.helper.ListViewMaxHeight;
import com.dravodor.friendsapp.utill.AppString;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.MCrypt;
import com.dravodor.friendsapp.utill.PrefManager;
import com.dravodor.friendsapp.utill.Validation;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose fields are shared by the dialogs, the AsyncTasks and the Volley callbacks, so
 * each loader replaces its own lists before it issues a request.
 */
public class FragmentStaffs extends Fragment implements View.OnClickListener {

    private static final String TAG = "Staffs";
    PrefManager pref;
    Context mContext;
    View loadingbar, loadingbar2;
    private Toolbar toolbar;
    SwipeRefreshLayout refreshLayout;
    private ProgressDialog pDialog;
    View emptyView;
    FloatingActionButton add_staff;
    AutoCompleteTextView select_route_auto_complete;
    ArrayList<StaffItem> arrayOfList;
    StaffAdapter objAdapter;
    private MCrypt encrypt;
    ListView listView;
    ListViewMaxHeight routeListView;
    TextInputEditText uname, upass, ufname, ulname, uphonenumber, uemail;
    TextInputLayout unameL, upassL, ufnameL, ulnameL, uphonenumberL, uemailL;
    CustomAutoCompleteTextView branchSpinner, staffSpinner;
    /**
     * Branch and staff ids chosen in the filter sheet; "0" is what this class sends when no branch
     * or staff is chosen. selectedRid is set by the route dropdown.
     */
    String bId, sId, selectedRid = "";
    /**
     * Parsed branch items, replaced on every getBranchList call.
     */
    ArrayList<BranchItem> branchList = new ArrayList<>();
    /**
     * Branch names shown in the branch dropdown; index i matches branchItems.get(i).
     */
    ArrayList<String> bList;
    /**
     * Staff of the chosen branch for the staff dropdown, kept in step with vList by index.
     */
    private ArrayList<StaffItem> arrayOfList2;
    /**
     * Staff names shown in the staff dropdown; index i matches arrayOfList2.get(i).
     */
    ArrayList<String> vList;
    /**
     * branchItems holds the parsed branches beside bList; routeList holds routes beside rList, both
     * filled by index in the same loop.
     */
    ArrayList<BranchItem> branchItems, routeList = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = new PrefManager(getActivity());
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //attaching the toolbar back to activity
        ((MainActivity) getActivity()).setToolbar(toolbar, pref.getLabels().get("staff_menu"), getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fragment_staffs, container, false);
        encrypt = new MCrypt();
        // Lets this fragment add the staff menu with its search, filter and add items.
        setHasOptionsMenu(true);
        pDialog = new ProgressDialog(getActivity());
        toolbar = view.findViewById(R.id.toolbar);
        view.findViewById(R.id.add_staff).setOnClickListener(this);
        add_staff = view.findViewById(R.id.add_staff);
        listView = view.findViewById(R.id.listview);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        emptyView = view.findViewById(R.id.empty_view);
        ImageView emptyIconImageView = view.findViewById(R.id.resEmptyStateImageView);
        TextView emptySubTitleText = view.findViewById(R.id.resEmptyStateContentTextView);
        emptyIconImageView.setImageDrawable(new IconicsDrawable(getActivity()).icon(FontAwesome.Icon.faw_exclamation_triangle));
        emptySubTitleText.setText(R.string.empty_text_staff);
        arrayOfList = new ArrayList<>();
        // The floating button stays hidden, so adding staff is reached through the
        // action_add_staff menu item. Its click listener is still attached in case it is shown.
        add_staff.hide();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refresh is true here because the swipe spinner already shows progress, so
                // StaffList skips the blocking progress dialog.
                new StaffList("0", "0", "list", true).execute();
            }
        });
        // First load with branch "0" and staff "0", meaning no filter, shown with the progress
        // dialog.
        new StaffList("0", "0", "list", false).execute();
        view.findViewById(R.id.add_staff).setOnClickListener(this);
        return view;
    }


    /**
     * Shows the add-staff form. The edit texts and their layouts go into fields so that valid()
     * can set errors on the layouts. Add dismisses the dialog only when valid() returns true, and
     * Cancel always dismisses it.
     */
    public void openBottomSheet() {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.add_staff_sheet, null);
        uname = view.findViewById(R.id.uNameEditText);
        upass = view.findViewById(R.id.uPassEditText);
        ufname = view.findViewById(R.id.uFEditText);
        ulname = view.findViewById(R.id.uLNameEditText);
        uphonenumber = view.findViewById(R.id.uPhEditText);
        uemail = view.findViewById(R.id.uEmailEditText);

        unameL = view.findViewById(R.id.uNameLayout);
        upassL = view.findViewById(R.id.uPassLayout);
        ufnameL = view.findViewById(R.id.uFNameLayout);
        ulnameL = view.findViewById(R.id.uLNameLayout);
        uphonenumberL = view.findViewById(R.id.uPhLayout);
        uemailL = view.findViewById(R.id.uEmaiLayout);


        final AppCompatButton addButton = view.findViewById(R.id.add_button);
        AppCompatButton cancelButton = view.findViewById(R.id.cancel_button);

        // Dialog themed as a full-width sheet whose height wraps its content.
        final Dialog mBottomSheetDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();
        // Set after show(); a touch outside does not close the sheet, but the back button still
        // does because setCancelable(true) is in force.
        mBottomSheetDialog.setCanceledOnTouchOutside(false);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (valid(uname, upass, ufname, ulname, uphonenumber, uemail)) {
                    mBottomSheetDialog.dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * Checks the fields in a fixed order: user name, password, first name, last name, email, then
     * phone. It stops at the first failure and sets an error only on that field's layout. Errors
     * set by an earlier attempt are never cleared here, so a field fixed since then still shows
     * its old message.
     */
    private boolean valid(TextInputEditText uname, TextInputEditText upass, TextInputEditText ufname, TextInputEditText ulname, TextInputEditText uphonenumber, TextInputEditText uemail) {
        if (!Validation.validateUname(uname.getText().toString())) {
            unameL.setError("Enter valid name");
            return false;
        }

        if (!Validation.isValidPassword(upass.getText().toString())) {
            upassL.setError("Enter valid password");
            return false;
        }

        if (!Validation.validateUname(ufname.getText().toString())) {
            ufnameL.setError("Enter valid name");
            return false;
        }

        if (!Validation.validateUname(ulname.getText().toString())) {
            ulnameL.setError("Enter valid name");
            return false;
        }

        if (!Validation.isValidMail(uemail.getText().toString())) {
            uemailL.setError("Enter valid email");
            return false;
        }

        if (!Validation.isValidMobile(uphonenumber.getText().toString())) {
            uphonenumberL.setError("Enter phone #");
            return false;
        }

        return true;
    }

    /**
     * Long toast shown through the context saved in onCreate.
     */
    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_staff:
                openBottomSheet();
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_staff_list, menu);

        // The search box filters the list each time its text changes, so submitting only needs to
        // drop focus.
        final SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Clearing focus closes the keyboard. Returning true marks the submit as handled,
                // and the filter has already been applied by onQueryTextChange.
                searchViewAndroidActionBar.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // objAdapter exists only after the first "list" StaffList has reached
                // onPostExecute, and search before that time is ignored.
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
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_add_staff:
                openBottomSheet();
                break;
            case R.id.action_filter:
                openStaffFilter();
                return true;
            case R.id.action_search:
                return true;

            default:

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openStaffFilter() {
        // Both ids go back to "0" each time the sheet opens, so a filter left over from an earlier
        // sheet is not reused unless it is picked again.
        bId = "0";
        sId = "0";

        final View view = getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_staff_filter, null);
        AppCompatButton cancelButton = view.findViewById(R.id.cancel_button);
        AppCompatButton saveButton = view.findViewById(R.id.save_button);
        branchSpinner = view.findViewById(R.id.searchBranch);
        staffSpinner = view.findViewById(R.id.staffSelect);
        loadingbar = view.findViewById(R.id.loading_bar);

        final Dialog mBottomSheetDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();
        mBottomSheetDialog.setCanceledOnTouchOutside(false);
        // The loading bar stays visible until getBranchList gets a response or an error, and
        // either path hides it.
        loadingbar.setVisibility(View.VISIBLE);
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
                // An id changes only when a dropdown item is clicked. If a box is emptied after a
                // pick, its id is reset to "0" so that filter is dropped. Text typed without
                // picking an item leaves the id as it was.
                if (branchSpinner.getText().toString().isEmpty()) {
                    bId = "0";
                }
                if (staffSpinner.getText().toString().isEmpty()) {
                    sId = "0";
                }
                // Reloads the main list with the chosen filter and the blocking progress dialog.
                new StaffList(bId, sId, "list", false).execute();
                mBottomSheetDialog.dismiss();
            }
        });
    }

    private void getBranchList() {
        // Fresh lists on every call. The branch dropdown adapter wraps bList, and branchItems keeps the
        // matching ids at the same positions.
        branchList = new ArrayList<>();
        bList = new ArrayList<>();
        branchItems = new ArrayList<>();
        // Request a string response from  URL.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Config.GET_BRANCH_LIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        Log.d(TAG, "" + response);
                        loadingbar.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            try {
                                JSONObject branchInfo = jsonObj.getJSONObject(getString(R.string.branchInfo));
                                // Branches are parsed only when status is "1". Any other status,
                                // or a missing key caught by the inner try, leaves both lists
                                // empty, but the adapter and listeners below are still set.
                                if (branchInfo.getString(getString(R.string.status)) != null && branchInfo.getString("status").equalsIgnoreCase("1")) {
                                    JSONArray updates = branchInfo.getJSONArray(getString(R.string.branch));
                                    // optString gives "" for a missing name or id, so a bad entry
                                    // still adds one item to each list and the indexes stay
                                    // aligned.
                                    for (int k = 0; k < updates.length(); k++) {
                                        JSONObject update = updates.getJSONObject(k);
                                        BranchItem branch = new BranchItem();
                                        branch.setBranchName(update.optString("branchName"));
                                        branch.setBranchId(update.optString("branchid"));
                                        branchItems.add(branch);
                                        bList.add(update.optString("branchName"));
                                    }
                                }

                            } catch (Exception ex) {
                                Log.e("Error", ex.getMessage());
                                ex.printStackTrace();
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>
                                    (getActivity(), android.R.layout.simple_spinner_dropdown_item,
                                            bList); //selected item will look like a spinner set from XML
                            branchSpinner.setAdapter(adapter);

                            // Clicked positions refer to the filtered dropdown, so the clicked
                            // name is searched in bList to find its index in branchItems. The loop keeps
                            // the last match: with bList ["A","B","A"], picking "A" gives posNew
                            // 2. It then loads that branch's staff in "drop" mode.
                            branchSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    hideKeyboard(branchSpinner);
                                    String item = (String) parent.getItemAtPosition(position);
                                    int posNew = 0;
                                    for (int i = 0; i < bList.size(); i++) {
                                        if (item.equals(bList.get(i))) {
                                            posNew = i;
                                        }
                                    }
                                    bId = branchItems.get(posNew).getBranchId();
                                    sId = "0";
                                    new StaffList(bId, "0", "drop", false).execute();

                                }
                            });

                            // With exactly one branch it is chosen automatically, shown in the
                            // box, and its staff is loaded. Otherwise bId stays "0" until the user
                            // picks one.
                            bId = "0";
                            if (branchItems.size() == 1) {
                                bId = branchItems.get(0).getBranchId();
                                branchSpinner.setText(branchItems.get(0).getBranchName());
                                new StaffList(bId, "0", "drop", false).execute();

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
                loadingbar.setVisibility(View.GONE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                try {

                    //SID,uid,urole
                    //Encyption
                    params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(pref.getSID())));
                    params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserId())));
                    params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserRole())));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "Posting params: " + params.keySet());
                return params;
            }
        };
        // 60-second timeout with Volley's default retry count and backoff. Caching is off so every
        // opening of the sheet fetches a fresh branch list.
        strReq.setRetryPolicy(new DefaultRetryPolicy(60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        strReq.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(strReq);
    }

    private void hideKeyboard(View targetview) {
        // Closes the soft keyboard tied to the given view's window. HIDE_NOT_ALWAYS leaves it open
        // if the user opened it explicitly.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            //Hide software keyboard from screen
            imm.hideSoftInputFromWindow(targetview.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Staff loader. type picks where parsed rows go: "list" fills arrayOfList for the main list,
     * and "drop" fills vList and arrayOfList2 for the filter dropdown. selectedBid and selectedVid
     * are posted as bid and vid.
     */
    private class StaffList extends AsyncTask<String, Void, String> {

        /**
         * Each value is set by the constructor; the initial "" values are never read.
         */
        String type = "", selectedBid = "", selectedVid = "";
        boolean refresh;

        StaffList(String selectedBid, String selectedVid, String type, boolean refresh) {
            this.selectedBid = selectedBid;
            this.selectedVid = selectedVid;
            this.type = type;
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pDialog is shared by every StaffList. It is set up each time but shown only for
            // non-refresh loads.
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setIndeterminate(true);
            pDialog.setTitle("Loading...");
            pDialog.setMessage("Please Wait....");
            pDialog.setCancelable(false);
            if (!refresh) {
                pDialog.show();
            }
            Log.e("Tag", type + "," + selectedBid + "," + selectedVid);
            // New list objects are made before the request, so the adapter built in onPostExecute
            // wraps the same list that the response later fills.
            arrayOfList = new ArrayList<StaffItem>();
            arrayOfList2 = new ArrayList<StaffItem>();
            vList = new ArrayList<String>();

        }


        @Override
        protected String doInBackground(String... strings) {
            StringRequest strReq;
            try {

                // Request a string response from  URL.
                strReq = new StringRequest(Request.Method.POST,
                        Config.GET_STAFF_LIST,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {
                                Log.e("response", "" + response);
                                // Views, getString and the activity are used below, so a response
                                // that reaches a detached fragment is ignored.
                                if (isAdded()) {

                                    if (response != null && response.length() != 0) {

                                        try {
                                            JSONObject jsonObj = new JSONObject(response);
                                            JSONObject block = jsonObj.getJSONObject(getString(R.string.StaffInfo));
                                            // When a functional-access block is present, only its
                                            // first element is read. Each required key throws if
                                            // missing, and the catch below then skips all staff
                                            // parsing for this response.
                                            if (block.has("fa") && !block.isNull("fa")) {

                                                JSONArray jArray = block.getJSONArray("fa");
                                                JSONObject jObject = jArray.getJSONObject(0);
                                                String staff = jObject.getString("staff");
                                                String vendor = jObject.getString("vendor");
                                                String customer = jObject.getString("customer");
                                                String vehicle = jObject.getString("vehicle");
                                                String route = jObject.getString("route");
                                                String tripsheet = jObject.getString("tripsheet");
                                                String speedalert = jObject.getString("speedalert");
                                                String pickuppoint = jObject.getString("pickuppoint");
                                                String consumer = jObject.getString("consumer");
                                                String trip = jObject.getString("trip");
                                                // These two keys are optional and default to "" when
                                                // missing or null.
                                                String tripsheetunscheduled = jObject.has("tripsheetunscheduled") && !jObject.isNull("tripsheetunscheduled") ? jObject.getString("tripsheetunscheduled") : "";
                                                /*******************FA set for personal tracking*******************/
                                                String personaltracking = jObject.has(getString(R.string.fa_personal_tracking)) && !jObject.isNull(getString(R.string.fa_personal_tracking)) ? jObject.getString(getString(R.string.fa_personal_tracking)) : "";

                                                // Stores the access flags and rebuilds the drawer.
                                                // The cast means the host must be MainActivity.
                                                pref.setFunctionalAccess(route, vendor, staff, customer, vehicle, speedalert, tripsheet, pickuppoint, consumer, trip, tripsheetunscheduled, personaltracking);
                                                ((MainActivity) mContext).updateDrawer();
                                                // drawer is a static field of MainActivity and may
                                                // not exist yet.
                                                if (MainActivity.drawer != null) {
                                                    MainActivity.drawer.setSelection(AppString.KEY_STAFFS, false);
                                                }

                                            }
                                            JSONArray updates = block.getJSONArray(getString(R.string.staff));

                                            // "drop" fills vList and arrayOfList2 in the same
                                            // order, so a name's index in vList finds its
                                            // StaffItem.
                                            if (type.equals("drop")) {

                                                for (int k = 0; k < updates.length(); k++) {
                                                    JSONObject update = updates.getJSONObject(k);
                                                    // cid and sid are both filled from "staffid".
                                                    String cid = update.getString("staffid");
                                                    String name = update.getString("staffName");
                                                    String role = update.getString("roleName");
                                                    String sid = update.getString("staffid");
                                                    String encStaffID = update.getString("encStaffID");
                                                    StaffItem staff = new StaffItem();

                                                    staff.setCid(cid);
                                                    staff.setName(name);
                                                    staff.setRole(role);
                                                    staff.setSid(sid);
                                                    staff.setEncStaffId(encStaffID);
                                                    arrayOfList2.add(staff);
                                                    vList.add(staff.getName());

                                                }
                                            } else if (type.equals("list")) {
                                                // "list" rows also carry their assigned routes,
                                                // built from each entry's "assignRoute" array. A
                                                // missing array throws and stops parsing the rest of
                                                // the response.
                                                for (int k = 0; k < updates.length(); k++) {
                                                    JSONObject update = updates.getJSONObject(k);
                                                    ArrayList<String> rNameList = new ArrayList<>();
                                                    ArrayList<String> rIdList = new ArrayList<>();
                                                    JSONArray jsonArray = update.getJSONArray("assignRoute");
                                                    ArrayList<RouteItem> routeArray = new ArrayList<>();
                                                    if (jsonArray.length() > 0) {
                                                        for (int k1 = 0; k1 < jsonArray.length(); k1++) {

                                                            RouteItem rItem = new RouteItem();
                                                            rItem.setRouteId(jsonArray.getJSONObject(k1).getString("rid"));
                                                            rItem.setRouteName(jsonArray.getJSONObject(k1).getString("rname"));
                                                            routeArray.add(rItem);

                                                        }
                                                    }
                                                    String cid = update.getString("staffid");
                                                    String name = update.getString("staffName");
                                                    String role = update.getString("roleName");
                                                    String encStaffID = update.getString("encStaffID");
                                                    String sid = update.getString("staffid");
                                                    StaffItem staff = new StaffItem();
                                                    staff.setCid(cid);
                                                    staff.setName(name);
                                                    staff.setRole(role);
                                                    staff.setSid(sid);
                                                    staff.setEncStaffId(encStaffID);
                                                    staff.setAssignedRoutes(routeArray);
                                                    Log.d("Staff", k + "-" + name);
                                                    arrayOfList.add(staff);
                                                    // The adapter wraps arrayOfList, so each appended
                                                    // staff is shown as it is parsed; an answer that
                                                    // comes before the first adapter is shown by it.
                                                    if (objAdapter != null)
                                                        objAdapter.notifyDataSetChanged();
                                                }
                                                Log.e("stafflist", "-" + arrayOfList.size());


                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // The empty view is attached only after a response
                                        // arrives, so the empty state is not shown while the first
                                        // load is running.
                                        listView.setEmptyView(emptyView);
                                        if (pDialog != null && pDialog.isShowing())
                                            pDialog.dismiss();
                                        // The "Refreshed" toast appears only for a
                                        // pull-to-refresh, which is the only case where the swipe
                                        // spinner is running.
                                        if (refreshLayout.isRefreshing()) {
                                            refreshLayout.setRefreshing(false);
                                            Toast.makeText(mContext, "Refreshed", Toast.LENGTH_SHORT).show();
                                        }


                                    } else {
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
                        if (isAdded()) {
                            listView.setEmptyView(emptyView);
                            if (pDialog != null && pDialog.isShowing())
                                pDialog.dismiss();
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);

                            }
                        }
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {
                        // Posting parameters
                        Map<String, String> params = new HashMap<String, String>();
                        try {
                            //SID,uid,urole,bid,vid
                            //Encyption
                            params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(pref.getSID())));
                            params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserId())));
                            params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserRole())));
                            params.put("bid", MCrypt.bytesToHex(encrypt.encrypt(selectedBid)));
                            params.put("vid", MCrypt.bytesToHex(encrypt.encrypt(selectedVid)));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e(TAG, "Posting params: " + params.keySet());
                        return params;
                    }
                };
            } catch (Exception e) {
                e.printStackTrace();
                strReq = null;
            }
            // Same 60-second, no-cache policy as the branch request.
            strReq.setRetryPolicy(new DefaultRetryPolicy(60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            strReq.setShouldCache(false);
            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(strReq);

            // The result string is not used by onPostExecute.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (type.equals("list")) {
                // A new adapter each time replaces the one that the search box filters. A filter
                // typed earlier is not reapplied to it.
                objAdapter = new StaffAdapter(getActivity(), R.layout.staff_list_row, arrayOfList, FragmentStaffs.this);
                listView.setAdapter(objAdapter);

            } else if (type.equals("drop")) {
                // The staffSpinner used here comes from the filter sheet, which is the only place
                // that starts "drop" loads.
                ArrayAdapter<String> adapter2 = new ArrayAdapter<String>
                        (getActivity(), android.R.layout.simple_spinner_dropdown_item, vList);
                staffSpinner.setAdapter(adapter2);

                // Maps the picked name back to its index in vList and takes the id from
                // arrayOfList2 at that index. Duplicate names resolve to the last match, as with
                // the branch dropdown.
                staffSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        hideKeyboard(staffSpinner);
                        String item = (String) parent.getItemAtPosition(position);
                        int posNew = 0;
                        for (int i = 0; i < vList.size(); i++) {
                            if (item.equals(vList.get(i))) {
                                posNew = i;
                            }
                        }
                        sId = arrayOfList2.get(posNew).getSid();
                        Log.e("Selected vendor is", posNew + "-" + sId);
                    }
                });
            }
        }
    }

    /**
     * Route names for the route dropdown; index i matches routeList.get(i).
     */
    ArrayList<String> rList = new ArrayList<>();

    /**
     * Adapter for a staff member's assigned routes. Each row shows a 1-based number, so position 0
     * shows "1.", followed by the route name.
     */
    public class AssignedRouteAdapter extends ArrayAdapter<RouteItem> {

        private ArrayList<RouteItem> list;
        private int row;
        private LayoutInflater inflater;

        public AssignedRouteAdapter(Context context, int resource, ArrayList<RouteItem> objects) {
            super(context, resource, objects);
            this.list = objects;
            this.row = resource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            // Inflates a new row on every call.
            View view = inflater.inflate(row, parent, false);

            TextView sno = view.findViewById(R.id.s_no);
            TextView rName = view.findViewById(R.id.route_name);
            sno.setText(position + 1 + ".");
            rName.setText(list.get(position).getRouteName());
            return view;
        }

        @Nullable
        @Override
        public RouteItem getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return null == list ? 0 : list.size();
        }


    }


    @Override
    public void onDetach() {
        super.onDetach();
        // cancel the Volley Request to the server
        MyApplication.getInstance().cancelPendingRequests(MyApplication.TAG);
    }


    /**
     * Route loader. It fills routeList and rList, then binds select_route_auto_complete. It uses
     * loadingbar2 and stores the picked route id in selectedRid.
     */
    private class RouteList extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Fresh lists each run, so the dropdown adapter built in onPostExecute wraps the list
            // that the response fills.
            rList = new ArrayList<>();
            routeList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(String... url) {
            StringRequest strReq;
            try {

                // Request a string response from  URL.
                strReq = new StringRequest(Request.Method.POST,
                        Config.GET_ROUTE_LIST,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {
                                Log.e("response", "" + response);
                                // The loading bar is hidden as soon as any response arrives,
                                // before the body is checked.
                                loadingbar2.setVisibility(View.GONE);
                                if (response != null && response.length() != 0) {

                                    try {
                                        JSONObject jsonObj = new JSONObject(response);
                                        JSONObject routeInfo = jsonObj.getJSONObject(getString(R.string.routeInfo));

                                        // In this response both the route array and the "fa" array
                                        // are required, and a missing one throws into the catch.
                                        // The access flags are stored before the status is
                                        // checked.
                                        JSONArray updates = routeInfo.getJSONArray(getString(R.string.route));
                                        JSONArray jArray = routeInfo.getJSONArray("fa");
                                        int i = 0;
                                        JSONObject jObject = jArray.getJSONObject(i);
                                        String staff = jObject.getString("staff");
                                        String vendor = jObject.getString("vendor");
                                        String customer = jObject.getString("customer");
                                        String vehicle = jObject.getString("vehicle");
                                        String route = jObject.getString("route");
                                        String tripsheet = jObject.getString("tripsheet");
                                        String speedalert = jObject.getString("speedalert");
                                        String pickuppoint = jObject.getString("pickuppoint");
                                        String consumer = jObject.getString("consumer");
                                        String trip = jObject.getString("trip");
                                        String tripsheetunscheduled = jObject.has("tripsheetunscheduled") && !jObject.isNull("tripsheetunscheduled") ? jObject.getString("tripsheetunscheduled") : "";
                                        /*******************FA set for personal tracking*******************/
                                        String personaltracking = jObject.has(getString(R.string.fa_personal_tracking)) && !jObject.isNull(getString(R.string.fa_personal_tracking)) ? jObject.getString(getString(R.string.fa_personal_tracking)) : "";
                                        pref.setFunctionalAccess(route, vendor, staff, customer, vehicle, speedalert, tripsheet, pickuppoint, consumer, trip, tripsheetunscheduled, personaltracking);
                                        ((MainActivity) getActivity()).updateDrawer();
                                        if (MainActivity.drawer != null) {
                                            MainActivity.drawer.setSelection(AppString.KEY_STAFFS, false);
                                        }


                                        // Routes are parsed only when status is "1", otherwise the
                                        // dropdown stays empty.
                                        if (routeInfo.getString(getString(R.string.status)) != null && routeInfo.getString("status").equalsIgnoreCase("1")) {
                                            for (i = 0; i < updates.length(); i++) {
                                                JSONObject update = updates.getJSONObject(i);
                                                // Routes are kept as BranchItem objects, using the
                                                // trip name and trip id fields.
                                                BranchItem routeItem = new BranchItem();
                                                routeItem.setTripName(update.optString("routeName"));
                                                routeItem.setTripId(update.optString("route_id"));
                                                routeList.add(routeItem);
                                                Log.e("Route", routeItem.getTripId() + " - " + routeItem.getTripName());
                                                rList.add(update.optString("routeName"));

                                            }
                                        }

                                    } catch (JSONException e) {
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
                        loadingbar2.setVisibility(View.GONE);
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {
                        // Posting parameters
                        Map<String, String> params = new HashMap<String, String>();
                        try {
                            Log.e("uid", pref.getUserId());
                            Log.e("urole", pref.getUserRole());

                            //SID,uid,urole
                            //Encyption
                            params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(pref.getSID())));
                            params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserId())));
                            params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserRole())));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e(TAG, "Posting params: " + params.keySet());
                        return params;
                    }
                };
            } catch (Exception e) {
                e.printStackTrace();
                strReq = null;
            }
            strReq.setRetryPolicy(new DefaultRetryPolicy(60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            strReq.setShouldCache(false);
            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(strReq);
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>
                    (getActivity(), android.R.layout.simple_spinner_dropdown_item, rList);
            select_route_auto_complete.setAdapter(adapter2);

            // Maps the picked name back to its index in rList and takes the route id from
            // routeList at that index.
            select_route_auto_complete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    hideKeyboard(select_route_auto_complete);
                    String item = (String) parent.getItemAtPosition(position);
                    int posNew = 0;
                    for (int i = 0; i < rList.size(); i++) {
                        if (item.equals(rList.get(i))) {
                            posNew = i;
                        }
                    }
                    selectedRid = routeList.get(posNew).getTripId();
                    String selectedRname = routeList.get(posNew).getBranchName();
                    Log.e("Selected route is", bId + "-" + selectedRname);
                }
            });

            // Runs right after the adapter is bound, before any pick, so every load starts with
            // the route id at "0".
            selectedRid = "0";
        }
    }

}
