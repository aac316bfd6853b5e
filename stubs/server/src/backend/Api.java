// Stands in for the backend's app/*.php and gcm/*.php endpoints: each answer is computed from the
// Store and the request's decrypted values.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Serves each HTTP exchange by decoding its form body into a Req, choosing a handler by exact path
 * in answer, and building the JSON reply from Store records; the write handlers change those
 * records and report some changes to the Backend.
 */
final class Api implements HttpHandler {

    /**
     * The keys fa() always emits, in this order; a user without a flag for a key gets "00000" for
     * it.
     */
    private static final String[] FA_KEYS = {"staff", "vendor", "customer", "vehicle", "route", "tripsheet", "speedalert",
            "pickuppoint", "consumer", "trip", "tripsheetunscheduled", "fa_personal_tracking"};
    /**
     * Twelve-hour clock such as "07:30 AM"; it parses trip start times and formats fix and drop
     * times.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);
    /**
     * A local date-time without zone, read and written in store.zone; millis() parses the stime
     * and etime request values with it.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
    /**
     * Month abbreviation, two-digit day, year, then the twelve-hour clock; used only for
     * sch_start_time.
     */
    private static final DateTimeFormatter SHEET_TIME = DateTimeFormatter.ofPattern("MMM dd, yyyy hh:mm a", Locale.ENGLISH);
    /**
     * Twenty-four-hour time with a numeric zone offset such as "+0530", for a vehicle's last fix.
     */
    private static final DateTimeFormatter UPDATED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssZ", Locale.ENGLISH);

    private final Backend backend;
    private final Store store;
    /**
     * Pending login code per mobile number; a new registerLogin overwrites it and a correct
     * verifyOtp removes it.
     */
    private final Map<String, String> otps = new HashMap<>();
    private final Random random = new Random();
    /** Endpoints (e.g. "getConsumer.php") whose next answer is an empty body (console "blank"). */
    final Set<String> blank = new HashSet<>();

    Api(Backend backend, Store store) {
        this.backend = backend;
        this.store = store;
    }

    /** The request's values, decrypted; a missing one reads as "". */
    static final class Req {
        /**
         * Insertion order keeps the log line in request order; a repeated name keeps its last
         * value.
         */
        final Map<String, String> values = new LinkedHashMap<>();

        String get(String name) {
            String v = values.get(name);
            return v == null ? "" : v;
        }

        boolean has(String name) {
            return values.containsKey(name);
        }

        /** An id filter: missing, "" and "0" mean all. */
        boolean matches(String name, String value) {
            // Example: with bid absent, "" or "0", every row passes; with bid "3" only rows whose
            // branch is "3" pass, compared without case.
            String v = get(name);
            return v.isEmpty() || v.equals("0") || v.equalsIgnoreCase(value);
        }
    }

