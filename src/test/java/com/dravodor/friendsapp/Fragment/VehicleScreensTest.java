/*
 * Exercises three screens against TestBackend's seed: the vehicles list, the single-vehicle map
 * opened from a row's locate button, and the all-vehicles map. Live changes are sent with
 * TestBackend.command("pos ...") only after the screen's socket1 is connected. Tests that move a
 * unit put its seed position back in a finally block, so later tests see the seed again. Rows are
 * bound from the adapter and found by the registration before "/". Markers are found by their
 * snippet, which holds the unit's IMEI.
 */
package com.dravodor.friendsapp.Fragment;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.TestBackend;
import com.dravodor.friendsapp.utill.Config;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import io.socket.client.IO;
import io.socket.client.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Vehicles (drawer item 2): list, badges, refresh, search, filter, add, live updates, locate on
 * the map; and vehicle location (drawer item 11). Seed: KA01AB1234 stopped, KA01CD5678 running
 * (32 km/h), KA05EF9012 last seen over an hour ago (its unit reports no ignition), KA05GH3456 never seen.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleScreensTest {

    static {
        // Runs once when the class loads, so the server is up before the first screen is opened.
        TestBackend.start();
    }

    /**
     * IMEI of the unit on KA01AB1234: a report for it turns that row's badge and that marker's
     * title.
     */
    private static final String STARBUS = "356938035643809";
    /**
     * IMEI of the unit on KA01CD5678, the only marker after locating that row.
     */
    private static final String TRAVELLER = "356938035643810";

    /**
     * Set by each opener and read by top(), Screens.menu and Screens.search.
     */
    private MainActivity activity;

    private FragmentVList openList() {
        activity = Screens.open(2);
        // Drawer item 2 places FragmentVList in content_main1; the cast fails if another screen is
        // on top.
        return (FragmentVList) top();
    }

    /**
     * After a locate click the same container holds FragmentMap, so callers cast the result
     * themselves.
     */
    private android.support.v4.app.Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main1);
    }

    /** The list once it shows the seed's vehicles (a vehicle added by another test may follow them). */
    private static ListView seeded(FragmentVList vList) {
        final ListView list = vList.getView().findViewById(R.id.listview);
        // The test asks for at least four rows, not exactly four, because the add-vehicle test
        // leaves an extra vehicle on the shared backend.
        TestBackend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 4);
        return list;
    }

    private static int row(ListView list, String reg) {
        List<String> regs = Screens.texts(list, R.id.v_reg_no);
        for (int i = 0; i < regs.size(); i++) {
            // Row texts look like "KA05EF9012/ Winger 12". Matching the reg plus "/" stops a reg
            // from matching a longer one that begins with it.
            if (regs.get(i).startsWith(reg + "/")) {
                return i;
            }
        }
        throw new AssertionError(reg + " not in " + regs);
    }

    private static TextView badge(ListView list, String reg) {
        // A row view is bound fresh on each call, so a waitFor polling the badge sees the
        // adapter's latest data.
        return list.getAdapter().getView(row(list, reg), null, list).findViewById(R.id.v_status);
    }

    /** Waits until the screen's vehicle socket is connected, so that a report reaches it. */
    private static void connected(final Callable<Socket> socket) {
        // A Callable is used because the screen creates the socket later; until then the field is
        // null and the wait keeps polling.
        TestBackend.waitFor(() -> socket.call() != null && socket.call().connected());
    }

    private static GoogleMap map(android.support.v4.app.Fragment screen) {
        // The one-element array lets the callback hand back the map. getMapAsync may answer after
        // it returns, so the test waits for the slot to fill.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        TestBackend.waitFor(() -> map[0] != null);
        return map[0];
    }

    private static Marker marker(GoogleMap map, String imei) {
        // Returns the first marker whose snippet equals the IMEI; an AssertionError is thrown if
        // none does.
        for (Marker m : map.getMarkers()) {
            if (imei.equals(m.getSnippet())) {
                return m;
            }
        }
        throw new AssertionError("no marker of " + imei);
    }

    /** The marker ends its slide where the report put it (the last frame may pass it by a hair). */
    private static void near(double lat, double lng, Marker marker) {
        // A tolerance of 1e-3 degrees is about 110 m of latitude, enough to cover the animation's
        // overshoot.
        assertEquals(lat, marker.getPosition().latitude, 1e-3);
        assertEquals(lng, marker.getPosition().longitude, 1e-3);
    }

    private static String text(android.support.v4.app.Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void listsVehiclesWithBadgesRefreshesAndSearches() throws Exception {
        FragmentVList vList = openList();
        ListView list = seeded(vList);
        // Seed badges: stopped, running at 32 km/h, In-Shadow for a unit with no ignition last
        // seen over an hour ago, and Out of Radar for a unit never seen.
        assertEquals("stopped", badge(list, "KA01AB1234").getText().toString());
        assertEquals("running", badge(list, "KA01CD5678").getText().toString());
        assertEquals("In-Shadow", badge(list, "KA05EF9012").getText().toString());
        assertEquals("Out of Radar", badge(list, "KA05GH3456").getText().toString());
        // A vehicle that has never reported has no position, so its locate button is disabled.
        assertFalse(list.getAdapter().getView(row(list, "KA05GH3456"), null, list).findViewById(R.id.locate_me_on_map).isEnabled());

        Screens.pull(vList);
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());
        // Waits again for at least four rows, so the search runs on the reloaded list.
        list = seeded(vList);
        Screens.search(activity).setQuery("winger", false);
        Screens.idle();
        // The lowercase "winger" keeps only the one row whose name contains it.
        assertEquals(Arrays.asList("KA05EF9012/ Winger 12"), Screens.texts(list, R.id.v_reg_no));
    }

    /** A report on the vehicle socket turns the row's badge and, through the row, the map's panel. */
    @Test
    public void liveReportUpdatesTheRowThatLocateThenShows() throws Exception {
        FragmentVList vList = openList();
        ListView list = seeded(vList);
        // A report sent before the socket connects would not reach the screen, so the test waits
        // for the connection first.
        connected(() -> vList.socket1);
        try {
            // Speed 40 turns the stopped KA01AB1234 into running.
            TestBackend.command("pos " + STARBUS + " 13.04 77.60 40 1");
            TestBackend.waitFor(() -> badge(list, "KA01AB1234").getText().toString().equals("running"));

            // Locate is clicked after the update, so the map panel must show the row's new data
            // rather than the seed's.
            list.getAdapter().getView(row(list, "KA01AB1234"), null, list).findViewById(R.id.locate_me_on_map).performClick();
            Screens.idle();
            FragmentMap map = (FragmentMap) top();
            TestBackend.waitFor(() -> text(map, R.id.deviceName).equals("KA01AB1234"));
            // Speed is shown with two decimals and "Km/h", so 40 becomes "40.00 Km/h".
            assertEquals("40.00 Km/h", text(map, R.id.speed));
            // The panel's time is parsed back with the pattern it is shown in. A result within two
            // minutes of now proves it is the report's time.
            long shown = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.ENGLISH).parse(text(map, R.id.lastUpdated)).getTime();
            assertTrue(text(map, R.id.lastUpdated), Math.abs(System.currentTimeMillis() - shown) < 120000); // the report's time
            near(13.04, 77.60, map(map).getMarkers().get(0));
        } finally {
            // Puts KA01AB1234 back at its seed place with speed 0, so other tests see it stopped
            // again.
            TestBackend.command("pos " + STARBUS + " 13.0352 77.5968 0 0");
        }
    }

    /** Locate from a row: the marker and panel of that vehicle, moving on its reports. */
    @Test
    public void locateShowsTheVehicleAndFollowsItsReports() {
        FragmentVList vList = openList();
        ListView list = seeded(vList);
        list.getAdapter().getView(row(list, "KA01CD5678"), null, list).findViewById(R.id.locate_me_on_map).performClick();
        Screens.idle();
        FragmentMap fm = (FragmentMap) top();
        TestBackend.waitFor(() -> text(fm, R.id.deviceName).equals("KA01CD5678"));
        assertEquals("32.00 Km/h", text(fm, R.id.speed));
        GoogleMap map = map(fm);
        assertEquals(1, map.getMarkers().size());
        // Locating from a row shows only that vehicle, identified by its IMEI snippet.
        assertEquals(TRAVELLER, map.getMarkers().get(0).getSnippet());

        connected(() -> fm.socket1);
        try {
            TestBackend.command("pos " + TRAVELLER + " 12.95 77.60 45 1");
            // The panel follows the report: 32 becomes 45.00 Km/h.
            TestBackend.waitFor(() -> text(fm, R.id.speed).equals("45.00 Km/h"));
            // Two seconds of looper time let the marker's slide to the new place finish before its
            // position is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            near(12.95, 77.60, map.getMarkers().get(0));
        } finally {
            // Restores the seed fix at 32 km/h.
            TestBackend.command("pos " + TRAVELLER + " 12.9575 77.591 32 1");
        }
    }

    /** A phone's report on the tracker socket, at the given time: the server makes it a unit of the company. */
    private static void phone(String sid, String device, LocalDateTime time) throws Exception {
        // A separate client connection to the server's socket sends the kind of report a phone
        // sends.
        Socket tracker = IO.socket(Config.SERVER_SOCKET).connect();
        tracker.emit("updateLocation", new JSONObject().put("sid", sid).put("device_id", device).put("lat", 12.9716)
                .put("lng", 77.5946).put("speed", 0).put("time", time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        // Polls the backend's vehicle dump until the device is listed, so the next list load
        // includes it.
        TestBackend.waitFor(() -> TestBackend.command("vehicles").contains(" imei " + device + " at "));
        tracker.disconnect();
    }

    @Test
    public void locateShowsInShadowOrOutOfRadarForAVehicleLastSeenLongAgo() throws Exception {
        phone("demo@123", "356938035649999", LocalDateTime.now().minusDays(2));
        // Each pair holds a row key and the text expected in the panel's speed field. A phone's
        // row uses its device id as the registration, so row() finds it by that id.
        for (String[] shown : new String[][]{{"KA05EF9012", "In-Shadow"}, {"356938035649999", "Out of Radar"}}) {
            FragmentVList vList = openList();
            ListView list = seeded(vList);
            list.getAdapter().getView(row(list, shown[0]), null, list).findViewById(R.id.locate_me_on_map).performClick();
            Screens.idle();
            FragmentMap fm = (FragmentMap) top();
            TestBackend.waitFor(() -> text(fm, R.id.deviceName).equals(shown[0]));
            // For a unit not seen for a long time, the speed field shows its status instead of a
            // speed.
            assertEquals(shown[1], text(fm, R.id.speed));
        }
    }

    /** Vehicle location: a marker for each vehicle with a position; a report relabels and moves only its own. */
    @Test
    public void vehicleLocationShowsEveryVehicleAndMovesThemLive() {
        // Drawer item 11 opens MapFragmentOrg, the map of all vehicles.
        activity = Screens.open(11);
        MapFragmentOrg org = (MapFragmentOrg) top();
        GoogleMap map = map(org);
        TestBackend.waitFor(() -> map.getMarkers().size() >= 3); // a tracked phone of the company may add one
        // A title is the reg and a status on two lines: Stopped, or the speed such as "32.00
        // Km/h".
        assertEquals("KA01AB1234\nStopped", marker(map, STARBUS).getTitle());
        assertEquals("KA01CD5678\n32.00 Km/h", marker(map, TRAVELLER).getTitle());
        assertEquals("KA05EF9012\nStopped", marker(map, "356938035643811").getTitle());

        connected(() -> org.socket1);
        try {
            // A speed of 1 with the last field 1 makes the title read Idle rather than Stopped or
            // a speed.
            TestBackend.command("pos " + STARBUS + " 13.03 77.59 1 1");
            TestBackend.waitFor(() -> marker(map, STARBUS).getTitle().equals("KA01AB1234\nIdle"));
            TestBackend.command("pos " + TRAVELLER + " 12.95 77.60 45 1");
            TestBackend.waitFor(() -> marker(map, TRAVELLER).getTitle().equals("KA01CD5678\n45.00 Km/h"));
            // Waits out the slide animation before comparing positions.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            near(12.95, 77.60, marker(map, TRAVELLER));
            // The others keep their title and place (their icon can't be read).
            assertEquals("KA01AB1234\nIdle", marker(map, STARBUS).getTitle());
            near(13.03, 77.59, marker(map, STARBUS));
            assertEquals("KA05EF9012\nStopped", marker(map, "356938035643811").getTitle());
            near(12.888, 77.615, marker(map, "356938035643811"));
        } finally {
            // Both units are restored, so later tests find their seed speed and state.
            TestBackend.command("pos " + TRAVELLER + " 12.9575 77.591 32 1");
            TestBackend.command("pos " + STARBUS + " 13.0352 77.5968 0 0");
        }
    }

    @Test
    public void vehicleLocationListensOnlyWhileOnTop() {
        activity = Screens.open(11);
        MapFragmentOrg org = (MapFragmentOrg) top();
        connected(() -> org.socket1);
        // A blank fragment is pushed over the map, which should make the screen close its socket
        // while covered.
        activity.addFragment(new android.support.v4.app.Fragment());
        Screens.idle();
        TestBackend.waitFor(() -> !org.socket1.connected());
        // Popping the back stack brings the map back on top, and the socket should connect again.
        activity.getSupportFragmentManager().popBackStack();
        Screens.idle();
        connected(() -> org.socket1);
    }

    /**
     * Fills all six fields and saves. When validation fails the sheet stays open, so the same
     * sheet can be filled again.
     */
    private static void type(Dialog sheet, String name, String reg, String imei, String sim, String mobile, String driver) {
        ((EditText) sheet.findViewById(R.id.v_name_text)).setText(name);
        ((EditText) sheet.findViewById(R.id.regno_text)).setText(reg);
        ((EditText) sheet.findViewById(R.id.device_imei_text)).setText(imei);
        ((EditText) sheet.findViewById(R.id.sim_text)).setText(sim);
        ((EditText) sheet.findViewById(R.id.mobile_text)).setText(mobile);
        ((EditText) sheet.findViewById(R.id.drivername_text)).setText(driver);
        Screens.click(sheet, R.id.save_button);
    }

    @Test
    public void addVehicleChecksTheFormThenListsTheNewVehicle() throws Exception {
        FragmentVList vList = openList();
        seeded(vList);
        Screens.menu(activity, R.id.action_add_vehicle);
        Dialog sheet = Screens.sheet();
        type(sheet, "Tempo 9", "KA09ZZ0009", "12345", "9123456789", "9876543210", "Ravi Kumar");
        // A five-digit IMEI is rejected with the error on deviceLayout, and the sheet stays open.
        assertEquals("Enter valid imei", ((TextInputLayout) sheet.findViewById(R.id.deviceLayout)).getError().toString());
        assertTrue(sheet.isShowing());

        type(sheet, "Tempo 9", "KA09ZZ0009", "356938035640009", "9123456789", "9876543210", "Ravi Kumar");
        // The confirmation toast names the new registration; it is polled because the save goes
        // over the network.
        TestBackend.waitFor(() -> "Vehicle KA09ZZ0009 added.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sheet.isShowing());
        Screens.pull(vList);
        // A vehicle that has never reported gets the Out of Radar badge.
        assertEquals("Out of Radar", badge(seeded(vList), "KA09ZZ0009").getText().toString());
    }

    /** Picks the branch, then the vehicle, in the filter sheet; clear empties the vehicle box before Save. */
    private void filter(FragmentVList vList, String branch, String vehicle, boolean clear) {
        // Waits for the first load before opening the sheet from the menu.
        seeded(vList);
        Screens.menu(activity, R.id.action_filter);
        Dialog sheet = Screens.sheet();
        Screens.pick((AutoCompleteTextView) sheet.findViewById(R.id.searchBranch), branch);
        AutoCompleteTextView vehicleBox = sheet.findViewById(R.id.vehicleSelect);
        Screens.pick(vehicleBox, vehicle);
        if (clear) {
            // Clearing happens after the pick, so the test covers a vehicle chosen and then
            // emptied.
            vehicleBox.setText("");
        }
        Screens.click(sheet, R.id.save_button);
        assertFalse(sheet.isShowing());
    }

    @Test
    public void filtersByBranchThenVehicle() {
        FragmentVList vList = openList();
        filter(vList, "South Depot", "Winger 12", false);
        // Branch plus vehicle leaves only the Winger 12 row.
        assertEquals(Arrays.asList("KA05EF9012/ Winger 12"), Screens.texts(Screens.list(vList, 1), R.id.v_reg_no));
    }

    @Test
    public void aVehicleBoxEmptiedAfterItsPickKeepsOnlyTheBranchFilter() {
        FragmentVList vList = openList();
        filter(vList, "South Depot", "Winger 12", true);
        // An emptied vehicle box drops the earlier vehicle pick, leaving both vehicles of the
        // branch.
        assertEquals(Arrays.asList("KA05EF9012/ Winger 12", "KA05GH3456/ Spare Van"),
                Screens.texts(Screens.list(vList, 2), R.id.v_reg_no));
    }

    /** solo@1's user (branch "0", all branches): his company's tracked phone (seed) on both screens, no other company's units. */
    @Test
    public void soloUserSeesOnlyHisCompanysUnits() throws Exception {
        // Signs in as a different user, whose company has only the tracked phone.
        activity = Screens.open("9000000009", 2);
        assertEquals(Arrays.asList("a1b2c3d4e5f60718/ Phone a1b2c3d4e5f60718"), Screens.texts(Screens.list(top(), 1), R.id.v_reg_no));
        activity = Screens.open("9000000009", 11);
        GoogleMap map = map(top());
        TestBackend.waitFor(() -> !map.getMarkers().isEmpty());
        // Idling after the first marker appears gives any further marker time to arrive before the
        // count is checked.
        Screens.idle();
        assertEquals(1, map.getMarkers().size());
        assertEquals("a1b2c3d4e5f60718", map.getMarkers().get(0).getSnippet());
    }
}
