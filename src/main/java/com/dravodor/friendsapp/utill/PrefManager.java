/*
 * Wraps one SharedPreferences file with typed getters and setters for session, trip, permission
 * and menu-label values, plus a JSON array of trip ids kept under one key. Every setter writes
 * through the single editor made in the constructor and commits at once, so a commit also saves
 * any puts another method left pending. Reads use fixed defaults, so callers get values such as
 * "0", "00000" or false before anything is stored. clearSession wipes every key in the file and
 * then clears notifications through the database handler.
 */
package com.dravodor.friendsapp.utill;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.dravodor.friendsapp.db.DatabaseHandler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefManager {

    /**
     * Backing store for every getter; all keys used below live in this one file.
     */
    private SharedPreferences pref;

    /**
     * One editor reused by all setters, so put calls build up on it until the next commit.
     */
    private SharedPreferences.Editor editor;

    /**
     * Used only by clearSession, so clearing the session also clears stored notifications.
     */
    private DatabaseHandler dbh;

    public PrefManager(Context context) {
        // Shared preferences mode
        pref = context.getSharedPreferences("AndroidHive", Context.MODE_MULTI_PROCESS);
        editor = pref.edit();
        dbh = new DatabaseHandler(context);
    }

    public void setIsWaitingForSms(boolean isWaiting) {
        editor.putBoolean("IsWaitingForSms", isWaiting);
        // commit writes synchronously and blocks the caller until the file is saved.
        editor.commit();
    }

    public boolean isWaitingForSms() {
        return pref.getBoolean("IsWaitingForSms", false);
    }

    public String getMobileNumber() {
        // Null until setMobileNumber runs, so callers must handle null.
        return pref.getString("mobile_number", null);
    }

    public void setMobileNumber(String mobile) {
        editor.putString("mobile_number", mobile);
        editor.commit();
    }

    public String getTripId() {
        // Returns the string "0" when no trip id has been saved.
        return pref.getString("running_trip_id", "0");
    }

    public void setTripId(String tripId) {
        editor.putString("running_trip_id", tripId);
        editor.commit();
    }


    /**
     * The sid is stored under the company code key read by getSID.
     */
    public void createLogin(String name, String sid, String mobile, String user_id, String role, String subs_id, String pt_status) {
        editor.putString("user_name", name);
        editor.putString("key_sid_name_for_company_code", sid);
        editor.putString("mobile", mobile);
        editor.putString("userid", user_id);
        editor.putString("subs_id", subs_id);
        editor.putString("pt_status", pt_status);
        // saveUserRole commits, which already saves the name, sid and other values put above; the
        // later commit adds isLoggedIn, so a failure between the two leaves the user data saved
        // without the logged-in flag.
        saveUserRole(role);
        editor.putBoolean("isLoggedIn", true);
        editor.commit();
    }

    public String getSubId() {
        return pref.getString("subs_id", "");
    }

    public boolean getPTStatus() {
        // True only when pt_status is "1"; a missing value reads as "" and gives false.
        return pref.getString("pt_status", "").equalsIgnoreCase("1");
    }

    private void saveUserRole(String role) {
        editor.putString("user_role", role);
        editor.commit();
    }

    public String getUserRole() {

        return pref.getString("user_role", "");
    }

    public String getUserName() {

        return pref.getString("user_name", "");
    }

    public boolean isLoggedIn() {

        // createLogin sets this flag and clearSession removes it, after which the default false
        // applies.
        return pref.getBoolean("isLoggedIn", false);
    }

    /**
     * Clears all keys, not only login data: functional access, labels, trip state and the trip
     * list all fall back to their getter defaults. Package-private, so only code in this package
     * can call it.
     */
    void clearSession() {
        editor.clear();
        editor.commit();
        dbh.clearNotification();
    }

    public HashMap<String, String> getUserDetails() {

        // Each value is null when its key was never stored, so lookups in the returned map may
        // give null.
        HashMap<String, String> user = new HashMap<String, String>();


        user.put("user_name", pref.getString("user_name", null));
        user.put("email", pref.getString("email", null));
        user.put("mobile", pref.getString("mobile", null));
        user.put("user_role", pref.getString("user_role", null));
        user.put("userid", pref.getString("userid", null));
        user.put("created_at", pref.getString("userid", null));
        return user;
    }


    /**
     * The first seven arguments are stored as given, even when empty; the last five replace an
     * empty string with "00000", the same value getFunctionalAccess returns for an unset key.
     * Those five call equals on the argument, so passing null for any of them throws
     * NullPointerException before anything is committed.
     */
    public void setFunctionalAccess(String route, String vendor, String staff, String customer,
                                    String vehicle, String sp, String tripsheet, String pickup_point, String consumer, String trip, String unschedule_tripsheet,String pt_app) {
        editor.putString("route_function", route);
        editor.putString("vendor_function", vendor);
        editor.putString("staff_function", staff);
        editor.putString("customer_function", customer);
        editor.putString("vehicle_function", vehicle);
        editor.putString("sp_function", sp);
        editor.putString("tripsheet_function", tripsheet);
        // Example: pickup_point "" is stored as "00000", while route "" stays "".
        if (pickup_point.equals(""))
            editor.putString("pickup_function", "00000");
        else
            editor.putString("pickup_function", pickup_point);
        if (consumer.equals(""))
            editor.putString("consumer_function", "00000");
        else
            editor.putString("consumer_function", consumer);
        if (trip.equals(""))
            editor.putString("trip_function", "00000");
        else
            editor.putString("trip_function", trip);

        // The key is spelled unsceduled here and in getFunctionalAccess; both spellings must match
        // for the value to be read back.
        if (unschedule_tripsheet.equals(""))
            editor.putString("unsceduled_tripsheet_function", "00000");
        else
            editor.putString("unsceduled_tripsheet_function", unschedule_tripsheet);

        if (pt_app.equals(""))
            editor.putString("personal_tracking_function", "00000");
        else
            editor.putString("personal_tracking_function", pt_app);
        editor.commit();
    }

    public HashMap<String, String> getFunctionalAccess() {

        // The map always holds these twelve keys, each "00000" when unset.
        HashMap<String, String> auths = new HashMap<String, String>();


        auths.put("route_function", pref.getString("route_function", "00000"));
        auths.put("vendor_function", pref.getString("vendor_function", "00000"));
        auths.put("staff_function", pref.getString("staff_function", "00000"));
        auths.put("customer_function", pref.getString("customer_function", "00000"));
        auths.put("consumer_function", pref.getString("consumer_function", "00000"));
        auths.put("vehicle_function", pref.getString("vehicle_function", "00000"));
        auths.put("sp_function", pref.getString("sp_function", "00000"));
        auths.put("tripsheet_function", pref.getString("tripsheet_function", "00000"));
        auths.put("personal_tracking_function", pref.getString("personal_tracking_function", "00000"));
        auths.put("unsceduled_tripsheet_function", pref.getString("unsceduled_tripsheet_function", "00000"));
        auths.put("trip_function", pref.getString("trip_function", "00000"));
        auths.put("pickup_function", pref.getString("pickup_function", "00000"));
        return auths;
    }


    /**
     * Arguments are stored under the keys getLabels reads, such as trip_master under
     * trip_master_menu; any label never saved gets an English default there.
     */
    public void saveLabels(String dashboard_menu, String tripsheet_menu, String unscheduledtripsheet_menu, String vehicle_location_menu, String trip_master, String vendor_menu, String staff_menu, String consumer_menu, String vehicle_menu) {
        editor.putString("dashboard_menu", dashboard_menu);
        editor.putString("tripsheet_menu", tripsheet_menu);
        editor.putString("unscheduled_tripsheet_menu", unscheduledtripsheet_menu);
        editor.putString("vehicle_location_menu", vehicle_location_menu);
        editor.putString("trip_master_menu", trip_master);
        editor.putString("vendor_menu", vendor_menu);
        editor.putString("staff_menu", staff_menu);
        editor.putString("consumer_menu", consumer_menu);
        editor.putString("vehicle_menu", vehicle_menu);
        editor.commit();
    }

    public HashMap<String, String> getLabels() {
        HashMap<String, String> labels = new HashMap<String, String>();

        labels.put("dashboard_menu", pref.getString("dashboard_menu", "Dashboard"));
        labels.put("tripsheet_menu", pref.getString("tripsheet_menu", "Tripsheet Scheduled"));
        labels.put("unscheduled_tripsheet_menu", pref.getString("unscheduled_tripsheet_menu", "Tripsheet Unscheduled"));
        labels.put("vehicle_location_menu", pref.getString("vehicle_location_menu", "Vehicle Location"));
        labels.put("trip_master_menu", pref.getString("trip_master_menu", "Trip"));
        labels.put("vendor_menu", pref.getString("vendor_menu", "Vendor"));
        labels.put("staff_menu", pref.getString("staff_menu", "Staff"));
        // Unlike the other labels, consumer_menu defaults to an empty string.
        labels.put("consumer_menu", pref.getString("consumer_menu", ""));
        labels.put("vehicle_menu", pref.getString("vehicle_menu", "Vehicles"));
        return labels;
    }


    public String getSID() {
        // Reads the key that createLogin and setSID write; null before either has run.
        return pref.getString("key_sid_name_for_company_code", null);
    }

    public void setSID(String sid) {
        editor.putString("key_sid_name_for_company_code", sid);
        editor.commit();
    }

    public String getUserId() {
        return pref.getString("userid", null);
    }

    public String getTypeOfApp() {
        // Defaults to "1" when unset.
        return pref.getString("type_of_the_app", "1");
    }

    public boolean getTripStatus() {
        // True only for STARTED in any letter case; any other stored status, or none, gives false.
        // getTripStatusString returns the raw value.
        return pref.getString("get_trip_status", "NOT_STARTED").equalsIgnoreCase("STARTED");
    }

    public void setTripStatus(String status) {
        editor.putString("get_trip_status", status);
        editor.commit();
    }

    public String getTripStatusString() {
        return pref.getString("get_trip_status", "NOT_STARTED");
    }


    public String getTodayTripInfo() {
        return pref.getString("todays_trip_info", null);
    }

    public void setTodayTripInfo(String info) {
        editor.putString("todays_trip_info", info);
        editor.commit();
    }

    public Boolean getScheduleStatus() {
        return pref.getBoolean("schedule_app_cron_status", false);
    }

    public void setScheduleStatus(Boolean value) {
        // putBoolean takes a primitive, so a null Boolean is unboxed and throws
        // NullPointerException.
        editor.putBoolean("schedule_app_cron_status", value);
        editor.commit();
    }

    public boolean getReportStatus() {
        return pref.getBoolean("report_sent_status", false);
    }

    public void setReportStatus(boolean value) {
        editor.putBoolean("report_sent_status", value);
        editor.commit();
    }


    public void reportingTimeCame(Boolean value) {
        // Same unboxing rule as setScheduleStatus: a null value throws NullPointerException.
        editor.putBoolean("please_check_is_my_reporting_time_came", value);
        editor.commit();
    }

    public boolean mayIReport() {
        return pref.getBoolean("please_check_is_my_reporting_time_came", false);
    }



    /**
     * Loads the stored trip-id array, drops entries equal to tripId ignoring case, writes the
     * array back and returns whether the commit succeeded. The list is rewritten even when nothing
     * matched.
     */
    public boolean removeAcked(String tripId) {
       JSONArray json = new JSONArray();
        try {
            // An empty or malformed stored value makes the JSONArray constructor throw; the
            // exception is caught and the empty array made above is kept, so the commit then
            // stores "[]".
            json = new JSONArray(pref.getString("not_ack_trip_list", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < json.length(); i++) {
            try {
                if (json.getString(i).equalsIgnoreCase(tripId)) {
                    // JSONArray.remove exists only from API 19 (KitKat); on older devices the
                    // entry stays and the list is written back unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        json.remove(i);//Invoke this method on android devices.
                        Log.e("Ack trip  "+tripId, " is removed");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.e("JSON IS", "" + json.toString());
        return editor.putString("not_ack_trip_list", json.toString()).commit();
    }

    public boolean removeAllBehindTrips() {
        // Stores an empty string rather than "[]"; getClockBehindTrips treats it as an empty list,
        // and the other readers reach an empty array through the caught exception.
        return editor.putString("not_ack_trip_list", "").commit();
    }

    /**
     * Example: for tripId 12 the search text is "12" with its quotes, so ["112"] does not match
     * but ["12"] does.
     */
    public boolean hasTripBehind(String tripId) {
        JSONArray json = new JSONArray();
        try {
            json = new JSONArray(pref.getString("not_ack_trip_list", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Matches a whole entry: the quoted id against the serialized array.
        return json.toString().contains(JSONObject.quote(tripId));
    }

    public JSONArray getClockBehindTrips() {
        JSONArray json = new JSONArray();
        // Skips parsing for the empty string that removeAllBehindTrips stores; a malformed value
        // still yields the empty array through the catch.
        if (!pref.getString("not_ack_trip_list", "").equalsIgnoreCase("")) {
            try {
                json = new JSONArray(pref.getString("not_ack_trip_list", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Replaces the whole stored list with a one-element array, so earlier entries are discarded,
     * not appended to: ids "7" stores ["7"] whatever was there before.
     */
    public boolean addClockBehindTrips(String ids) {
        JSONArray json = new JSONArray();
        json.put(ids);
        Log.e("JSON IS", "" + json.toString());
        return editor.putString("not_ack_trip_list", json.toString()).commit();
    }


    public String getTripStatusId() {
        // Defaults to "0" like getTripId.
        return pref.getString("running_trip_status_id", "0");
    }

    public void setTripStatusId(String status_id) {
        editor.putString("running_trip_status_id", status_id);
        editor.commit();
    }
}
