/*
 * Shows a searchable, refreshable list of trips for the date held in MainActivity.dt, and lets the
 * user reassign a trip's driver or vehicle. TripList posts session and filter values to
 * Config.GET_TRIP_LIST, saves the "fa" access flags through PrefManager, rebuilds arrayOfList and
 * replaces the TripsAdapter on the ListView. The change dialogs use postSub to fill pickers and
 * detail fields. Their save buttons copy the input into fragment fields, which ChangeDriver or
 * ChangeVehicle read when posting. On status "1" they patch the matching Trip in arrayOfList in
 * place. mContext, prefMr, pDialog and encrypt are set in onCreate and onCreateView, so no task
 * can run before the view exists.
 */
package com.dravodor.friendsapp.Fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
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
import com.dravodor.friendsapp.Adapter.TripsAdapter;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.DataItem.DriverItem;
import com.dravodor.friendsapp.DataItem.Item;
import com.dravodor.friendsapp.DataItem.Trip;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.helper.CustomAutoCompleteTextView;
import com.dravodor.friendsapp.utill.AppString;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.DateTimeUtils;
import com.dravodor.friendsapp.utill.MCrypt;
import com.dravodor.friendsapp.utill.PrefManager;
import com.dravodor.friendsapp.utill.Validation;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click listener for both the floating add button and the per-row buttons whose
 * R.id.tag_trip tag holds a Trip, and as the swipe-to-refresh listener.
 */
