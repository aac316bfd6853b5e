/*
 * Holds shared compile-time constants: preference and session key names, user field names, alert
 * type titles, numeric menu IDs, permission-style function and menu names, and intent extra keys.
 * Because they are static final String and int literals, Java copies their values into every class
 * that uses them. Changing a value therefore needs a full rebuild, and once a value has been
 * stored as a key or sent to a server, changing it breaks reading what was saved under the old
 * text.
 */
package com.dravodor.friendsapp.utill;

public class AppString {

    // App data
    public static final String PREF_NAME = "AndroidHive";
    /**
     * Each string here is the literal text a value is filed under. Renaming a constant is
     * harmless, but editing its text makes earlier saved data unreachable.
     */
    public static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    public static final String KEY_IS_WAITING_FOR_SMS = "IsWaitingForSms";
    public static final String KEY_MOBILE_NUMBER = "mobile_number";
    public static final String KEY_SID = "key_sid_name_for_company_code";
    public static final String KEY_TODAY_TRIP_INFO = "todays_trip_info";
    /**
     * These status texts are matched as exact strings, with case and the absence of spaces both
     * counting.
     */
    public static final String STATUS_OUTOF_RADAR = "OutofRadar";
    public static final String STATUS_SHADOW_AREA = "ShadowArea";
    public static final String REPORT_STAUTS = "report_sent_status";
    public static final String CHECK_REPORT_TIME = "please_check_is_my_reporting_time_came";
    public static final String PT_STATUS = "pt_status";
    public static final String SUB_ID = "subs_id";
    public static final String KEY_NOT_ACKED_TRIPS = "not_ack_trip_list";
    public static final String KEY_SCHEDULE_STATUS = "schedule_app_cron_status";
    public static final String KEY_TRIP_STATUS = "get_trip_status";

    /**
     * Field names for user details; each value must match the key spelling used where that data is
     * written.
     */
    public static final String USER_ROLE = "user_role";
    public static final String USER_MOBILE = "mobile";
    public static final String USER_NAME = "user_name";
    public static final String USER_CREATED_DATE = "created_at";
    public static final String USER_ID = "userid";
    public static final String USER_EMAIL = "email";

    /**
     * Keys for the trip that is currently running, kept separate from the general trip status key
     * above.
     */
    public static final String KEY_TID = "running_trip_id";
    public static final String KEY_T_STATUS_ID = "running_trip_status_id";

    /**
     * This value is both the title and the type of speed alerts in the push service, and
     * sendNotification compares against it to choose the alert colour.
     */
    public static final String TITLE_SPEED_ALERTS = "Speed Alerts";
    /**
     * The push service writes this same text as a literal for non-speed alerts, so the two must
     * stay equal for type checks to agree.
     */
    public static final String TITLE_ARRIVAL_ALERTS = "Trip Alerts";

    /* Key for menu */
    public static final int KEY_PROFILE_SETTING = 100000;
    /**
     * Profile and logout IDs start at 100000, well above the 1 to 12 range below, so the two
     * groups of menu IDs never overlap.
     */
    public static final int KEY_LOGOUT = 100001;
    public static final int KEY_PROFILE = 100002;

    /**
     * Numbered from 1 to 12 without gaps; a new entry must take an unused number so that no two
     * menu items share an ID.
     */
    public static final int KEY_HOME = 1;
    public static final int KEY_VEHIVLELIST = 2;
    public static final int KEY_SPEED_ALERT = 3;
    public static final int KEY_TRIP_SHEET = 4;
    public static final int KEY_NOTIFICATION = 5;
    public static final int KEY_SETTINGS = 6;
    public static final int KEY_CONSUMER = 7;
    public static final int KEY_TRIP_MASTER = 8;
    public static final int KEY_STAFFS = 9;
    public static final int KEY_VENDOR = 10;
    public static final int KEY_VEHICLE_LOCATION = 11;
    public static final int KEY_UNSCHEDULED = 12;



    /**
     * Each constant's value differs from its name in places (for example "sp_function"), so
     * lookups must use the value, not the name.
     */
    public static final String FUNCTION_TRIP_MASTER = "trip_function";
    public static final String FUNCTION_STAFF = "staff_function";
    public static final String FUNCTION_PICKUP_POINT = "pickup_function";
    public static final String FUNCTION_ROUTE = "route_function";
    public static final String FUNCTION_TRIPSHEET = "tripsheet_function";
    public static final String FUNCTION_SPEED_ALERT = "sp_function";
    public static final String FUNCTION_PERSONAL_TRACKING = "personal_tracking_function";
    public static final String FUNCTION_CUSTOMER = "customer_function";
    public static final String FUNCTION_VEHICLE = "vehicle_function";
    public static final String FUNCTION_CONSUMER = "consumer_function";
    public static final String FUNCTION_VENDOR = "vendor_function";
    public static final String FUNCTION_UNSCHEDULED_TRIPSHEET = "unsceduled_tripsheet_function";

    /**
     * These values are case-sensitive names that are compared or sent exactly as written.
     */
    public static final String FUNCTION_PCIKUPPOINT_WILL_REACH ="pickupPointReached";
    public static final String FUNCTION_PCIKUPPOINT_REACHED ="Reached";
    public static final String FUNCTION_DRIVER_CHANGE ="updateTripChangePhoneNo";
    public static final String FUNCTION_TRIP_STARTED ="updateTripStarted";
    public static final String FUNCTION_TRIP_END ="updateTripCompleted";

    /**
     * Menu keys, all ending in "_menu", so they stay distinct from the "_function" names above.
     */
    public static final String MENU_TRIP_MASTER = "trip_master_menu";
    public static final String MENU_STAFF = "staff_menu";
    public static final String MENU_CUSTOMER = "customer_menu";
    public static final String MENU_VEHICLE_LOCATION = "vehicle_location_menu";
    public static final String MENU_CONSUMER = "consumer_menu";
    public static final String MENU_VENDOR = "vendor_menu";
    public static final String MENU_DASHBOARD = "dashboard_menu";
    public static final String MENU_TRIPSHEET = "tripsheet_menu";
    public static final String MENU_VEHICLE = "vehicle_menu";
    public static final String MENU_UNSCHEDULED_TRIPSHEET = "unscheduled_tripsheet_menu";

    /**
     * Each intent extra key's value is the same as its constant name.
     */
    public static final String EXTRA_WITH_LINE_PADDING = "EXTRA_WITH_LINE_PADDING";
    public static final String EXTRA_ORIENTATION = "EXTRA_ORIENTATION";
}