    /**
     * Reads the whole body, then answers under the store's lock, then logs and sends: a null
     * answer becomes a 404 with no body, and any exception, including a JSON or parse failure,
     * becomes a 500.
     */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Req r = new Req();
        try {
            readForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), r);
            String answer;
            // The lock keeps each answer's reads and writes of the store, otps and blank from
            // interleaving with another exchange handled here.
            synchronized (store) {
                // Only the last path segment is checked, so "/app/getStaff.php" consumes a
                // "getStaff.php" entry; remove returns true just once, so each entry blanks one
                // request.
                answer = blank.remove(path.substring(path.lastIndexOf('/') + 1)) ? "" : answer(path, r);
            }
            backend.log(ex.getRequestMethod() + " " + path + " " + r.values + (answer == null ? " -> 404" : ""));
            send(ex, answer == null ? 404 : 200, answer == null ? "" : answer);
        } catch (Exception e) {
            backend.log(path + " failed: " + e);
            send(ex, 500, "");
        }
    }

    /**
     * Name and value are URL-decoded first, and only the value then goes through Crypt.decode.
     */
    private static void readForm(String body, Req r) throws IOException {
        for (String pair : body.split("&")) {
            // Skips the empty pieces that an empty body or a doubled "&" produces.
            if (pair.isEmpty()) {
                continue;
            }
            // A pair without "=" keeps its whole text as the name and gets an empty value.
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            r.values.put(name, Crypt.decode(value));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read gives -1 at end of stream; with a non-empty buffer it never gives 0, so the loop
        // stops only at the end.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // A length of -1 tells the HTTP server no body follows, so empty answers, including 404
        // and 500, send headers only.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        // Closing the response stream ends the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JSON answer of the endpoint at path, or null for a path the backend does not serve. */
    String answer(String path, Req r) throws JSONException {
        // getPath excludes the query string, so only the form body selects among a path's
        // variants.
        switch (path) {
            case "/gcm/registerLogin.php": return registerLogin(r);
            case "/gcm/verifyOtp.php": return verifyOtp(r);
            case "/app/getMyMenu_traxilla.php": return menu(r);
            case "/app/getMyVehicle.php": return vehicles(r);
            case "/app/getBranch.php": return branches(r);
            case "/app/getStaff.php": return staff(r);
            case "/app/getVendor.php": return vendors(r);
            // opt "Unsch" wins; otherwise the mere presence of tid, even as "" or "0", picks
            // per-date sheets over the plain list of trip names.
            case "/app/getTripSheets.php": return r.get("opt").equals("Unsch") ? unscheduled(r) : r.has("tid") ? tripSheets(r) : tripNames(r);
            // A tid names one sheet's details; without it every visible trip of the branch is
            // listed with its points.
            case "/app/getTripDetails.php": return r.has("tid") ? tripDetails(r) : branchTrips(r);
            case "/app/getTripMaster.php": return tripMaster(r);
            case "/app/getMyConsumer.php": return consumers(r);
            case "/app/assignRouteConsumerMapping.php": return assignConsumer(r);
            case "/app/getDriverNo.php": return driverNames(r);
            case "/app/getDriverDetails.php": return driverDetails(r);
            case "/app/getVehicleNo.php": return vehicleNames(r);
            case "/app/getVehicleDetails.php": return vehicleDetails(r);
            case "/app/createDriver.php": return changeDriver(r);
            // With tid the request swaps the vehicle of an idle sheet; without it a new vehicle is
            // added to the company.
            case "/app/createVehicle.php": return r.has("tid") ? changeVehicle(r) : addVehicle(r);
            case "/app/tripController.php": return tripControl(r);
            case "/app/pickupPointReached.php": return pointReached(r);
            case "/app/sendSMSQueue.php": return pointNotify(r);
            case "/app/addPickupDropPoint.php": return savePoint(r);
            // opt "Unsch" plays back a device between stime and etime; otherwise it plays back a
            // trip sheet.
            case "/app/getPlayBack.php": return r.get("opt").equals("Unsch") ? unscheduledTrack(r) : tripTrack(r);
            default: return null;
        }
    }

    // ---- login ----

    private String registerLogin(Req r) throws JSONException {
        // Only the first user row with this mobile is used.
        JSONObject user = store.first("users", "mobile", r.get("mobile"));
        if (user == null) {
            return status("0", "This mobile number is not registered.").toString();
        }
        // A uniform number below 10000, zero-padded to four digits: 42 becomes "0042".
        String otp = String.format("%04d", random.nextInt(10000));
        // Keyed by the stored mobile, which verifyOtp looks up with the request's mobile.
        otps.put(user.getString("mobile"), otp);
        // The code is only written to the backend log; nothing else delivers it.
        backend.log("SMS to " + user.getString("mobile") + ": your OTP is " + otp);
        return status("1", "OTP sent to " + user.getString("mobile") + ".").toString();
    }

    private String verifyOtp(Req r) throws JSONException {
        String otp = otps.get(r.get("mobile"));
        // A wrong code leaves the pending one in place, so the user may retry with it.
        if (otp == null || !otp.equals(r.get("otp"))) {
            return status("0", "Wrong OTP. Please try again.").toString();
        }
        // Removed on success, so a code logs in once.
        otps.remove(r.get("mobile"));
        return new JSONObject().put("status", "1").put("user", user(r.get("mobile")))
                .put("fa", fa(store.first("users", "mobile", r.get("mobile")))).toString();
    }

    /** What the login stores for a user: the "user" object of verifyOtp's answer, or null. */
    JSONObject user(String mobile) throws JSONException {
        // Needs the user's company row to exist, since subs_id is read from it.
        JSONObject u = store.first("users", "mobile", mobile);
        if (u == null) {
            return null;
        }
        JSONObject company = store.first("companies", "sid", u.getString("sid"));
        return new JSONObject().put("name", u.getString("name")).put("sid", u.getString("sid"))
                .put("mobile", u.getString("mobile")).put("userid", u.getString("userid"))
                .put("role", u.getString("role")).put("subs_id", company.getString("subs_id"))
                .put("pt_status", u.getString("pt_status"));
    }

    /**
     * Reads the pending code without consuming it, unlike verifyOtp.
     */
    String pendingOtp(String mobile) {
        return otps.get(mobile);
    }

    // ---- who asks ----

    private JSONObject company(Req r) {
        return store.first("companies", "sid", r.get("SID"));
    }

    /** The user named by SID and uid, or null. */
    private JSONObject caller(Req r) {
        // The first user of the SID company whose userid equals uid; with no match every sees()
        // check fails and the lists come back empty.
        for (JSONObject u : store.where("users", "sid", r.get("SID"))) {
            if (u.optString("userid").equals(r.get("uid"))) {
                return u;
            }
        }
        return null;
    }

    /** Whether the user may see the record: same company, and the user's branch unless it is "0" (all). */
    private static boolean sees(JSONObject user, JSONObject row) {
        // Example: a user of branch "0" sees every row of the company, one of branch "2" only rows
        // of branch "2"; a null user sees nothing.
        return user != null && user.optString("sid").equals(row.optString("sid"))
                && (user.optString("branch").equals("0") || user.optString("branch").equals(row.optString("branch")));
    }

    private static boolean isDriver(JSONObject user) {
        return user != null && user.optString("role").equalsIgnoreCase("driver");
    }

    private static JSONArray fa(JSONObject user) throws JSONException {
        // A null user and a user without an "fa" object both end with every key at "00000".
        JSONObject flags = user == null ? new JSONObject() : user.optJSONObject("fa");
        JSONObject fa = new JSONObject();
        for (String key : FA_KEYS) {
            fa.put(key, flags == null ? "00000" : flags.optString(key, "00000"));
        }
        // The answer is an array holding a single object.
        return new JSONArray().put(fa);
    }

    private static JSONObject status(String status, String msg) throws JSONException {
        return new JSONObject().put("status", status).put("msg", msg);
    }

    private static JSONObject wrap(String name, JSONObject inner) throws JSONException {
        return new JSONObject().put(name, inner);
    }

    // ---- lists ----

    private String menu(Req r) throws JSONException {
        JSONObject company = company(r);
        if (company == null) {
            return status("0", "Unknown company.").toString();
        }
        // The company's stored menu object is returned as it is.
        return new JSONObject().put("status", "1").put("menu", company.getJSONObject("menu")).toString();
    }

    private String vehicles(Req r) throws JSONException {
        JSONObject user = caller(r);
        JSONArray info = new JSONArray();
        for (JSONObject v : store.all("vehicles")) {
            // did filters on the device IMEI and vehicleID on the vehicle id, each skipped when
            // missing, "" or "0".
            if (sees(user, v) && r.matches("bid", v.getString("branch")) && r.matches("did", v.getString("imei"))
                    && r.matches("vehicleID", v.getString("id"))) {
                info.put(vehicleInfo(v));
            }
        }
        // fa is sent even for an unknown caller, with every key at "00000".
        return wrap("vehicle", new JSONObject().put("fa", fa(user)).put("info", info)).toString();
    }

    private JSONObject vehicleInfo(JSONObject v) throws JSONException {
        Store.Fix f = store.last(v.getString("imei"));
        JSONObject vendor = store.get("vendors", v.optString("vendor"));
        // No fix counts as infinitely old, so the first test picks OutofRadar and f is never
        // dereferenced.
        long age = f == null ? Long.MAX_VALUE : System.currentTimeMillis() - f.time;
        // Example: a fix 2 hours old has age 7,200,000 ms, over one hour, so ShadowArea; 10
        // minutes old with acc "1" and speed 3 is running, speed 1.0 is idle, and acc other than
        // "1" is stopped.
        String status = age > 24 * 3600_000L ? "OutofRadar" : age > 3600_000L ? "ShadowArea"
                : !f.acc.equals("1") ? "stopped" : f.speed > 1.5 ? "running" : "idle";
        return new JSONObject().put("ModelName", v.getString("name"))
                .put("VendorName", vendor == null ? "" : vendor.getString("name"))
                .put("deviceID", v.getString("imei")).put("vehicleID", v.getString("id"))
                .put("Registration", v.getString("reg"))
                .put("speed", f == null ? "0" : num(f.speed)).put("estatus", f == null ? "0" : f.acc)
                .put("status", status)
                .put("updated_time", f == null ? "" : UPDATED.format(Instant.ofEpochMilli(f.time).atZone(store.zone)))
                .put("lat", f == null ? "" : String.valueOf(f.lat)).put("lng", f == null ? "" : String.valueOf(f.lng));
    }

    private String branches(Req r) throws JSONException {
        JSONObject user = caller(r);
        JSONArray list = new JSONArray();
        for (JSONObject b : store.all("branches")) {
            // branchRow lets sees() compare the branch id itself against the user's branch.
            if (sees(user, branchRow(b))) {
                list.put(new JSONObject().put("branchName", b.getString("name")).put("branchid", b.getString("id")));
            }
        }
        // An unknown caller still gets an answer, with status "0" and an empty list.
        JSONObject info = user == null ? status("0", "Unknown user.") : new JSONObject().put("status", "1");
        return wrap("branchInfo", info.put("branch", list)).toString();
    }

    /** A branch seen as a row of itself, for sees(). */
    private static JSONObject branchRow(JSONObject b) throws JSONException {
        return new JSONObject().put("sid", b.getString("sid")).put("branch", b.getString("id"));
    }

    private String staff(Req r) throws JSONException {
        JSONObject user = caller(r);
        JSONArray list = new JSONArray();
        for (JSONObject s : store.all("staff")) {
            // vid filters here on the staff id.
            if (sees(user, s) && r.matches("bid", s.getString("branch")) && r.matches("vid", s.getString("id"))) {
                JSONArray routes = new JSONArray();
                JSONArray ids = s.getJSONArray("routes");
                // Each listed route id is resolved in the routes table to its id and name.
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject route = store.get("routes", ids.getString(i));
                    routes.put(new JSONObject().put("rid", route.getString("id")).put("rname", route.getString("name")));
                }
                list.put(new JSONObject().put("staffid", s.getString("id")).put("staffName", s.getString("name"))
                        .put("roleName", s.getString("role")).put("encStaffID", Crypt.encode(s.getString("id")))
                        .put("assignRoute", routes));
            }
        }
        return wrap("StaffInfo", new JSONObject().put("fa", fa(user)).put("staff", list)).toString();
    }

    private String vendors(Req r) throws JSONException {
        JSONObject user = caller(r);
        JSONArray list = new JSONArray();
        for (JSONObject v : store.all("vendors")) {
            // vid filters on the vendor id here.
            if (sees(user, v) && r.matches("bid", v.getString("branch")) && r.matches("vid", v.getString("id"))) {
                list.put(new JSONObject().put("vendorid", v.getString("id")).put("vendorName", v.getString("name"))
                        .put("mobileNo", v.getString("mobile")).put("encVendorid", Crypt.encode(v.getString("id"))));
            }
        }
        return wrap("vendorInfo", new JSONObject().put("vendor", list).put("fa", fa(user))).toString();
    }

    /** The trips the user may see: of the branch filter, and a driver's own only. */
    private List<JSONObject> trips(Req r, JSONObject user) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : store.all("trips")) {
            if (sees(user, t) && r.matches("bid", t.optString("branch")) && r.matches("tid", t.optString("id"))) {
                found.add(t);
            }
        }
        return found;
    }

    /** The trip's sheet of the date, made IDLE when first asked for. */
    private JSONObject sheet(JSONObject trip, String date) throws JSONException {
        // Looks for the sheet with this trip and exact date string before creating one.
        for (JSONObject ts : store.where("tripsheets", "trip", trip.getString("id"))) {
            if (ts.getString("date").equals(date)) {
                return ts;
            }
        }
        // A new sheet copies the trip's current vehicle and driver; later changes to the trip
        // leave existing sheets as they are, and sheet changes leave the trip alone.
        return store.insert("tripsheets", new JSONObject().put("trip", trip.getString("id")).put("date", date)
                .put("stat", "IDLE").put("vehicle", trip.getString("vehicle")).put("driver", trip.getString("driver"))
                .put("reached", new JSONArray()));
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private String tripSheets(Req r) throws JSONException {
        JSONObject user = caller(r);
        // LocalDate.now uses the JVM's default zone, while fix times elsewhere use store.zone.
        String date = r.get("date").isEmpty() ? today() : r.get("date");
        JSONArray list = new JSONArray();
        try {
            // A date that does not parse as yyyy-MM-dd yields no rows at all rather than an error.
            LocalDate.parse(date);
        } catch (RuntimeException e) {
            date = null;
        }
        // Listing a date creates an IDLE sheet for each visible trip that lacks one.
        for (JSONObject trip : date == null ? new ArrayList<JSONObject>() : trips(r, user)) {
            JSONObject ts = sheet(trip, date);
            // A driver sees only sheets whose driver, which may differ from the trip's, is the
            // driver tied to the user.
            if (isDriver(user) && !ts.getString("driver").equals(user.optString("driver"))) {
                continue;
            }
            JSONObject vehicle = store.get("vehicles", ts.getString("vehicle"));
            JSONObject driver = store.get("drivers", ts.getString("driver"));
            // sch_start_time joins the date with the trip's "hh:mm a" start, so "07:30 AM" gives
            // that date at 07:30 AM in SHEET_TIME form.
            list.put(new JSONObject().put("trip_name", trip.getString("name"))
                    .put("reg_no", vehicle == null ? "" : vehicle.getString("reg"))
                    .put("driver_name", driver == null ? "" : driver.getString("name"))
                    .put("sch_start_time", SHEET_TIME.format(LocalDate.parse(date).atTime(LocalTime.parse(trip.getString("start"), CLOCK))))
                    .put("stat", ts.getString("stat")).put("tripstatus_id", ts.getString("id"))
                    .put("trip_id", trip.getString("id")).put("driver_id", ts.getString("driver"))
                    .put("device_id", vehicle == null ? "" : vehicle.getString("imei")));
        }
        // a unit without a trip that day: a row with trip_id null, named by its driver (or tracked person)
        for (JSONObject v : date == null || !r.matches("tid", "") ? new ArrayList<JSONObject>() : store.all("vehicles")) {
            // matches("tid", "") holds only when tid is missing, "" or "0", so a single-trip
            // request gets no vehicle rows.
            if (!sees(user, v) || !r.matches("bid", v.getString("branch")) || onTrip(v, date)
                    || isDriver(user) && !v.optString("driver").equals(user.optString("driver"))) {
                continue;
            }
            JSONObject driver = store.get("drivers", v.optString("driver"));
            list.put(new JSONObject().put("trip_name", JSONObject.NULL).put("reg_no", v.getString("reg"))
                    .put("driver_name", driver == null ? "" : driver.getString("name")).put("sch_start_time", JSONObject.NULL)
                    .put("stat", JSONObject.NULL).put("tripstatus_id", JSONObject.NULL).put("trip_id", JSONObject.NULL)
                    .put("driver_id", v.optString("driver")).put("device_id", v.getString("imei")));
        }
        return wrap("ts", new JSONObject().put("fa", fa(user)).put("tripsheet", list)).toString();
    }

    /** Whether a trip sheet of the vehicle's company uses it on the date. */
    private boolean onTrip(JSONObject vehicle, String date) throws JSONException {
        // Calls sheet(), so checking a vehicle also creates that date's sheets for every trip of
        // its company.
        for (JSONObject trip : store.where("trips", "sid", vehicle.getString("sid"))) {
            if (sheet(trip, date).getString("vehicle").equals(vehicle.getString("id"))) {
                return true;
            }
        }
        return false;
    }

    private String tripNames(Req r) throws JSONException {
        JSONObject user = caller(r);
        JSONArray list = new JSONArray();
        for (JSONObject trip : trips(r, user)) {
            // For drivers this compares the trip's own driver, not a sheet's.
            if (!isDriver(user) || trip.getString("driver").equals(user.optString("driver"))) {
                list.put(new JSONObject().put("trip_name", trip.getString("name")).put("trip_id", trip.getString("id")));
            }
        }
        return wrap("ts", new JSONObject().put("fa", fa(user)).put("tripsheet", list)).toString();
    }

    private String unscheduled(Req r) throws JSONException {
        JSONObject user = caller(r);
        String date = r.get("date").isEmpty() ? today() : r.get("date");
        JSONArray list = new JSONArray();
        // Runs are listed only when their vehicle is visible and their start falls on the date in
        // store.zone.
        for (JSONObject run : store.all("unscheduled")) {
            JSONObject v = store.first("vehicles", "imei", run.getString("imei"));
            long from = run.getLong("from");
            long to = run.getLong("to");
            if (v == null || !sees(user, v) || !r.matches("bid", v.getString("branch"))
                    || !(r.matches("vid", v.getString("id")) || r.get("vid").equals(v.getString("imei")))
                    || !Instant.ofEpochMilli(from).atZone(store.zone).toLocalDate().toString().equals(date)) {
                continue;
            }
            // max_speed is the highest speed among the run's fixes; distance sums the legs between
            // consecutive fixes, so an empty or one-fix track gives 0 and "0.00".
            List<Store.Fix> track = store.track(run.getString("imei"), from, to);
            Store.Fix first = track.isEmpty() ? null : track.get(0);
            Store.Fix last = track.isEmpty() ? null : track.get(track.size() - 1);
            double max = 0;
            double km = 0;
            for (int i = 0; i < track.size(); i++) {
                max = Math.max(max, track.get(i).speed);
                if (i > 0) {
                    km += km(track.get(i - 1), track.get(i));
                }
            }
            list.put(new JSONObject().put("deviceid", v.getString("imei")).put("veh_name", v.getString("name"))
                    .put("reg_no", v.getString("reg")).put("driver", run.getString("driver"))
                    .put("start_date", iso(from)).put("end_date", iso(to))
                    .put("start_loc", run.getString("start_loc")).put("end_loc", run.getString("end_loc"))
                    .put("start_lat", first == null ? "" : String.valueOf(first.lat)).put("start_lng", first == null ? "" : String.valueOf(first.lng))
                    .put("end_lat", last == null ? "" : String.valueOf(last.lat)).put("end_lng", last == null ? "" : String.valueOf(last.lng))
                    .put("max_speed", num(max)).put("distance", String.format(Locale.ENGLISH, "%.2f", km))
                    .put("trip_id", run.getString("id")));
        }
        // An unknown caller gets status "0" with the (then empty) list.
        JSONObject ts = user == null ? status("0", "Unknown user.") : new JSONObject().put("status", "1");
        return wrap("ts", ts.put("fa", fa(user)).put("tripsheet", list)).toString();
    }

    private String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis).atZone(store.zone));
    }

    /**
     * Haversine distance in km on a sphere of radius 6371 km: two fixes 0.01° of latitude apart
     * give 0.000174533 rad × 6371 ≈ 1.11 km.
     */
    private static double km(Store.Fix a, Store.Fix b) {
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLng = Math.toRadians(b.lng - a.lng);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static String num(double d) {
        // Whole values lose the decimal point: 40.0 gives "40", 12.5 stays "12.5".
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private JSONArray points(JSONObject trip, JSONObject ts, boolean full) throws JSONException {
        JSONArray list = new JSONArray();
        // Points come from the trip's route, in the order the store returns them.
        for (JSONObject p : store.where("points", "route", trip.getString("route"))) {
            JSONObject point = new JSONObject().put("dpid", p.getString("id")).put("address", p.getString("address"))
                    .put("droptime", p.getString("time"));
            if (full) {
                // full adds coordinates under the keys "lat" and "lan".
                point.put("lat", p.getString("lat")).put("lan", p.getString("lng"));
            }
            // Without a sheet, reached status and consumers are left out entirely.
            if (ts != null) {
                boolean reached = false;
                JSONArray reachedIds = ts.getJSONArray("reached");
                for (int i = 0; i < reachedIds.length(); i++) {
                    // The point counts as reached when its id is anywhere in the sheet's reached
                    // list.
                    reached |= reachedIds.getString(i).equals(p.getString("id"));
                }
                JSONArray consumers = new JSONArray();
                for (JSONObject c : store.where("consumers", "point", p.getString("id"))) {
                    // A consumer shows only when assigned to both this point and this trip, since
                    // a route's points may serve several trips.
                    if (c.getString("trip").equals(trip.getString("id"))) {
                        consumers.put(new JSONObject().put("customername", c.getString("name"))
                                .put("customerid", c.getString("id"))
                                .put("mobileno", c.getString("mobile").isEmpty() ? JSONObject.NULL : c.getString("mobile")));
                    }
                }
                // An unreached point and a point without consumers both get JSON null rather than
                // an empty array.
                point.put("pickuppointstatus", reached ? new JSONArray().put(new JSONObject().put("status", "R")) : JSONObject.NULL)
                        .put("consumerinfo", consumers.length() == 0 ? JSONObject.NULL : consumers);
            }
            list.put(point);
        }
        return list;
    }

    private String branchTrips(Req r) throws JSONException {
        JSONObject user = caller(r);
        JSONArray list = new JSONArray();
        for (JSONObject trip : trips(r, user)) {
            list.put(new JSONObject().put("trip_name", trip.getString("name")).put("trip_id", trip.getString("id"))
                    .put("droppointdetails", points(trip, null, false)));
        }
        return wrap("tripInfoList", new JSONObject().put("fa", fa(user)).put("route", list)).toString();
    }

    /** The trip sheet named by tsid, of the trip named by tid, of the caller's company; or null. */
    private JSONObject sheetOf(Req r) {
        // The sheet must belong to a trip of the SID company, and to tid when tid is given; the
        // caller's branch is not checked here.
        JSONObject ts = store.get("tripsheets", r.get("tsid"));
        JSONObject trip = ts == null ? null : store.get("trips", ts.optString("trip"));
        if (trip == null || !trip.optString("sid").equals(r.get("SID"))
                || (r.has("tid") && !trip.optString("id").equals(r.get("tid")))) {
            return null;
        }
        return ts;
    }

    private String tripDetails(Req r) throws JSONException {
        JSONObject user = caller(r);
        JSONObject ts = sheetOf(r);
        JSONObject trip = ts == null ? null : store.get("trips", ts.getString("trip"));
        JSONArray list = new JSONArray();
        // Callers then apply sees() themselves, as this check does.
        if (trip != null && sees(user, trip)) {
            JSONObject vehicle = store.get("vehicles", ts.getString("vehicle"));
            JSONObject driver = store.get("drivers", ts.getString("driver"));
            list.put(new JSONObject().put("routeid", trip.getString("route")).put("driverid", ts.getString("driver"))
                    .put("vehicleid", ts.getString("vehicle"))
                    .put("start_date_time", ISO.format(LocalDate.parse(ts.getString("date")).atTime(LocalTime.parse(trip.getString("start"), CLOCK))))
                    .put("driver_name", driver == null ? "" : driver.getString("name"))
                    .put("registrationno", vehicle == null ? "" : vehicle.getString("reg"))
                    .put("status", ts.getString("stat")).put("imeno", vehicle == null ? "" : vehicle.getString("imei"))
                    .put("droppointdetails", points(trip, ts, true)));
        }
        return wrap("tripInfoList", new JSONObject().put("fa", fa(user)).put("route", list)).toString();
    }

    private String tripMaster(Req r) throws JSONException {
        JSONObject user = caller(r);
        JSONArray list = new JSONArray();
        for (JSONObject trip : trips(r, user)) {
            if (isDriver(user) && !trip.getString("driver").equals(user.optString("driver"))) {
                continue;
            }
            // Uses the trip's own vehicle and driver, not those of any sheet, and expects all
            // three referenced rows to exist.
            JSONObject route = store.get("routes", trip.getString("route"));
            JSONObject vehicle = store.get("vehicles", trip.getString("vehicle"));
            JSONObject driver = store.get("drivers", trip.getString("driver"));
            list.put(new JSONObject().put("trip_id", trip.getString("id")).put("tripName", trip.getString("name"))
                    .put("routeName", route.getString("name")).put("vehicleName", vehicle.getString("name"))
                    .put("driverName", driver.getString("name")).put("startTime", trip.getString("start"))
                    .put("routeID", route.getString("id")).put("vehicleID", vehicle.getString("id"))
                    .put("driverID", driver.getString("id")).put("vehicleRegNo", vehicle.getString("reg")));
        }
        return wrap("tripInfo", new JSONObject().put("fa", fa(user)).put("trip", list)).toString();
    }

    private String consumers(Req r) throws JSONException {
        JSONObject user = caller(r);
        JSONArray list = new JSONArray();
        for (JSONObject c : store.all("consumers")) {
            // rid filters on the consumer's trip id.
            if (sees(user, c) && r.matches("rid", c.getString("trip")) && r.matches("cid", c.getString("id"))) {
                JSONObject trip = store.get("trips", c.getString("trip"));
                list.put(new JSONObject().put("customerId", c.getString("id")).put("customerName", c.getString("name"))
                        .put("mobileNo", c.getString("mobile")).put("routeid", c.getString("trip"))
                        .put("routeName", trip == null ? "" : trip.getString("name")));
            }
        }
        return wrap("consumerInfo", new JSONObject().put("consumer", list).put("fa", fa(user))).toString();
    }

    private String driverNames(Req r) throws JSONException {
        JSONObject user = caller(r);
        JSONArray list = new JSONArray();
        for (JSONObject d : store.all("drivers")) {
            if (sees(user, d)) {
                list.put(new JSONObject().put("driver_id", d.getString("id")).put("dn", d.getString("name")));
            }
        }
        // status is "1" even when the caller is unknown and the list is empty.
        return wrap("driverInfo", new JSONObject().put("status", "1").put("driver", list)).toString();
    }

    private String driverDetails(Req r) throws JSONException {
        JSONObject d = store.get("drivers", r.get("did"));
        if (d == null || !sees(caller(r), d)) {
            return wrap("driverInfo", status("0", "Driver not found.").put("driver", new JSONArray())).toString();
        }
        // An empty stored mobile is sent as JSON null.
        JSONObject details = new JSONObject().put("mobile", d.getString("mobile").isEmpty() ? JSONObject.NULL : d.getString("mobile"));
        return wrap("driverInfo", new JSONObject().put("status", "1").put("driver", new JSONArray().put(details))).toString();
    }

    private String vehicleNames(Req r) throws JSONException {
        JSONObject user = caller(r);
        JSONArray list = new JSONArray();
        for (JSONObject v : store.all("vehicles")) {
            // An empty term matches every visible vehicle; otherwise any case-insensitive
            // substring of the registration matches.
            if (sees(user, v) && v.getString("reg").toLowerCase(Locale.ENGLISH).contains(r.get("term").toLowerCase(Locale.ENGLISH))) {
                list.put(new JSONObject().put("vehicle_id", v.getString("id")).put("reg", v.getString("reg")));
            }
        }
        return wrap("vehicleInfo", new JSONObject().put("status", "1").put("vehicle", list)).toString();
    }

    private String vehicleDetails(Req r) throws JSONException {
        JSONObject v = store.get("vehicles", r.get("vid"));
        if (v == null || !sees(caller(r), v)) {
            return wrap("vehicleInfo", status("0", "Vehicle not found.").put("vehicle", new JSONArray())).toString();
        }
        JSONObject details = new JSONObject().put("vn", v.getString("name")).put("did", v.getString("imei"))
                .put("sim", v.getString("sim").isEmpty() ? JSONObject.NULL : v.getString("sim"));
        return wrap("vehicleInfo", new JSONObject().put("status", "1").put("vehicle", new JSONArray().put(details))).toString();
    }

    private String playbackInfo(JSONObject inner) throws JSONException {
        return wrap("playbackInfo", inner).toString();
    }

    private JSONArray trackJson(List<Store.Fix> track) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < track.size(); i++) {
            Store.Fix f = track.get(i);
            // tlid numbers the fixes from 1.
            list.put(new JSONObject().put("tlid", String.valueOf(i + 1)).put("lat", String.valueOf(f.lat))
                    .put("lan", String.valueOf(f.lng)).put("droptime", clock(f.time)));
        }
        return list;
    }

    private String clock(long millis) {
        return CLOCK.format(Instant.ofEpochMilli(millis).atZone(store.zone));
    }

    private String tripTrack(Req r) throws JSONException {
        JSONObject ts = sheetOf(r);
        JSONObject trip = ts == null ? null : store.get("trips", ts.getString("trip"));
        // Unknown sheet, another company or another branch all give the same status "0" answer.
        if (trip == null || !sees(caller(r), trip)) {
            return playbackInfo(status("0", "No trip found.").put("tripsheet", new JSONArray()));
        }
        JSONObject vehicle = store.get("vehicles", ts.getString("vehicle"));
        Object track = JSONObject.NULL;
        // Before the trip starts the track is JSON null; a running trip is tracked up to now, a
        // completed one up to its end.
        if (ts.has("started") && vehicle != null) {
            track = trackJson(store.track(vehicle.getString("imei"), ts.getLong("started"),
                    ts.has("ended") ? ts.getLong("ended") : System.currentTimeMillis()));
        }
        // actualdroppoint lists the route's points with coordinates, without reached status or
        // consumers.
        JSONObject sheet = new JSONObject().put("actualdroppoint", points(trip, null, true)).put("tripdroppointdetails", track)
                .put("vehicle_id", ts.getString("vehicle")).put("deviceid", vehicle == null ? "" : vehicle.getString("imei"));
        return playbackInfo(new JSONObject().put("status", "1").put("tripsheet", new JSONArray().put(sheet)));
    }

    private String unscheduledTrack(Req r) throws JSONException {
        JSONObject v = store.first("vehicles", "imei", r.get("did"));
        List<Store.Fix> track = new ArrayList<>();
        long from = 0;
        if (v != null && sees(caller(r), v)) {
            try {
                from = millis(r.get("stime"));
                // A missing or badly formed stime or etime makes parsing throw, which leaves the
                // track empty and gives status "0".
                track = store.track(v.getString("imei"), from, millis(r.get("etime")));
            } catch (RuntimeException e) {
                track = new ArrayList<>();
            }
        }
        // A non-empty track means v was found and visible, so v is not null below.
        if (track.isEmpty()) {
            return playbackInfo(status("0", "No track for this period.").put("tripsheet", new JSONArray()));
        }
        String startLoc = "";
        String endLoc = "";
        for (JSONObject run : store.where("unscheduled", "imei", v.getString("imei"))) {
            // Locations come from a run whose start equals stime to the millisecond; otherwise
            // both stay "".
            if (run.getLong("from") == from) {
                startLoc = run.getString("start_loc");
                endLoc = run.getString("end_loc");
            }
        }
        Store.Fix first = track.get(0);
        Store.Fix last = track.get(track.size() - 1);
        // The two ends are the first and last fixes of the period, as dpid "1" and "2".
        JSONArray ends = new JSONArray()
                .put(new JSONObject().put("dpid", "1").put("lat", String.valueOf(first.lat)).put("lan", String.valueOf(first.lng))
                        .put("droptime", clock(first.time)).put("address", startLoc))
                .put(new JSONObject().put("dpid", "2").put("lat", String.valueOf(last.lat)).put("lan", String.valueOf(last.lng))
                        .put("droptime", clock(last.time)).put("address", endLoc));
        JSONObject sheet = new JSONObject().put("actualdroppoint", ends).put("tripdroppointdetails", trackJson(track))
                .put("vehicle_id", v.getString("id")).put("deviceid", v.getString("imei"));
        return playbackInfo(new JSONObject().put("status", "1").put("tripsheet", new JSONArray().put(sheet)));
    }

    private long millis(String iso) {
        // The ISO text is read as local time in store.zone.
        return LocalDateTime.parse(iso, ISO).atZone(store.zone).toInstant().toEpochMilli();
    }

    // ---- writes ----

    private String assignConsumer(Req r) throws JSONException {
        // rid names a trip, and pid must be a point of that trip's route.
        JSONObject trip = store.get("trips", r.get("rid"));
        JSONObject point = store.get("points", r.get("pid"));
        if (company(r) == null || trip == null || !trip.getString("sid").equals(r.get("SID"))) {
            return wrap("vehicleInfo", status("0", "Trip not found.")).toString();
        }
        if (point == null || !point.getString("route").equals(trip.getString("route"))) {
            return wrap("vehicleInfo", status("0", "Pickup point not found on this trip.")).toString();
        }
        JSONObject consumer;
        // A cid of "" or "0" creates a consumer, which needs a name; any other cid must belong to
        // the SID company.
        if (r.get("cid").equals("0") || r.get("cid").isEmpty()) {
            if (r.get("cn").isEmpty()) {
                return wrap("vehicleInfo", status("0", "Enter the consumer's name.")).toString();
            }
            consumer = store.insert("consumers", new JSONObject().put("sid", trip.getString("sid"))
                    .put("branch", trip.getString("branch")).put("name", r.get("cn")).put("mobile", r.get("mobile")));
        } else {
            consumer = store.get("consumers", r.get("cid"));
            if (consumer == null || !consumer.getString("sid").equals(r.get("SID"))) {
                return wrap("vehicleInfo", status("0", "Consumer not found.")).toString();
            }
        }
        // Sets the consumer's trip and point, replacing any earlier assignment, so a consumer
        // belongs to one point of one trip.
        consumer.put("trip", trip.getString("id")).put("point", point.getString("id"));
        return wrap("vehicleInfo", status("1", consumer.getString("name") + " assigned to " + point.getString("address") + ".")).toString();
    }

    /** The trip sheet a change applies to, or the message why it may not change. */
    private Object idleSheet(Req r, String tsidParam) throws JSONException {
        JSONObject ts = store.get("tripsheets", r.get(tsidParam));
        JSONObject trip = ts == null ? null : store.get("trips", ts.getString("trip"));
        if (trip == null || !trip.getString("sid").equals(r.get("SID"))) {
            return "Trip not found.";
        }
        // Only an IDLE sheet may have its driver or vehicle changed.
        if (!ts.getString("stat").equals("IDLE")) {
            return "The trip has already started.";
        }
        return ts;
    }

    private String changeDriver(Req r) throws JSONException {
        Object found = idleSheet(r, "tsid");
        if (found instanceof String) {
            return wrap("driverInfo", status("0", (String) found)).toString();
        }
        JSONObject ts = (JSONObject) found;
        JSONObject trip = store.get("trips", ts.getString("trip"));
        JSONObject driver;
        // A did of "" or "0" means a named new driver, reused by mobile number when the company
        // already has one.
        if (r.get("did").isEmpty() || r.get("did").equals("0")) {
            if (r.get("dn").isEmpty()) {
                return wrap("driverInfo", status("0", "Enter the driver's name.")).toString();
            }
            driver = driverFor(trip.getString("sid"), trip.getString("branch"), r.get("dn"), r.get("mobile"));
        } else {
            driver = store.get("drivers", r.get("did"));
            if (driver == null || !driver.getString("sid").equals(r.get("SID"))) {
                return wrap("driverInfo", status("0", "Driver not found.")).toString();
            }
            // An existing driver's mobile is only filled in when empty, never overwritten.
            if (driver.getString("mobile").isEmpty()) {
                driver.put("mobile", r.get("mobile"));
            }
        }
        // Changes this sheet only; the trip and its other dates keep their driver.
        ts.put("driver", driver.getString("id"));
        return wrap("driverInfo", status("1", "Driver changed to " + driver.getString("name") + ".")).toString();
    }

    /** The company's driver with this mobile number, or a new one. */
    private JSONObject driverFor(String sid, String branch, String name, String mobile) throws JSONException {
        for (JSONObject d : store.where("drivers", "sid", sid)) {
            // An empty mobile never matches, so it always creates a new driver.
            if (!mobile.isEmpty() && d.getString("mobile").equals(mobile)) {
                return d;
            }
        }
        return store.insert("drivers", new JSONObject().put("sid", sid).put("branch", branch).put("name", name).put("mobile", mobile));
    }

    /** Why a new vehicle cannot be added, or null. */
    private String vehicleClash(String sid, String reg, String imei) {
        if (reg.isEmpty() || imei.isEmpty()) {
            return "Enter the registration number and the device IMEI.";
        }
        // Registration (ignoring case) and IMEI must be unique across every company's vehicles,
        // not just this one's.
        for (JSONObject v : store.all("vehicles")) {
            if (v.optString("reg").equalsIgnoreCase(reg)) {
                return "A vehicle with registration number " + reg + " already exists.";
            }
            if (v.optString("imei").equals(imei)) {
                return "A vehicle with device IMEI " + imei + " already exists.";
            }
        }
        // The company is checked only after both uniqueness checks pass.
        return store.first("companies", "sid", sid) == null ? "Unknown company." : null;
    }

    private JSONObject newVehicle(String sid, String branch, Req r) throws JSONException {
        // A new vehicle has no vendor.
        return store.insert("vehicles", new JSONObject().put("sid", sid).put("branch", branch).put("vendor", "")
                .put("name", r.get("vn")).put("reg", r.get("rno")).put("imei", r.get("di")).put("sim", r.get("si")));
    }

    private String addVehicle(Req r) throws JSONException {
        String clash = vehicleClash(r.get("SID"), r.get("rno"), r.get("di"));
        if (clash != null) {
            return wrap("vehicleInfo", status("0", clash)).toString();
        }
        // The vehicle goes to the company's first branch; a company without branches throws here,
        // which handle turns into a 500.
        String branch = store.where("branches", "sid", r.get("SID")).get(0).getString("id");
        JSONObject v = newVehicle(r.get("SID"), branch, r);
        // A named driver is created or reused by mobile, and is not tied to the new vehicle.
        if (!r.get("dn").isEmpty()) {
            driverFor(r.get("SID"), branch, r.get("dn"), r.get("mobile"));
        }
        return wrap("vehicleInfo", status("1", "Vehicle " + v.getString("reg") + " added.")).toString();
    }

    private String changeVehicle(Req r) throws JSONException {
        // Here the sheet id arrives as tid, the parameter answer used to pick this handler.
        Object found = idleSheet(r, "tid");
        if (found instanceof String) {
            return wrap("vehicleInfo", status("0", (String) found)).toString();
        }
        JSONObject ts = (JSONObject) found;
        JSONObject trip = store.get("trips", ts.getString("trip"));
        JSONObject v;
        if (r.get("vid").isEmpty() || r.get("vid").equals("0")) {
            String clash = vehicleClash(r.get("SID"), r.get("rno"), r.get("di"));
            if (clash != null) {
                return wrap("vehicleInfo", status("0", clash)).toString();
            }
            v = newVehicle(trip.getString("sid"), trip.getString("branch"), r);
        } else {
            v = store.get("vehicles", r.get("vid"));
            if (v == null || !v.getString("sid").equals(r.get("SID"))) {
                return wrap("vehicleInfo", status("0", "Vehicle not found.")).toString();
            }
            // the sheet locks the details the vehicle has; the ones it lacks may be filled in
            for (String[] f : new String[][]{{"name", "vn"}, {"imei", "di"}, {"sim", "si"}}) {
                if (v.getString(f[0]).isEmpty()) {
                    v.put(f[0], r.get(f[1]));
                }
            }
        }
        // Only this sheet moves to the vehicle; the trip keeps its own.
        ts.put("vehicle", v.getString("id"));
        return wrap("vehicleInfo", status("1", "Vehicle changed to " + v.getString("reg") + ".")).toString();
    }

    private String tripControl(Req r) throws JSONException {
        JSONObject ts = sheetOf(r);
        String stat = ts == null ? "" : ts.getString("stat");
        String msg;
        if (ts == null) {
            msg = "Trip not found.";
        } else if (r.get("opt").equals("s") && stat.equals("IDLE")) {
            ts.put("stat", "ON").put("started", System.currentTimeMillis());
            backend.tripStatus(r.get("SID"), "updateTripStarted", ts.getString("id"));
            // status is a number here, unlike the string statuses of most other answers.
            return wrap("tripInfo", new JSONObject().put("status", 1).put("msg", "Trip started.")).toString();
        } else if (r.get("opt").equals("e") && stat.equals("ON")) {
            ts.put("stat", "COMP").put("ended", System.currentTimeMillis());
            backend.tripStatus(r.get("SID"), "updateTripCompleted", ts.getString("id"));
            return wrap("tripInfo", new JSONObject().put("status", 1).put("msg", "Trip completed.")).toString();
        } else {
            // Example: opt "e" on an IDLE sheet gives "The trip has not started."; opt "s" on ON
            // gives "already started".
            msg = stat.equals("COMP") ? "The trip is already completed." : stat.equals("ON") ? "The trip has already started."
                    : "The trip has not started.";
        }
        return wrap("tripInfo", new JSONObject().put("status", 0).put("msg", msg)).toString();
    }

    /** The running trip sheet and its point named by ppid, or the message why not. */
    private Object runningPoint(Req r) {
        JSONObject ts = sheetOf(r);
        if (ts == null) {
            return "Trip not found.";
        }
        // Points can be reached or announced only while the sheet is ON.
        if (!ts.optString("stat").equals("ON")) {
            return "The trip is not running.";
        }
        JSONObject trip = store.get("trips", ts.optString("trip"));
        JSONObject point = store.get("points", r.get("ppid"));
        if (point == null || !point.optString("route").equals(trip.optString("route"))) {
            return "Pickup point not found on this trip.";
        }
        // Returned as sheet, trip and point, in that order.
        return new JSONObject[]{ts, trip, point};
    }

    private void sms(JSONObject trip, JSONObject point, String text) throws JSONException {
        for (JSONObject c : store.where("consumers", "point", point.getString("id"))) {
            // Only consumers of this trip at this point with a mobile number get the text, and
            // only in the log.
            if (c.getString("trip").equals(trip.getString("id")) && !c.getString("mobile").isEmpty()) {
                backend.log("SMS to " + c.getString("mobile") + ": " + text);
            }
        }
    }

    private String pointReached(Req r) throws JSONException {
        Object found = runningPoint(r);
        if (found instanceof String) {
            return wrap("tripInfo", new JSONObject().put("status", 0).put("msg", found)).toString();
        }
        JSONObject[] tp = (JSONObject[]) found;
        JSONArray reached = tp[0].getJSONArray("reached");
        boolean already = false;
        for (int i = 0; i < reached.length(); i++) {
            // Scans the sheet's reached list so that a point is added once.
            already |= reached.getString(i).equals(tp[2].getString("id"));
        }
        if (!already) {
            reached.put(tp[2].getString("id"));
            // The backend is told only the first time a point is reached.
            backend.pointReached(r.get("SID"), tp[2].getString("id"));
        }
        // The SMS goes out on every call, repeats included, with the request's time text used
        // verbatim.
        sms(tp[1], tp[2], tp[1].getString("name") + " has reached " + tp[2].getString("address") + " at " + r.get("time") + ".");
        return wrap("tripInfo", new JSONObject().put("status", 1).put("msg", "Notification has been sent.")).toString();
    }

    private String pointNotify(Req r) throws JSONException {
        Object found = runningPoint(r);
        if (found instanceof String) {
            return wrap("tripInfo", new JSONObject().put("status", 0).put("msg", found)).toString();
        }
        JSONObject[] tp = (JSONObject[]) found;
        sms(tp[1], tp[2], tp[1].getString("name") + " will reach " + tp[2].getString("address") + " shortly.");
        return wrap("tripInfo", new JSONObject().put("status", 1).put("msg", "Notification has been sent.")).toString();
    }

    private String savePoint(Req r) throws JSONException {
        JSONObject trip = store.get("trips", r.get("tid"));
        // tid names the trip and rid must be that trip's route.
        if (trip == null || !trip.getString("sid").equals(r.get("SID")) || !trip.getString("route").equals(r.get("rid"))) {
            return wrap("RouteInfo", new JSONObject().put("status", 0).put("msg", "Route not found.")).toString();
        }
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(r.get("lat"));
            // A missing value parses "" and fails, giving the "No location given." answer.
            lng = Double.parseDouble(r.get("long"));
        } catch (NumberFormatException e) {
            return wrap("RouteInfo", new JSONObject().put("status", 0).put("msg", "No location given.")).toString();
        }
        // Without a time the current clock time in store.zone is used.
        String time = r.get("time").isEmpty() ? clock(System.currentTimeMillis()) : r.get("time");
        // The presence of dpid, even empty, selects an update; the point must then lie on rid's
        // route.
        if (r.has("dpid")) {
            JSONObject point = store.get("points", r.get("dpid"));
            if (point == null || !point.getString("route").equals(r.get("rid"))) {
                return wrap("RouteInfo", new JSONObject().put("status", 0).put("msg", "Pickup point not found.")).toString();
            }
            point.put("lat", String.valueOf(lat)).put("lng", String.valueOf(lng)).put("time", time);
            return wrap("RouteInfo", new JSONObject().put("status", 1).put("msg", "Pickup point updated.")).toString();
        }
        // The address is made from the coordinates: 10.5, 20.25 gives "Pickup point near 10.50000,
        // 20.25000".
        store.insert("points", new JSONObject().put("route", r.get("rid"))
                .put("address", String.format(Locale.ENGLISH, "Pickup point near %.5f, %.5f", lat, lng))
                .put("lat", String.valueOf(lat)).put("lng", String.valueOf(lng)).put("time", time));
        return wrap("RouteInfo", new JSONObject().put("status", 1).put("msg", "Pickup point added.")).toString();
    }
}
