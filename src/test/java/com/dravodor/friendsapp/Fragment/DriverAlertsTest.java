package com.dravodor.friendsapp.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import com.android.volley.AuthFailureError;
import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.DataItem.PickupPointItem;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.TestBackend;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.MCrypt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The driver's arrival alerts: with the trip running, each GPS fix within 100 m of a pickup point
 * reports it reached, within 1000 m sends the "will reach soon" alert once, as a tap on a point's
 * send-notification button does. Route 1's points:
 * North Depot Gate 13.0350,77.5970; Lake View Stop 13.0250,77.5900; Tech Park Gate 13.0100,77.5800.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverAlertsTest {

    static {
        TestBackend.start();
    }

    private static PickupPointItem point(int i) {
        return AddPickuppointFragment.arrayOfList.get(i);
    }

    private static View sendButton(AddPickuppointFragment detail, int point) {
        ExpandableListView list = detail.getView().findViewById(R.id.listview);
        return list.getExpandableListAdapter().getGroupView(point, false, null, list).findViewById(R.id.send_notification);
    }

    /** The bodies of the "will reach soon" alerts (sendSMSQueue.php) that the app posts from now on. */
    private static List<String> alertsPosted() {
        final List<String> bodies = new ArrayList<>();
        MyApplication.getInstance().getRequestQueue().addRequestFinishedListener(request -> {
            try {
                if (request.getUrl().equals(Config.SEND_ALERT_NOTIFICATION)) bodies.add(new String(request.getBody()));
            } catch (AuthFailureError e) {
                throw new IllegalStateException(e);
            }
        });
        return bodies;
    }

    private static boolean forPoint(String body, int i) throws Exception {
        return body.contains("ppid=" + MCrypt.bytesToHex(new MCrypt().encrypt(point(i).getPid())));
    }

    private static void startTrip(AddPickuppointFragment detail) {
        detail.getView().findViewById(R.id.start_trip).performClick();
        TestBackend.waitFor(() -> "Trip started!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void runningTripAlertsNearPointsAndEndsAtTheLast() throws Exception {
        MainActivity main = TripScreens.tripSheet(TestBackend.DRIVER, "2032-04-08");
        AddPickuppointFragment detail = TripScreens.detail(main, "Morning North Loop");
        TripScreens.gpsAt(13.1, 77.7);
        startTrip(detail);
        List<String> alerts = alertsPosted();

        sendButton(detail, 0).performClick(); // the driver alerts North Depot Gate's consumers by hand
        TestBackend.waitFor(() -> alerts.size() == 1);
        assertTrue(forPoint(alerts.get(0), 0));

        TripScreens.gpsAt(13.0205, 77.5900); // 500 m before Lake View Stop: alerted once
        TripScreens.gpsAt(13.0230, 77.5900);
        TestBackend.waitFor(() -> alerts.size() == 2);
        assertTrue(forPoint(alerts.get(1), 1));
        assertEquals("", point(1).getStatus()); // "will reach soon" does not report it reached

        TripScreens.gpsAt(13.02513, 77.5900); // 15 m from Lake View Stop: reached
        TestBackend.waitFor(() -> "Notification has been sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("R", point(1).getStatus());
        assertEquals(2, alerts.size());

        TripScreens.gpsAt(13.0100, 77.5801); // at Tech Park Gate, the last point: the trip ends
        TestBackend.waitFor(() -> ShadowToast.showedToast("Trip closed!")); // the last point's answer may toast after it
        assertEquals(View.GONE, detail.getView().findViewById(R.id.end_trip).getVisibility());
    }

    @Test
    public void noAlertsWhileTheTripIsIdle() {
        MainActivity main = TripScreens.tripSheet(TestBackend.DRIVER, "2032-04-09");
        AddPickuppointFragment detail = TripScreens.detail(main, "Morning North Loop");
        assertFalse(sendButton(detail, 0).isEnabled());
        TripScreens.gpsAt(13.0350, 77.5970);
        assertEquals("", point(0).getStatus());
    }

    @Test
    public void noAlertsForOtherRoles() {
        MainActivity main = TripScreens.tripSheet(TestBackend.ADMIN, "2032-04-10");
        AddPickuppointFragment detail = TripScreens.detail(main, "Morning North Loop");
        TripScreens.gpsAt(13.1, 77.7);
        startTrip(detail);
        TripScreens.gpsAt(13.0250, 77.5900);
        assertEquals("", point(1).getStatus());
        assertFalse(point(1).getAlertSent());
    }

    @Test
    public void commaDecimalLocaleStillReportsReached() {
        MainActivity main = TripScreens.tripSheet(TestBackend.DRIVER, "2032-04-13");
        AddPickuppointFragment detail = TripScreens.detail(main, "Morning North Loop");
        TripScreens.gpsAt(13.1, 77.7);
        startTrip(detail);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            TripScreens.gpsAt(13.02513, 77.5900); // 15 m from Lake View Stop
            TestBackend.waitFor(() -> "Notification has been sent.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("R", point(1).getStatus());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
