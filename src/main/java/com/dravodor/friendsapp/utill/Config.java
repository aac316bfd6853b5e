/*
 * Holds server endpoints, socket addresses, alert thresholds and user type codes. Every HTTP
 * endpoint is a base URL with a fixed relative path added, and the base is read from a system
 * property with a built-in default. All values are fixed when the class is first loaded.
 */
package com.dravodor.friendsapp.utill;

public class Config {
    /**
     * System.getProperty is read once, when the class initialises; a property set later has no
     * effect until the process restarts.
     */
    private static final String BASE_URL = System.getProperty("friendsapp.base_url", "http://www.fleettracker.example/");
    /**
     * Uses the same property and default as BASE_URL, so the two always hold the same value.
     */
    private static final String SERVER_URL_LIVE = System.getProperty("friendsapp.base_url", "http://www.fleettracker.example/");

    /**
     * Paths have no leading slash, so the base URL must end with "/"; without it, "app/" would be
     * joined straight onto the host.
     */
    public static final String SEND_ALERT_NOTIFICATION = BASE_URL+"app/sendSMSQueue.php";
    public static final String ASSIGN_ROUTE_FOR_STAFF = BASE_URL+"app/assignStaffRouteMapping.php";
    public static final String GET_PLAYBACK = BASE_URL+"app/getPlayBack.php";
    public static final String GET_TRIP_DETAILS = BASE_URL+"app/getTripDetails.php";
    public static final String GET_STAFF_LIST = BASE_URL+"app/getStaff.php";
    public static final String ADD_DROP_POINT = BASE_URL+"app/addPickupDropPoint.php";
    public static final String GET_ROUTE_LIST = BASE_URL+"app/getRoute.php";
    public static final String ASSIGN_ROUTE_FOR_CONSUMER = BASE_URL+"app/assignRouteConsumerMapping.php";
    public static final String GET_CONSUMER_LIST = BASE_URL+"app/getMyConsumer.php";
    public static final String GET_BRANCH_LIST = BASE_URL+"app/getBranch.php";
    public static final String GET_TRIP_MASTER = BASE_URL+"app/getTripMaster.php";
    public static final String SPEED_ALERT = BASE_URL+"app/speed_alert.php";
    public static final String SEND_ALERT_PICKUPPOINT_REACHED = BASE_URL+"app/pickupPointReached.php";
    public static final String GET_TRIP_LIST = BASE_URL+"app/getTripSheets.php";
    public static final String MANAGE_TRIP= BASE_URL+"app/tripController.php";

    /***
     *
     * Socket
     */
    public static final String SERVER_SOCKET = System.getProperty("friendsapp.tracker_socket", "http://203.0.113.10:40");

    /**
     * Reads its own property with its own default, independent of the tracker socket above.
     */
    public static final String SERVER_SOCKET_VEHICLE_PT = System.getProperty("friendsapp.vehicle_socket", "https://fleettracker.example:11");

    public static final String RECEIVER_SOCKET = "socket_message_trxilla";
    /**
     * Integer timeout value, passed on as is by whatever reads it.
     */
    public static final int SOCKET_TIMEOUT = 60000;
    public static final int COMPLETED_ALERT_TRIGEER_POINT_IN_METER = 100; // in Meter
    public static final int NEXT_POINT_ALERT_TRIGEER_POINT_IN_METER = 1000; // in Meter
    /**
     * Time thresholds that pair with the metre thresholds above: one for the completed alert and
     * one for the next-point alert.
     */
    public static final int COMPLETED_ALERT_TRIGEER_POINT_IN_TIME = 80;
    public static final int NEXT_POINT_ALERT_TRIGEER_POINT_IN_TIME = 900;

    /*Key for type*/
    public static final String TYPE_DRIVER = "2";
    /**
     * User type codes are the strings "1", "2" and "3", so they must be compared as text, not as
     * numbers.
     */
    public static final String TYPE_SERVICE_PROVIDER = "1";
    public static final String TYPE_COSUMER = "3";
    /**
     * Array order runs from the smallest unit to the largest, and code that indexes it depends on
     * that order.
     */
    public static String[] timeUnits = {"minute", "hr", "day", "week", "year"};

    public static final String TYPE_OF_APP = "type_of_the_app";

    /**
     * These are built from SERVER_URL_LIVE, which resolves to the same base as BASE_URL.
     */
    public static final String URL_REQUEST_SMS = SERVER_URL_LIVE + "gcm/registerLogin.php";
    public static final String URL_VERIFY_OTP = SERVER_URL_LIVE + "gcm/verifyOtp.php";
    public static final String VEHICLE_LIST_DTLS = SERVER_URL_LIVE + "app/getMyVehicle.php";
    public static final String GET_VENDOR_LIST = SERVER_URL_LIVE + "app/getVendor.php";

    public static final String GET_SUB_VEHICLE_LIST = BASE_URL + "app/getVehicleNo.php";
    public static final String GET_SUB_DRIVER_LIST = BASE_URL + "app/getDriverNo.php";
    public static final String CHANGE_DRIVER = BASE_URL + "app/createDriver.php";
    public static final String CHANGE_VEHICLE = BASE_URL + "app/createVehicle.php";
    public static final String GET_SUB_VEHICLE_DETAILS = BASE_URL + "app/getVehicleDetails.php";
    public static final String GET_SUB_DRIVER_DETAILS = BASE_URL + "app/getDriverDetails.php";
    public static final String GET_MENU_LABELS = BASE_URL + "app/getMyMenu_traxilla.php";
}
