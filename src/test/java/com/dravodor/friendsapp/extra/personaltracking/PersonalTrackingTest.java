/*
 * Checks the tracking services as a signed-in user would run them. Each test signs a seed user in
 * through TestBackend, then drives GPS through Robolectric's LocationManager shadow. It watches
 * the server side through a socket or through HTTP replies. phone runs before each test to grant
 * location permissions, switch the GPS provider on and fix ANDROID_ID, which the fix test expects
 * back as the imei. started, gpsSwitched and fix are the helpers that find a started service,
 * toggle the provider and feed one location.
 */
package com.dravodor.friendsapp.extra.personaltracking;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.DataItem.PickupPointItem;
import com.dravodor.friendsapp.Fragment.AddPickuppointFragment;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.TestBackend;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.PrefManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Personal tracking: GPSStatusService and TrackerService against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTrackingTest {

    static {
        // Must run before any app class reads Config, since Config's addresses come from the
        // backend.
        TestBackend.start();
    }

    private Application app;
    private LocationManager gps;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        // Granted before each test, so no service meets a location permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Fixed so that the fix test can check this exact value as the reported imei.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** The service of the class that was started last, or null. */
    private Intent started(Class<?> service) {
        // The whole list is scanned and the last match is kept, so a service started twice gives
        // its newest Intent.
        Intent found = null;
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (i.getComponent().getClassName().equals(service.getName())) found = i;
        }
        return found;
    }

    private void gpsSwitched(boolean on) {
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, on); // sends PROVIDERS_CHANGED
        // The provider-change broadcast is only delivered once the main looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void fix(double lat, double lng, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(location);
    }

    @Test
    public void gpsOnStartsTrackingAndGpsOffStopsItWithANotice() {
        TestBackend.login(TestBackend.DRIVER);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records service starts without running them, so this Intent is kept to build
        // GPSStatusService by hand.
        Intent statusService = started(GPSStatusService.class);
        assertNotNull(started(TrackerService.class));
        // Created by hand so that it reacts to the provider switches below; it is destroyed at the
        // end.
        ServiceController<GPSStatusService> gpsStatus = Robolectric.buildService(GPSStatusService.class, statusService).create();
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        gpsSwitched(false);
        // Switching GPS off must stop TrackerService.
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The notice posted under id 2 must carry exactly this text.
        Notification notice = shadowOf(notices).getNotification(2);
        assertEquals("Location disabled. Click here to enable.", shadowOf(notice).getContentText().toString());

        // Cleared so that started below sees only the starts caused by switching GPS back on.
        shadowOf(app).clearStartedServices();
        gpsSwitched(true);
        assertNotNull(started(TrackerService.class));
        // The notice under id 2 must be gone once GPS is back.
        assertNull(shadowOf(notices).getNotification(2));
        gpsStatus.destroy();
    }

    @Test
    public void aFixReachesTheServerAndComesBackOnTheCompanysVehicleSocket() throws Exception {
        // A seed user other than the three named constants; the socket below is built from its
        // subscription id.
        TestBackend.login("9000000009");
        PrefManager pref = new PrefManager(app);
        final List<JSONObject> reports = new ArrayList<>();
        // The socket address ends in the signed-in user's subscription id, which the backend
        // randomises per run, so it is read from PrefManager after login.
        final Socket vehicles = IO.socket(Config.SERVER_SOCKET_VEHICLE_PT + pref.getSubId());
        vehicles.on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The socket library calls back on its own thread, so the list is locked here and
                // wherever it is polled.
                synchronized (reports) {
                    reports.add((JSONObject) args[0]);
                }
            }
        });
        vehicles.connect();
        // A one-element array lets the inner receiver write a value that the test then polls.
        final int[] status = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra, whose key is the status string, holds a string resource id, or 0 when
                // it is absent.
                status[0] = intent.getIntExtra(app.getString(R.string.status), 0);
            }
        }, new IntentFilter("status"));
        try {
            // Waits for the connection first, so the report cannot be emitted before anyone
            // listens.
            TestBackend.waitFor(vehicles::connected);
            ServiceController<TrackerService> tracker = Robolectric.buildService(TrackerService.class).create();
            // Fixes are fed only after the service broadcasts R.string.tracking.
            TestBackend.waitFor(() -> status[0] == R.string.tracking);

            fix(12.9716, 77.5946, 10f);
            TestBackend.waitFor(() -> {
                synchronized (reports) {
                    return !reports.isEmpty();
                }
            });
            JSONObject report = reports.get(0);
            assertEquals("solo@1", report.getString("dn"));
            assertEquals("a1b2c3d4e5f60718", report.getString("imei"));
            assertEquals("12.9716", report.getString("lat"));
            assertEquals("77.5946", report.getString("lng"));
            // 10 m/s comes back in km/h: 10 × 3.6 = 36.0, compared within 0.01.
            assertEquals(36.0, Double.parseDouble(report.getString("speed")), 0.01);

            tracker.destroy();
            // Destroying the service must remove its GPS listener.
            assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        } finally {
            // Runs even when an assertion fails, so the socket never outlives the test.
            vehicles.disconnect();
        }
    }

    @Test
    public void aTripStartedOnTheServerSwitchesTheOpenTripDetail() throws Exception {
        TestBackend.login(TestBackend.DRIVER);
        PrefManager pref = new PrefManager(app);
        String day = "2031-03-09"; // a day no other test touches
        // The trip sheet for that day; its first entry supplies the trip and status ids used
        // below.
        JSONObject sheet = TestBackend.post(Config.GET_TRIP_LIST, "SID", pref.getSID(), "tid", "0", "uid", pref.getUserId(),
                "urole", pref.getUserRole(), "bid", "0", "date", day).getJSONObject("ts").getJSONArray("tripsheet").getJSONObject(0);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Built from the Intent that MainActivity started, so the service gets the same extras.
        ServiceController<TrackerService> tracker = Robolectric.buildService(TrackerService.class, started(TrackerService.class)).create();
        main.addFragment(AddPickuppointFragment.newInstance(sheet.getString("trip_name"), sheet.getString("reg_no"), sheet.getString("trip_id"),
                sheet.getString("tripstatus_id"), day));
        // Runs the fragment transaction, so the buttons exist before they are looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final Button start = main.findViewById(R.id.start_trip);
        final Button end = main.findViewById(R.id.end_trip);
        // Before the trip begins, start is shown and usable and end is not.
        TestBackend.waitFor(() -> start.isShown() && start.isEnabled());
        assertFalse(end.isEnabled());

        // Starts the trip on the server by a direct post, not through the screen, so the screen
        // must learn of it by itself.
        TestBackend.post(Config.MANAGE_TRIP, "tid", sheet.getString("trip_id"), "opt", "s", "tsid", sheet.getString("tripstatus_id"),
                "SID", pref.getSID(), "uid", pref.getUserId(), "urole", pref.getUserRole(), "lat", "13.035", "long", "77.597");
        // The open detail must switch: end becomes enabled, and start is disabled and relabelled.
        TestBackend.waitFor(end::isEnabled);
        assertFalse(start.isEnabled());
        assertEquals(main.getString(R.string.started), start.getText().toString());

        // the driver's phone reports the first point reached: the open detail marks it
        final ExpandableListView points = main.getSupportFragmentManager().findFragmentById(R.id.content_main1).getView().findViewById(R.id.listview);
        // The first point's id is the one sent as ppid.
        String dpid = ((PickupPointItem) points.getExpandableListAdapter().getGroup(0)).getPid();
        TestBackend.post(Config.SEND_ALERT_PICKUPPOINT_REACHED, "tid", sheet.getString("trip_id"), "tsid", sheet.getString("tripstatus_id"),
                "SID", pref.getSID(), "lat", "13.035", "long", "77.597", "time", "09:00 AM", "ppid", dpid);
        // The first group's status must turn to R once the server has the report.
        TestBackend.waitFor(() -> "R".equals(((PickupPointItem) points.getExpandableListAdapter().getGroup(0)).getStatus()));
        // Stopped so that its listener does not carry into other tests.
        tracker.destroy();
    }
}
