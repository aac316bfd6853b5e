/*
 * Shows the day's unscheduled trip sheets for the signed-in user in a list that supports
 * pull-to-refresh, text search, a date filter and a tap-for-details dialog. Each load runs a
 * TripList task. Its onPreExecute sets the toolbar subtitle, and its doInBackground queues an
 * encrypted Volley POST. The response callback stores functional-access flags, refreshes the host
 * drawer and rebuilds the adapter. The selected date lives in the host MainActivity's dt field,
 * which the filter dialog writes and the request, subtitle and adapter all read, so the host
 * activity must be a MainActivity. The bottom-sheet filter, the date picker and the request share
 * the bId, vehicleId, bName and myCalendar fields.
 */
package com.dravodor.friendsapp.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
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
import com.dravodor.friendsapp.Adapter.UnscheduledTripsAdapter;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.DataItem.TripSheetItem;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.utill.AppString;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.DateTimeUtils;
import com.dravodor.friendsapp.utill.MCrypt;
import com.dravodor.friendsapp.utill.PrefManager;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for row views, which the adapter receives through its constructor,
 * and as the refresh listener for the SwipeRefreshLayout.
 */
public class UnScheduledFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    Context mContext;
    PrefManager prefMr;
    UnscheduledTripsAdapter adapter;
    /**
     * Replaced with a new list at the start of every response, so the adapter always holds the
     * rows of the latest reply only.
     */
    ArrayList<TripSheetItem> arraylist = new ArrayList<>();
    View loadingbar2;
    Button start;
    /**
     * Holds the date chosen in the picker, and keeps it between openings of the filter, so the
     * picker reopens on the last chosen day.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * Format of the date shown on the filter's start button, built in onCreate. The save handler
     * parses the button text back with the same "MMM-dd-yy" pattern, so the two patterns must stay
     * in step.
     */
    SimpleDateFormat buttonDateFormat;
    private static final String TAG = "UnScheduledFragment";
    View emptyView;
    ListView listView;
    AlertDialog detailDialog;
    SwipeRefreshLayout refreshLayout;
    private ProgressDialog pDialog;
    private MCrypt encrypt;
    private Toolbar toolbar;
    /**
     * Writes the picked day into myCalendar and shows it on the start button. It reads start,
     * which exists only after openTripFilter has inflated the bottom sheet, and the picker that
     * fires this listener can only be opened from that sheet.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            start.setText(buttonDateFormat.format(myCalendar.getTime()));

        }

    };
    /**
     * Vehicle and branch filters sent with the request; "0" and an empty name are the values the
     * initial load and refresh also use.
     */
    private String bId = "0";
    private String bName = "";
    private String vehicleId = "0";

    /**
     * Hides the soft keyboard for whichever view in the activity holds focus. It does nothing when
     * nothing is focused, and it logs any exception instead of throwing.
     */
    public static void hideSoftKeyboard(Activity activity) {

        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View focusedView = activity.getCurrentFocus();
            if (inputMethodManager != null && focusedView != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        focusedView.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Hide keyboard Error:" + e.toString());
        }

    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh reloads with the default vehicle, branch and name but keeps
        // MainActivity.dt. The refresh flag skips the progress dialog because the swipe spinner
        // already shows progress.
        new TripList("0", "0", "", true).execute();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.address:
                // Expects the tag of the tapped address view to be a TripSheetItem. Any other tag
                // type would throw ClassCastException here.
                TripSheetItem trip = (TripSheetItem)view.getTag();
                showTripDetailDialog(trip);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later cast to MainActivity relies on this context, so the fragment only works
        // inside that activity.
        mContext = getActivity();
        prefMr = new PrefManager(mContext);
        buttonDateFormat = new SimpleDateFormat("MMM-dd-yy",Locale.ENGLISH);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tripsheet, container, false);
        setupUI(view);
        toolbar = view.findViewById(R.id.toolbar);

        // One progress dialog is reused by every TripList run. It cannot be cancelled, so it stays
        // up until the response or error callback dismisses it.
        pDialog = new ProgressDialog(mContext);
        encrypt = new MCrypt();
        setHasOptionsMenu(true);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setIndeterminate(true);
        pDialog.setTitle("Loading...");
        pDialog.setMessage("Please Wait....");
        pDialog.setCancelable(false);

        listView = view.findViewById(R.id.listview);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        emptyView = view.findViewById(R.id.empty_view);
        refreshLayout.setOnRefreshListener(this);
        ImageView emptyStateImageView = (ImageView)view.findViewById(R.id.resEmptyStateImageView);
        TextView emptyStateContentTextView = (TextView)view.findViewById(R.id.resEmptyStateContentTextView);
        emptyStateImageView.setImageDrawable(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_exclamation_triangle));
        emptyStateContentTextView.setText(R.string.empty_text_tripsheet);
        // The first load uses no vehicle or branch filter and shows the progress dialog.
        new TripList("0", "0", "").execute();
        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity)mContext).setToolbar(toolbar, prefMr.getLabels().get("unscheduled_tripsheet_menu"),((MainActivity)mContext));
        // Sets a subtitle only when a date has already been chosen, converting the stored
        // yyyy-MM-dd value to dd MMM yyyy for display.
        if (!(((MainActivity) mContext).dt.equals(""))) {
            ((MainActivity) mContext).getSupportActionBar().setSubtitle(DateTimeUtils.getFormattedDate(((MainActivity) mContext).dt, "yyyy-MM-dd", "dd MMM yyyy"));
        }
    }

    /**
     * Walks the whole view tree recursively, so every non-EditText view, containers included, gets
     * a touch listener that hides the keyboard.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard((MainActivity) mContext);
                    // Returning false leaves the touch unconsumed, so scrolling, clicks and
                    // refresh gestures still reach their normal handlers.
                    return false;
                }

            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu before inflating this fragment's menu.
        menu.clear();
        inflater.inflate(R.menu.menu_route_list, menu);
        final SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchViewAndroidActionBar.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter is null until the first successful response, and search text typed
                // before then is ignored.
                if (adapter != null) {
                    adapter.getFilter().filter(newText);
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                openTripFilter();
                return true;
            case R.id.action_search:
                // Consumed here because the SearchView action view handles its own expansion.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the bottom-sheet filter. The filter values are reset to their defaults each time, so a
     * save sends "0"/"0"/"" unless something else changes them while the sheet is open.
     */
    private void openTripFilter() {
        bId = "0";
        vehicleId = "0";
        bName = "";
        View view = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_route_picker, null);
        final AppCompatButton saveButton = (AppCompatButton) view.findViewById(R.id.save_button);
        AppCompatButton cancelButton = (AppCompatButton) view.findViewById(R.id.cancel_button);
        loadingbar2 = view.findViewById(R.id.loading_bar);
        start = (Button) view.findViewById(R.id.start);
        // The button starts on today's date even when myCalendar still holds an earlier pick.
        start.setText(buttonDateFormat.format(new Date()));
        start.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new DatePickerDialog(mContext, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        final Dialog mBottomSheetDialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();
        // Touches outside the sheet do not close it, but the back button still can because the
        // dialog is cancelable.
        mBottomSheetDialog.setCanceledOnTouchOutside(false);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("tripFilter","-"+vehicleId+","+bId+","+bName);
                // Set Date Label from started date
                ((MainActivity) mContext).dt = DateTimeUtils.getFormattedDate(start.getText().toString(), "MMM-dd-yy", "yyyy-MM-dd");
                new TripList(vehicleId, bId, bName).execute();
                mBottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Encrypts one request value with the shared MCrypt and hex-encodes the bytes. If encryption
     * fails it returns an empty string, so that parameter is still posted but empty.
     */
    private String getEncValue(String parameter) {
        String enc_value = "";
        try {
            enc_value = MCrypt.bytesToHex(encrypt.encrypt(parameter));
        } catch (Exception e) {
            Log.e("Exception", "On Encryption");
        }
        return enc_value;
    }

    /**
     * Runs a single trip-list load. doInBackground only queues a Volley request, and the real work
     * happens in Volley's callbacks, which run on the main thread after this task has finished.
     */
    @SuppressLint("StaticFieldLeak")
    private class TripList extends AsyncTask<String, Void, String> {

        final String selectedVId;
        final String selectedBranchId;
        final String selectedBranch;
        /**
         * When true, the progress dialog is not shown and the swipe spinner is the only progress
         * indicator.
         */
        boolean refresh = false;

        /**
         * bName is the branch name used only for the subtitle; an empty string leaves out the
         * branch part.
         */
        TripList(String vId, String bId, String bName) {
            selectedVId = vId;
            selectedBranchId = bId;
            selectedBranch = bName;
        }

        /**
         * Used by pull-to-refresh so that the refresh flag can be set.
         */
        TripList(String vId, String bId, String bName, boolean refresh) {
            selectedVId = vId;
            selectedBranchId = bId;
            selectedBranch = bName;
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog before making http request
            if (!refresh) {
                pDialog.show();
            }
            // With a branch name the subtitle reads "<name> branch - <date>". Otherwise it shows
            // only the date from MainActivity.dt.
            if (!selectedBranch.equals("")) {
                ((MainActivity) mContext).getSupportActionBar().setSubtitle(selectedBranch + " branch - " + DateTimeUtils.getFormattedDate(((MainActivity) mContext).dt, "yyyy-MM-dd", "dd MMM yyyy"));
            } else {
                ((MainActivity) mContext).getSupportActionBar().setSubtitle(DateTimeUtils.getFormattedDate(((MainActivity) mContext).dt, "yyyy-MM-dd", "dd MMM yyyy"));
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The listener and the getParams override below capture this task's selected ids
                // and the fragment's shared fields.
                StringRequest strReq = new StringRequest(Request.Method.POST, Config.GET_TRIP_LIST, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", "" + response);
                        arraylist = new ArrayList<>();
                        // Responses that arrive after the fragment has been detached are dropped,
                        // because the code below touches views and getString, which need an
                        // attached fragment.
                        if (UnScheduledFragment.this.isAdded()) {
                            if (response != null && response.length() != 0) {
                                try {
                                    JSONObject jObj = new JSONObject(response);

                                    JSONObject ts = jObj.getJSONObject("ts");
                                    // Check the status node in json
                                    if (ts.getString("status").equalsIgnoreCase("1")) {
                                        // Only the first entry of "fa" is read. The unscheduled
                                        // and personal-tracking flags are optional and default to
                                        // an empty string when missing or JSON null.
                                        JSONObject fa = ts.getJSONArray("fa").getJSONObject(0);
                                        String staff = fa.getString("staff");
                                        String vendor = fa.getString("vendor");
                                        String customer = fa.getString("customer");
                                        String vehicle = fa.getString("vehicle");
                                        String route = fa.getString("route");
                                        String tripsheet = fa.getString("tripsheet");
                                        String speedAlert = fa.getString("speedalert");
                                        String pickupPoint = fa.getString("pickuppoint");
                                        String consumer = fa.getString("consumer");
                                        String trips = fa.getString("trip");
                                        String tripsheetUnScheduled = (fa.has("tripsheetunscheduled") && !fa.isNull("tripsheetunscheduled")) ? fa.getString("tripsheetunscheduled") : "";
                                        String personalTracking = (fa.has(getString(R.string.fa_personal_tracking)) && !fa.isNull(getString(R.string.fa_personal_tracking))) ? fa.getString(getString(R.string.fa_personal_tracking)) : "";
                                        prefMr.setFunctionalAccess(route, vendor, staff, customer, vehicle, speedAlert, tripsheet, pickupPoint, consumer, trips, tripsheetUnScheduled, personalTracking);
                                        ((MainActivity) mContext).updateDrawer();
                                        if (MainActivity.drawer != null) {
                                            MainActivity.drawer.setSelection(AppString.KEY_UNSCHEDULED, false);
                                        }
                                        JSONArray tripsheetAll = ts.getJSONArray("tripsheet");

                                        if (tripsheetAll != null && tripsheetAll.length() > 0) {
                                            // Each trip-sheet entry must contain every key read
                                            // below. A missing key throws, ends the loop and drops
                                            // the remaining entries, while entries added before it
                                            // stay in the list.
                                            for (int i = 0; i < tripsheetAll.length(); i++) {
                                                JSONObject jobj = tripsheetAll.getJSONObject(i);
                                                String deviceid = jobj.getString("deviceid");
                                                String vehicle_name = jobj.getString("veh_name");
                                                String regno = jobj.getString("reg_no");
                                                String driver = jobj.getString("driver");
                                                String startDate = jobj.getString("start_date");
                                                String endDate = jobj.getString("end_date");
                                                String start_loc = jobj.getString("start_loc");
                                                String end_loc = jobj.getString("end_loc");
                                                String start_lat = jobj.getString("start_lat");
                                                String start_lng = jobj.getString("start_lng");
                                                String end_lat = jobj.getString("end_lat");
                                                String end_lng = jobj.getString("end_lng");
                                                String max_speed = jobj.getString("max_speed");
                                                String distance = jobj.getString("distance");
                                                String trip_id = jobj.getString("trip_id");

                                                TripSheetItem track = new TripSheetItem(vehicle_name, regno, deviceid, driver,
                                                        startDate, endDate, start_lat, start_lng, end_lat, end_lng, start_loc,
                                                        end_loc, max_speed, distance, trip_id);
                                                arraylist.add(track);
                                            }
                                        }

                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "" + e.getMessage());
                                }

                                // The adapter is rebuilt after the catch, so a parse error still
                                // replaces the list with whatever rows were read before it. The
                                // adapter also receives this fragment as its click listener and
                                // the current date.
                                adapter = new UnscheduledTripsAdapter(mContext, R.layout.unscheduled_list_row, arraylist, UnScheduledFragment.this, ((MainActivity) mContext).dt);
                                //attaching adapter to listview
                                listView.setAdapter(adapter);
                                listView.setEmptyView(emptyView);
                                if (pDialog != null && pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }

                                // The "Refreshed" toast appears only when this load came from a
                                // swipe that is still in progress.
                                if (refreshLayout.isRefreshing()) {
                                    refreshLayout.setRefreshing(false);
                                    Toast.makeText(mContext, "Refreshed", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (pDialog != null && pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }
                                refreshLayout.setRefreshing(false);
                                Toast.makeText(mContext, "No data found from web!!!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "" + error.getMessage());
                        // The application shows the error message even when the fragment is
                        // detached. The view updates below are guarded by isAdded.
                        MyApplication.getInstance().showErrorMessage(error);

                        if (UnScheduledFragment.this.isAdded()) {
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

                    /**
                     * Passing the encrypted request parameters
                     * */
                    @Override
                    protected Map<String, String> getParams() {
                        // Every value is sent encrypted and hex-encoded. "opt" selects the
                        // unscheduled listing, and "date" carries MainActivity.dt as yyyy-MM-dd.
                        Map<String, String> params = new HashMap<>();
                        try {
                            params.put("opt", getEncValue("Unsch"));
                            params.put("date",getEncValue(((MainActivity) mContext).dt));
                            params.put("SID", getEncValue(prefMr.getSID()));
                            params.put("uid", getEncValue(prefMr.getUserId()));
                            params.put("urole", getEncValue(prefMr.getUserRole()));
                            params.put("bid", getEncValue(selectedBranchId));
                            params.put("vid", getEncValue(selectedVId));

                            Log.d("opt", "Unsch");
                            Log.d("date", "" +  ((MainActivity) mContext).dt);
                            Log.d("uid", "" + prefMr.getUserId());
                            Log.d("urole", "" + prefMr.getUserRole());
                            Log.d("bid", "" + selectedBranchId);
                            Log.d("vid", "" + selectedVId);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e(TAG, "Posting params: " + params.toString());
                        return params;
                    }
                };
                // A 6000 ms socket timeout per attempt, with Volley's default retry count and
                // backoff multiplier.
                strReq.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Turns off response caching so each load fetches fresh data.
                strReq.setShouldCache(false);
                // Adding request to request queue
                MyApplication.getInstance().addToRequestQueue(strReq);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The returned value is not used. onPostExecute only calls super, and the UI is
            // updated from the Volley callbacks.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Builds a new detail dialog for each tapped trip and keeps it in detailDialog so that the
     * close button can dismiss it.
     */
    private void showTripDetailDialog(TripSheetItem trip) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = this.getLayoutInflater().inflate(R.layout.trip_detail_dialog, null);
        builder.setView(view);
        TextView title_text, tv_from, tv_to, tv_maxspeed;
        title_text = (TextView) view.findViewById(R.id.title_text);
        tv_from = (TextView) view.findViewById(R.id.from_address);
        tv_to = (TextView) view.findViewById(R.id.to_address);
        tv_maxspeed = (TextView) view.findViewById(R.id.max_speed);
        title_text.setText(trip.getname());
        // JSON nulls read with getString arrive as the text "null", which is shown as "-".
        tv_from.setText(trip.getStartLocation().equalsIgnoreCase("null")?"-":trip.getStartLocation());
        tv_to.setText(trip.getEndLocation().equalsIgnoreCase("null")?"-":trip.getEndLocation());
        // A null, empty or "null" speed shows "-". Otherwise the value gets a " km/h" suffix, so
        // "62" appears as "62 km/h".
        tv_maxspeed.setText((trip.getMaxSpeed() == null || trip.getMaxSpeed().equals("") || trip.getMaxSpeed().equalsIgnoreCase("null"))?"-":(trip.getMaxSpeed()+" km/h"));
        view.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is created before detailDialog is assigned, but it can only fire
                // after show(), when the field holds this dialog.
                detailDialog.dismiss();
            }
        });
        detailDialog = builder.create();
        detailDialog.show();
    }
}
