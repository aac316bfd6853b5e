package com.dravodor.friendsapp.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.DataItem.PickupPointItem;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The driver's arrival alerts: with the trip running, each GPS fix within 100 m of a pickup point
 * reports it reached, within 1000 m sends the "will reach soon" alert once. Route 1's points:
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

    private static boolean sendButtonEnabled(AddPickuppointFragment detail) {
        ExpandableListView list = detail.getView().findViewById(R.id.listview);
        return list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.send_notification).isEnabled();
    }

    private static void startTrip(AddPickuppointFragment detail) {
        detail.getView().findViewById(R.id.start_trip).performClick();
        TestBackend.waitFor(() -> "Trip started!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void runningTripAlertsNearPointsAndEndsAtTheLast() {
        MainActivity main = TripScreens.tripSheet(TestBackend.DRIVER, "2032-04-08");
        AddPickuppointFragment detail = TripScreens.detail(main, "Morning North Loop");
        TripScreens.gpsAt(13.1, 77.7);
        startTrip(detail);
        assertTrue(sendButtonEnabled(detail));

        TripScreens.gpsAt(13.0205, 77.5900); // 500 m before Lake View Stop
        assertFalse(point(0).getAlertSent());
        assertTrue(point(1).getAlertSent());
        TestBackend.waitFor(() -> point(1).getStatus().equals("R"));

        TripScreens.gpsAt(13.0351, 77.5969); // at North Depot Gate
        TestBackend.waitFor(() -> "Notification has been sent.".equals(ShadowToast.getTextOfLatestToast()));

        TripScreens.gpsAt(13.0100, 77.5801); // at Tech Park Gate, the last point: the trip ends
        TestBackend.waitFor(() -> ShadowToast.showedToast("Trip closed!")); // the last point's answer may toast after it
        assertEquals(View.GONE, detail.getView().findViewById(R.id.end_trip).getVisibility());

        detail.onRefresh();
        TestBackend.waitFor(() -> point(0).getStatus().equals("R")); // the server holds the reached point
        assertEquals("", point(1).getStatus()); // "will reach soon" does not report it reached
    }

    @Test
    public void noAlertsWhileTheTripIsIdle() {
        MainActivity main = TripScreens.tripSheet(TestBackend.DRIVER, "2032-04-09");
        AddPickuppointFragment detail = TripScreens.detail(main, "Morning North Loop");
        assertFalse(sendButtonEnabled(detail));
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
}