public class TripSheetFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "TripSheet";
    /**
     * Set in onCreate to the host activity. Many methods cast it to MainActivity, so this fragment
     * only works when hosted by that activity.
     */
    Context mContext;
    ListView listView;
    EditText v_name_text, device_imei_text;
    EditText sim_text, driver_mobile_text;
    FloatingActionButton add_route;
    /**
     * Replaced with a new list on every "list" load. The change tasks edit the Trip objects inside
     * it directly and then notify objAdapter, which was built over that same list.
     */
    List<Trip> arrayOfList;
    /**
     * One shared, non-cancelable spinner used by TripList (unless refreshing), ChangeDriver and
     * ChangeVehicle. Each success and error path dismisses it only if it is showing, so
     * overlapping requests do not fail on a second dismiss.
     */
    private ProgressDialog pDialog;
    /**
     * Stays null until the first trip response parses. The search listener checks for null because
     * typing can start before that.
     */
    TripsAdapter objAdapter;
    PrefManager prefMr;
    /**
     * Reassigned each time a change dialog opens, so callbacks always touch the views of the most
     * recently opened sheet.
     */
    CustomAutoCompleteTextView driverSpinner, vehicleSpinner;
    Dialog driverDialog, vehicleDialog;
    View vehicleLoader, driverLoader;
    View emptyView;
    private Toolbar toolbar;
    private MCrypt encrypt;

    /**
     * Driver id chosen in the picker. It is reset to "0" whenever the driver sheet opens, so a
     * name typed but never picked from the list is posted with did "0".
     */
    String selectedDid = "";
    /**
     * The vehicle values and the driver values below are copied from the dialogs at save time.
     * They are read again when the request body is built and when the response arrives, so they
     * must not change while a save is in flight.
     */
    String v_name = "", v_reg_no = "";
    String v_imei = "", v_sim_no = "";
    String d_name, d_mobile;
    /**
     * Vehicle id chosen in the picker. It is reset to "0" when the vehicle sheet opens and posted
     * as "vid" by ChangeVehicle.
     */
    String subVid = "";
    /**
     * These four lists are filled pairwise in one loop, so position n in dList or svList names the
     * item at position n in driverList or vehicleList. The item click handlers rely on that
     * pairing.
     */
    ArrayList<Item> vehicleList;
    ArrayList<DriverItem> driverList;
    ArrayList<String> dList;
    ArrayList<String> svList;
    View loadingbar2;
    /**
     * Date button of the most recent filter sheet. The date listener writes into whichever
     * instance was last assigned.
     */
    Button start;
    SwipeRefreshLayout refreshLayout;
    /**
     * Keeps the last picked date across filter sheets, so the picker reopens on that day even
     * though the button text is reset to today.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * Stores the picked day in myCalendar and shows it on the button in the "MMM-dd-yy" pattern.
     * The filter's save handler converts that text back from the same pattern.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // Uses an English locale so the month abbreviation does not depend on the device
            // language; the save handler reparses this text with the same pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yy", Locale.ENGLISH);
            start.setText(sdf.format(myCalendar.getTime()));

        }
    };

    /**
     * Hides the keyboard for whichever view currently has focus. It does nothing when no view is
     * focused, and any exception is logged instead of thrown, so touch handlers calling it cannot
     * crash.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentFocus = activity.getCurrentFocus();
            if (inputMethodManager != null && currentFocus != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Hide keyboard Error:" + e.toString());
        }
    }

    /**
     * Runs before onCreateView, which needs mContext and prefMr to build the progress dialog and
     * start the first load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        prefMr = new PrefManager(mContext);
    }

    /**
     * Inflates the list screen, sets up the shared progress dialog and the empty state, then
     * starts the default load. setupUI runs first on the freshly inflated tree so that every
     * non-text view hides the keyboard on touch.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tripsheet, container, false);
        setupUI(view);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        pDialog = new ProgressDialog(mContext);
        encrypt = new MCrypt();
        // Without this, onCreateOptionsMenu is never called and the search, filter and add actions
        // do not appear.
        setHasOptionsMenu(true);
        add_route = (FloatingActionButton) view.findViewById(R.id.add_route);
        add_route.setOnClickListener(this);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setIndeterminate(true);
        pDialog.setTitle("Loading...");
        pDialog.setMessage("Please Wait....");
        pDialog.setCancelable(false);
        listView = view.findViewById(R.id.listview);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        emptyView = view.findViewById(R.id.empty_view);
        refreshLayout.setOnRefreshListener(this);
        ImageView emptyImageView = view.findViewById(R.id.resEmptyStateImageView);
        TextView emptyTextView = view.findViewById(R.id.resEmptyStateContentTextView);
        emptyImageView.setImageDrawable(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_exclamation_triangle));
        emptyTextView.setText(R.string.empty_text_tripsheet);
        // Starts as an empty list so the change handlers' null check passes even before any trips
        // load.
        arrayOfList = new ArrayList<>();
        // Default load with trip id "0", branch id "0" and no branch name. refresh is false, so
        // the blocking dialog shows.
        new TripList("0", "0", "", "list").execute();
        return view;
    }

    /**
     * Runs after the activity exists, so the toolbar can be handed to MainActivity. The title
     * comes from the "tripsheet_menu" label. When dt is non-empty, the subtitle shows dt converted
     * from yyyy-MM-dd to dd MMM yyyy.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) mContext).setToolbar(toolbar, prefMr.getLabels().get("tripsheet_menu"), (MainActivity) mContext);
        if (!((MainActivity) mContext).dt.equals(""))
            ((MainActivity) mContext).getSupportActionBar().setSubtitle(DateTimeUtils.getFormattedDate(((MainActivity) mContext).dt, "yyyy-MM-dd", "dd MMM yyyy"));
    }

    /**
     * The add button opens the add sheet. A row button offers a two-item chooser: index 0 opens
     * the driver change and any other index opens the vehicle change.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_route:
                openBottomSheet();
                break;
            case R.id.add_vehicle:
                // The clicked row's Trip comes from the view tag, so it stays valid inside the
                // chooser callback.
                final Trip trip = (Trip) v.getTag(R.id.tag_trip);
                new android.support.v7.app.AlertDialog.Builder(mContext).setTitle(trip.getTripName())
                        .setItems(new String[]{"Change driver", "Change vehicle"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) changeDriverDialog(trip);
                                else changeVehicleDialog(trip);
                            }
                        }).show();
                break;
        }
    }

    /**
     * Builds a full-width sheet sized to its content and shows it. Back cancels it, but taps
     * outside do not. The dialog is returned so the save responses can dismiss it later.
     */
    private Dialog showSheet(View view) {
        Dialog dialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Opens the driver sheet and requests the driver list for the picker. Picking a name fetches
     * that driver's mobile number. Save validates the input and starts ChangeDriver, which
     * dismisses the sheet once the response is parsed.
     */
    private void changeDriverDialog(final Trip trip) {
        final View view = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_change_driver, null);
        final TextInputLayout nameLayout = (TextInputLayout) view.findViewById(R.id.driver_nameLayout);
        final TextInputLayout mobileLayout = (TextInputLayout) view.findViewById(R.id.mobileLayout);
        driverLoader = view.findViewById(R.id.loadingView);
        driverSpinner = (CustomAutoCompleteTextView) view.findViewById(R.id.d_name_text);
        driver_mobile_text = (EditText) view.findViewById(R.id.mobile_text);
        driverDialog = showSheet(view);
        // Cleared here so an id picked in an earlier sheet is not posted with this one.
        selectedDid = "0";
        postSub(Config.GET_SUB_DRIVER_LIST, "", "", driverLoader, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                driverList = new ArrayList<>();
                dList = new ArrayList<>();
                try {
                    // Expects driverInfo.driver to be an array of objects with driver_id and dn. A
                    // parse error leaves whatever rows were read before it.
                    JSONArray jsonArray = new JSONObject(response).getJSONObject("driverInfo").getJSONArray("driver");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        DriverItem obj = new DriverItem();
                        obj.setId(jsonArray.getJSONObject(i).optString("driver_id"));
                        obj.setName(jsonArray.getJSONObject(i).optString("dn"));
                        driverList.add(obj);
                        dList.add(obj.getName());
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Driver list: " + e.getMessage());
                }
                // Set after the try block, so a partly parsed or empty list still replaces any
                // previous adapter.
                driverSpinner.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, dList));
            }
        });
        driverSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int pos, long l) {
                hideKeyboard(driverSpinner);
                // The picker holds only names. indexOf returns the first equal name, so when two
                // drivers share a name the first one's id is used.
                selectedDid = driverList.get(dList.indexOf(adapterView.getItemAtPosition(pos))).getId();
                postSub(Config.GET_SUB_DRIVER_DETAILS, "did", selectedDid, driverLoader, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Only the first element of the driver array is read for the details.
                            JSONObject o = new JSONObject(response).getJSONObject("driverInfo").getJSONArray("driver").getJSONObject(0);
                            // Treats both a JSON null and the literal text "null" as no number.
                            // Once a number is filled in, the field can no longer take focus, so
                            // the user cannot edit it.
                            driver_mobile_text.setText(!o.isNull("mobile") && !o.getString("mobile").equals("null") ? o.getString("mobile") : "");
                            if (!driver_mobile_text.getText().toString().equals(""))
                                driver_mobile_text.setFocusable(false);
                        } catch (JSONException e) {
                            Log.e(TAG, "Driver details: " + e.getMessage());
                        }
                    }
                });
            }
        });
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                driverDialog.dismiss();
            }
        });
        view.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears earlier errors first, so only the current failing check is shown. The
                // name is checked before the mobile number, so at most one error appears.
                disableError(nameLayout);
                disableError(mobileLayout);
                if (driverSpinner.getText().toString().equals("")) {
                    nameLayout.setErrorEnabled(true);
                    nameLayout.setError("Enter valid name");
                } else if (!Validation.isValidMobile(driver_mobile_text.getText().toString())) {
                    mobileLayout.setErrorEnabled(true);
                    mobileLayout.setError("Enter valid mobile number");
                } else {
                    // Copied into fields because ChangeDriver reads them later on Volley's request
                    // and response callbacks.
                    d_name = driverSpinner.getText().toString();
                    d_mobile = driver_mobile_text.getText().toString();
                    new ChangeDriver(trip).execute();
                }
            }
        });
    }

    /**
     * Vehicle version of the driver flow: it loads registration numbers into the picker, fills the
     * name, IMEI and SIM fields for the picked vehicle, validates only the registration number,
     * and starts ChangeVehicle.
     */
    private void changeVehicleDialog(final Trip trip) {
        final View view = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_change_vehicle, null);
        final TextInputLayout regnoLayout = (TextInputLayout) view.findViewById(R.id.regnoLayout);
        vehicleLoader = view.findViewById(R.id.loadingView);
        vehicleSpinner = (CustomAutoCompleteTextView) view.findViewById(R.id.regno_text);
        v_name_text = (EditText) view.findViewById(R.id.v_name_text);
        device_imei_text = (EditText) view.findViewById(R.id.device_imei_text);
        sim_text = (EditText) view.findViewById(R.id.sim_text);
        vehicleDialog = showSheet(view);
        subVid = "0";
        postSub(Config.GET_SUB_VEHICLE_LIST, "", "", vehicleLoader, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                vehicleList = new ArrayList<>();
                svList = new ArrayList<>();
                try {
                    // Expects vehicleInfo.vehicle to be an array of objects with vehicle_id and
                    // reg.
                    JSONArray jsonArray = new JSONObject(response).getJSONObject("vehicleInfo").getJSONArray("vehicle");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Item obj = new Item();
                        obj.setVehicleId(jsonArray.getJSONObject(i).optString("vehicle_id"));
                        obj.setVregNo(jsonArray.getJSONObject(i).optString("reg"));
                        vehicleList.add(obj);
                        svList.add(obj.getVregNo());
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Vehicle list: " + e.getMessage());
                }
                vehicleSpinner.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, svList));
            }
        });
        vehicleSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int pos, long l) {
                hideKeyboard(vehicleSpinner);
                // Same lookup by first equal text as the driver picker, so duplicate registration
                // numbers resolve to the first vehicle.
                subVid = vehicleList.get(svList.indexOf(adapterView.getItemAtPosition(pos))).getVehicleId();
                postSub(Config.GET_SUB_VEHICLE_DETAILS, "vid", subVid, vehicleLoader, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject o = new JSONObject(response).getJSONObject("vehicleInfo").getJSONArray("vehicle").getJSONObject(0);
                            // Parallel arrays map "vn" to the name field, "did" to the IMEI field
                            // and "sim" to the SIM field. Each non-empty value also locks its
                            // field from focus.
                            EditText[] fields = {v_name_text, device_imei_text, sim_text};
                            String[] keys = {"vn", "did", "sim"};
                            for (int i = 0; i < fields.length; i++) {
                                fields[i].setText(!o.isNull(keys[i]) && !o.getString(keys[i]).equals("null") ? o.getString(keys[i]) : "");
                                if (!fields[i].getText().toString().equals(""))
                                    fields[i].setFocusable(false);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Vehicle details: " + e.getMessage());
                        }
                    }
                });
            }
        });
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vehicleDialog.dismiss();
            }
        });
        view.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableError(regnoLayout);
                // Only the registration number is validated. Empty name, IMEI or SIM values are
                // allowed, and ChangeVehicle leaves them out of the request.
                if (!Validation.isValidRegNO(vehicleSpinner.getText().toString())) {
                    regnoLayout.setErrorEnabled(true);
                    regnoLayout.setError("Enter valid Reg no");
                } else {
                    v_name = v_name_text.getText().toString();
                    v_reg_no = vehicleSpinner.getText().toString();
                    v_imei = device_imei_text.getText().toString();
                    v_sim_no = sim_text.getText().toString();
                    new ChangeVehicle(trip).execute();
                }
            }
        });
    }

    /** Posts SID, uid and urole (and key=value when key is set) to a driver/vehicle lookup. */
    private void postSub(String url, final String key, final String value, final View loader, final Response.Listener<String> listener) {
        // The loader is shown before the request is queued and hidden on both success and error,
        // so it never stays stuck on screen.
        loader.setVisibility(View.VISIBLE);
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loader.setVisibility(View.GONE);
                // The caller's listener runs only on success. On error the caller gets nothing,
                // and the message comes from MyApplication.
                listener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loader.setVisibility(View.GONE);
                MyApplication.getInstance().showErrorMessage(error);
            }
        }) {
            // Volley calls this when it builds the request body, so the session and user values
            // are read at send time rather than when postSub was called.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                try {
                    params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getSID())));
                    params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserId())));
                    params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserRole())));
                    // The list lookups pass an empty key, so only the three session values are
                    // sent. The detail lookups add "did" or "vid".
                    if (!key.equals(""))
                        params.put(key, MCrypt.bytesToHex(encrypt.encrypt(value)));
                } catch (Exception e) {
                    // If encoding fails, the values added so far are still returned and posted.
                    Log.e(TAG, "Param error" + e.toString());
                }
                return params;
            }
        };
        strReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Opens the add sheet centered on screen with the same sheet style. Cancel dismisses it
     * without doing anything else.
     */
    public void openBottomSheet() {
        final View view = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_add_route, null);

        final AppCompatButton cancel_button = (AppCompatButton) view.findViewById(R.id.cancel_button);
        final AppCompatButton save_button = (AppCompatButton) view.findViewById(R.id.save_button);
        final Dialog mBottomSheetDialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.CENTER);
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items that other menus may have added before inflating this fragment's menu, so
        // actions are not duplicated.
        menu.clear();
        inflater.inflate(R.menu.menu_route_list, menu);
        final SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus, because each keystroke already filtered the list.
                searchViewAndroidActionBar.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (objAdapter != null) {
                    // The adapter's Filter runs asynchronously and publishes its own results. The
                    // list is also notified right away.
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
            // Returns true so the selection is treated as handled and the search action view takes
            // over.
            case R.id.action_search:
                return true;
            case R.id.action_filter:
                openTripFilter();
                return true;
            case R.id.action_add_route:
                openBottomSheet();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Trip id, branch id and branch name passed by the filter's save. In this class they keep
     * these initial values, so a filter reload sends the same ids as the default load and differs
     * only in the date.
     */
    private String tripId = "0";
    private String bId = "0";
    private String bName = "";

    /**
     * Opens the date filter sheet with today's date on the button. The picker opens on myCalendar.
     * Save stores the chosen date in MainActivity.dt and reloads the list.
     */
    private void openTripFilter() {
        final View view = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_route_picker, null);

        final AppCompatButton cancel_button = (AppCompatButton) view.findViewById(R.id.cancel_button);
        final AppCompatButton save_button = (AppCompatButton) view.findViewById(R.id.save_button);
        // loadingbar2 is read from this sheet's layout and is replaced each time the sheet opens.
        loadingbar2 = view.findViewById(R.id.loading_bar);

        SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yy", Locale.ENGLISH);

        start = (Button) view.findViewById(R.id.start);
        // Reset to today every time the sheet opens, regardless of the date picked last time.
        start.setText(sdf.format(new Date()));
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
        mBottomSheetDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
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
                Log.d("tripFilter", "-" + tripId + "," + bId + "," + bName + ",list");
                ((MainActivity) mContext).dt = DateTimeUtils.getFormattedDate(start.getText().toString(), "MMM-dd-yy", "yyyy-MM-dd");
                new TripList(tripId, bId, bName, "list").execute();
                mBottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * Walks the view tree recursively and attaches a touch listener that hides the keyboard to
     * every view except EditTexts, so tapping a text box keeps its keyboard. The listener returns
     * false, so the touched view still handles the event normally. It is applied only to the tree
     * passed in, which here is the fragment's own layout.
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard((MainActivity) mContext);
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

    @Override
    public void onRefresh() {
        // Uses the refresh flag, so the swipe spinner stands in for the blocking dialog. The
        // default ids are sent, but the date is still the activity's current dt.
        new TripList("0", "0", "", "list", true).execute();
    }

    /**
     * Posts a driver change for one trip. doInBackground only queues a Volley request. Volley's
     * callbacks run on the main thread, so they can update views and show toasts.
     */
    private class ChangeDriver extends AsyncTask<String, Void, String> {
        Trip trip;

        ChangeDriver(Trip trip) {
            this.trip = trip;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            StringRequest strReq = new StringRequest(Request.Method.POST,
                    Config.CHANGE_DRIVER, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.d("Change driver response", response);

                    try {
                        JSONObject jObj = new JSONObject(response);
                        JSONObject jsonObject = jObj.getJSONObject("driverInfo");
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                        // Success is the text "1", compared without regard to case. On any other
                        // status the message is shown but no row is changed.
                        if (status.equalsIgnoreCase("1")) {
                            if (arrayOfList != null) {
                                for (Trip trip : arrayOfList) {
                                    // Matches rows by trip status id and patches only the first
                                    // match with the picked id and typed name.
                                    if (trip.getTripStatusId().equals(ChangeDriver.this.trip.getTripStatusId())) {
                                        trip.setDriverId(selectedDid);
                                        trip.setDriverName(d_name);
                                        break;
                                    }
                                }
                                objAdapter.notifyDataSetChanged();
                            }
                        }
                        // The sheet closes on any parsed reply, success or not. On a JSON error it
                        // stays open so the user can try again.
                        driverDialog.dismiss();
                    } catch (JSONException e) {
                        Toast.makeText(mContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Change driver", "Error: " + error.getMessage());
                    MyApplication.getInstance().showErrorMessage(error);
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();
                }
            }) {
                // Each value goes through encrypt.encrypt and bytesToHex before posting. Both trip
                // id and trip status id are sent.
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    try {
                        params.put("dn", MCrypt.bytesToHex(encrypt.encrypt(d_name)));
                        params.put("mobile", MCrypt.bytesToHex(encrypt.encrypt(d_mobile)));
                        params.put("did", MCrypt.bytesToHex(encrypt.encrypt(selectedDid)));
                        params.put("tid", MCrypt.bytesToHex(encrypt.encrypt(trip.getTripId())));
                        params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getSID())));
                        params.put("tsid", MCrypt.bytesToHex(encrypt.encrypt(trip.getTripStatusId())));

                        Log.e("dn", d_name);
                        Log.e("mobile", d_mobile);
                        Log.e("tid", trip.getTripId());
                        Log.e("SID", prefMr.getSID());
                        Log.e("did", "" + selectedDid);
                        Log.e("tsid", "" + trip.getTripStatusId());
                    } catch (Exception e) {
                        Log.e("Vehicle", "Param error" + e.toString());
                    }
                    Log.e("Change driver", "Posting params: " + params.toString());
                    return params;
                }

                // Declares a form-encoded body to match the key/value map from getParams.
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }
            };
            // Uses a 60000 ms timeout with Volley's default retry count and backoff multiplier.
            strReq.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            strReq.setShouldCache(false);
            MyApplication.getInstance().addToRequestQueue(strReq);
            return null;
        }
    }

    /**
     * Keeps only the trip status id, which is used both to post the change and to find the row to
     * update.
     */
    private class ChangeVehicle extends AsyncTask<String, Void, String> {
        String tsid;

        ChangeVehicle(Trip trip) {
            tsid = trip.getTripStatusId();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            StringRequest strReq = new StringRequest(Request.Method.POST,
                    Config.CHANGE_VEHICLE, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.d("Change vehicle response", response);

                    // Expects a vehicleInfo object with status and msg. On status "1" the first
                    // row with the same trip status id gets the new registration number, name and
                    // vehicle id.
                    try {
                        JSONObject jObj = new JSONObject(response);
                        JSONObject jsonObject = jObj.getJSONObject("vehicleInfo");
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                        if (status.equalsIgnoreCase("1")) {
                            if (arrayOfList != null) {
                                for (Trip trip : arrayOfList) {
                                    if (trip.getTripStatusId().equals(tsid)) {
                                        trip.setRegNo(v_reg_no);
                                        trip.setvName(v_name);
                                        trip.setVid(subVid);
                                        break;
                                    }
                                }
                                objAdapter.notifyDataSetChanged();
                            }
                        }
                        vehicleDialog.dismiss();
                    } catch (JSONException e) {
                        Toast.makeText(mContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Change vehicle", "Error: " + error.getMessage());
                    MyApplication.getInstance().showErrorMessage(error);
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();
                }
            }) {
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    try {
                        // Name, registration number, IMEI and SIM are each sent only when
                        // non-empty, so blank fields are left out of the request.
                        if (!v_name.equals(""))
                            params.put("vn", MCrypt.bytesToHex(encrypt.encrypt(v_name)));
                        if (!v_reg_no.equals(""))
                            params.put("rno", MCrypt.bytesToHex(encrypt.encrypt(v_reg_no)));
                        if (!v_imei.equals(""))
                            params.put("di", MCrypt.bytesToHex(encrypt.encrypt(v_imei)));
                        if (!v_sim_no.equals(""))
                            params.put("si", MCrypt.bytesToHex(encrypt.encrypt(v_sim_no)));
                        // Here the "tid" parameter carries the trip status id rather than the trip
                        // id.
                        params.put("tid", MCrypt.bytesToHex(encrypt.encrypt(tsid)));
                        params.put("vid", MCrypt.bytesToHex(encrypt.encrypt(subVid)));
                        params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getSID())));
                        Log.e("vn", v_name);
                        Log.e("rno", v_reg_no);
                        Log.e("di", v_imei);
                        Log.e("si", v_sim_no);
                        Log.e("tid", tsid);
                        Log.e("vid", subVid);
                        Log.e("SID", prefMr.getSID());
                    } catch (Exception e) {
                        Log.e("Vehicle", "Param error" + e.toString());
                    }
                    Log.e("Change vehicle", "Posting params: " + params.toString());
                    return params;
                }

                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }
            };
            strReq.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            strReq.setShouldCache(false);
            MyApplication.getInstance().addToRequestQueue(strReq);
            return null;
        }
    }

    /**
     * setError(null) removes the message, and turning error mode off also removes the space
     * reserved for it.
     */
    private void disableError(final TextInputLayout inputLayout) {
        inputLayout.setError(null);
        inputLayout.setErrorEnabled(false);
    }

    /**
     * Loads trips for the given trip id, branch id and branch name. type controls whether
     * arrayOfList is rebuilt, and only "list" rebuilds it. refresh skips the blocking dialog when
     * the swipe spinner is already showing.
     */
    private class TripList extends AsyncTask<String, Void, String> {
        final String selectedTripId;
        final String selectedBranchId, selectedBranch;
        boolean refresh = false;
        String type;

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
            // A swipe refresh already shows its own spinner, so the modal dialog is skipped.
            if (!refresh)
                pDialog.show();
            if (((MainActivity) mContext).getSupportActionBar() != null) {
                // Adds "<branch> branch - " before the formatted date only for a "list" load with
                // a branch name. Otherwise the subtitle is just dt in dd MMM yyyy form.
                if (!selectedBranch.equals("") && type.equals("list")) {
                    ((MainActivity) mContext).getSupportActionBar().setSubtitle(selectedBranch + " branch - " + DateTimeUtils.getFormattedDate(((MainActivity) mContext).dt, "yyyy-MM-dd", "dd MMM yyyy"));
                } else {
                    ((MainActivity) mContext).getSupportActionBar().setSubtitle(DateTimeUtils.getFormattedDate(((MainActivity) mContext).dt, "yyyy-MM-dd", "dd MMM yyyy"));
                }
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                StringRequest strReq = new StringRequest(Request.Method.POST,
                        Config.GET_TRIP_LIST, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response + "");
                        // The reply can arrive after the fragment is detached. Returning here
                        // avoids touching the context and views of a fragment that is gone.
                        if (!isAdded())
                            return;
                        if (response == null || response.length() == 0) {
                            Toast.makeText(mContext,
                                    "No data found from web!!!", Toast.LENGTH_LONG).show();
                        } else {
                            try {

                                JSONObject jObj = new JSONObject(response);
                                JSONObject jsonObject = jObj.getJSONObject("ts");
                                // Reads the first element of the "fa" array. A missing required
                                // key throws, which skips the access update and the list rebuild.
                                JSONObject fa = jsonObject.getJSONArray("fa").getJSONObject(0);

                                String staff_menu = fa.getString("staff");
                                String vendor_menu = fa.getString("vendor");
                                String customer_menu = fa.getString("customer");
                                String manage_vehicle = fa.getString("vehicle");
                                String manage_route = fa.getString("route");
                                String tripsheet_menu = fa.getString("tripsheet");
                                String speedalert_menu = fa.getString("speedalert");
                                String pickuppoint_menu = fa.getString("pickuppoint");
                                String consumer_menu = fa.getString("consumer");
                                String trip_master = fa.getString("trip");
                                // These two keys are optional and default to empty when missing or
                                // null.
                                String tripsheet_unscheduled_menu = fa.has("tripsheetunscheduled") && !fa.isNull("tripsheetunscheduled") ? fa.getString("tripsheetunscheduled") : "";
                                String personal_tracking_menu = fa.has(getString(R.string.fa_personal_tracking)) && !fa.isNull(getString(R.string.fa_personal_tracking)) ? fa.getString(getString(R.string.fa_personal_tracking)) : "";

                                // Access flags are saved before updateDrawer, so the drawer is
                                // rebuilt from the new values. The trip sheet entry is then
                                // selected without firing its click handler.
                                prefMr.setFunctionalAccess(manage_route, vendor_menu, staff_menu, customer_menu, manage_vehicle, speedalert_menu, tripsheet_menu, pickuppoint_menu, consumer_menu, trip_master, tripsheet_unscheduled_menu, personal_tracking_menu);
                                ((MainActivity) mContext).updateDrawer();

                                if (MainActivity.drawer != null) {
                                    MainActivity.drawer.setSelection(AppString.KEY_TRIP_SHEET, false);

                                }

                                if (type.equalsIgnoreCase("list")) {
                                    // A fresh list is used, so rows edited by earlier change tasks
                                    // are replaced by the server's values.
                                    arrayOfList = new ArrayList<>();
                                    // A null "tripsheet" leaves the list empty, and the empty view
                                    // then shows.
                                    if (!jsonObject.isNull("tripsheet")) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("tripsheet");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonobject = jsonArray.getJSONObject(i);
                                            // getString throws on a missing key, so one bad row
                                            // aborts the whole parse. The catch below logs it, and
                                            // the adapter is not replaced.
                                            String tname = jsonobject.getString("trip_name");
                                            String reg_no = jsonobject.getString("reg_no");
                                            String driver_name = jsonobject.getString("driver_name");
                                            String start_time = jsonobject.getString("sch_start_time");
                                            String stat = jsonobject.getString("stat");
                                            String tsid = jsonobject.getString("tripstatus_id");
                                            String tid = jsonobject.getString("trip_id");
                                            String did = jsonobject.getString("driver_id");
                                            String imei = jsonobject.getString("device_id");
                                            Trip trip = new Trip();
                                            trip.setTripId(tid);
                                            trip.setTripStatusId(tsid);
                                            trip.setTripName(tname);
                                            trip.setStartTime(start_time);
                                            trip.setRegNo(reg_no);
                                            trip.setStatus(stat);
                                            trip.setDriverId(did);
                                            trip.setDriverName(driver_name);
                                            trip.setIMEI(imei);
                                            arrayOfList.add(trip);
                                        }
                                    }
                                }
                                // A new adapter is built on every successful parse, using the
                                // activity's current dt. The old adapter's search filter is not
                                // carried over.
                                objAdapter = new TripsAdapter((MainActivity) mContext, ((MainActivity) mContext).dt, R.layout.trip_master_list_row, arrayOfList, TripSheetFragment.this);
                                listView.setAdapter(objAdapter);
                            } catch (Exception e) {
                                Log.e(TAG, "" + e.getMessage());
                            }
                        }
                        // Set on every path, so the empty state shows for an empty reply and for a
                        // parse failure alike.
                        listView.setEmptyView(emptyView);
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                        // The "Refreshed" toast appears only when a swipe started this load.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                            Toast.makeText(mContext, "Refreshed", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error message is shown before the isAdded check, so it appears even
                        // after the fragment is detached; view cleanup runs only while it is
                        // attached.
                        Log.e(TAG,error.getMessage() + "");
                        MyApplication.getInstance().showErrorMessage(error);
                        if (!isAdded())
                            return;
                        listView.setEmptyView(emptyView);
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                }) {
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        try {
                            Log.e("SID", prefMr.getSID());
                            Log.e("tid", selectedTripId);
                            Log.e("uid", prefMr.getUserId());
                            Log.e("urole", prefMr.getUserRole());
                            Log.e("bid", selectedBranchId);
                            Log.e("date", "" + ((MainActivity) mContext).dt);
                            params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getSID())));
                            params.put("tid", MCrypt.bytesToHex(encrypt.encrypt(selectedTripId)));
                            params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserId())));
                            params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserRole())));
                            params.put("bid", MCrypt.bytesToHex(encrypt.encrypt(selectedBranchId)));
                            // The date is sent only when dt is non-empty.
                            if (!((MainActivity) mContext).dt.equals(""))
                                params.put("date", MCrypt.bytesToHex(encrypt.encrypt(((MainActivity) mContext).dt)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e(TAG, "Posting params: " + params.toString());
                        return params;
                    }
                };
                // Uses a 6000 ms timeout, much shorter than the 60000 ms used for the change
                // requests.
                strReq.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                strReq.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(strReq);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is ignored, because the Volley callbacks do all the work after the
            // request is queued.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Hides the keyboard that belongs to the given view's window. HIDE_NOT_ALWAYS leaves a
     * keyboard the user opened explicitly in place.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
