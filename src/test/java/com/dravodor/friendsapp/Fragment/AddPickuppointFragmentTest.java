/*
 * Drives the trip detail screen through MainActivity inside Robolectric. Each test opens a trip on
 * a trip-sheet date through the TripScreens helpers, then asserts on the views, toasts and dialogs
 * the backend's answers produce. Answers arrive asynchronously, so checks after a tap wait with
 * TestBackend.waitFor on a toast text, a count or a refresh flag instead of asserting at once.
 * TestBackend.command scripts an endpoint's next answer to be empty. The helpers below tap dialog
 * buttons, pick autocomplete entries and build point rows the way a user would reach them.
 */
package com.dravodor.friendsapp.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.TestBackend;
import com.dravodor.friendsapp.helper.CustomAutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The trip detail (AddPickuppointFragment), opened from a trip sheet row, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AddPickuppointFragmentTest {

    static {
        // The static block starts the backend once, when the class loads, before any test opens a
        // screen that fetches from it.
        TestBackend.start();
    }

    private static ExpandableListView points(AddPickuppointFragment detail) {
        return detail.getView().findViewById(R.id.listview);
    }

    /**
     * Builds the point's row straight from the adapter with no recycled view. The test thus reads
     * and clicks the row as the adapter renders it at that moment, whether or not it is on screen.
     */
    private static View group(AddPickuppointFragment detail, int i) {
        ExpandableListView list = points(detail);
        return list.getExpandableListAdapter().getGroupView(i, false, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper's queued tasks, which is where broadcasts sent by the test get
     * delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the dialog's "Yes" and waits for the toast the answer brings. */
    private static void confirm(String toast) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast is the only visible sign that the request finished, so the wait keys on its
        // exact text.
        TestBackend.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Picks the named entry of an autocomplete field as a tap on its drop-down does. */
    private static void pick(CustomAutoCompleteTextView field, String entry) {
        // The field has no adapter until its choices have loaded, so picking waits for that first.
        TestBackend.waitFor(() -> field.getAdapter() != null);
        // A detached ListView holding the field's adapter serves as the AdapterView the item-click
        // listener receives.
        ListView choices = new ListView(field.getContext());
        choices.setAdapter(field.getAdapter());
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (field.getAdapter().getItem(i).equals(entry)) {
                // The text is set with filtering off so no drop-down filter runs. The listener is
                // then fired with the entry's index as both position and id.
                field.setText(entry, false);
                field.getOnItemClickListener().onItemClick(choices, null, i, i);
                return;
            }
        }
        // Reaching here means the entry never appeared among the loaded choices.
        throw new AssertionError(entry + " is not offered");
    }

    /** Takes the step with the endpoint's next answer empty: the user is told, and the progress dialog closes. */
    private static void withEmptyAnswer(String endpoint, Runnable step) {
        // The empty answer is scripted before the step runs, so the step's own request is the one
        // that receives it.
        TestBackend.command("blank " + endpoint);
        // The toast count is taken first, so the wait below sees a new toast even if its text
        // repeats an earlier one.
        int toasts = ShadowToast.shownToastCount();
        step.run();
        TestBackend.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("No data found from web!!!", ShadowToast.getTextOfLatestToast());
        // The latest dialog is the progress dialog the step opened; it must be dismissed even when
        // the answer is empty.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void showsTheTripWithItsPointsAndConsumersAndRefreshes() {
        MainActivity main = TripScreens.tripSheet(TestBackend.ADMIN, "2032-04-03");
        AddPickuppointFragment detail = TripScreens.detail(main, "Morning North Loop");
        View view = detail.getView();

        assertEquals("Morning North Loop", ((Toolbar) view.findViewById(R.id.toolbar_addpp)).getTitle().toString());
        assertEquals("Dinesh Driver", text(view, R.id.driver_name));
        assertEquals("KA01AB1234", text(view, R.id.vehicle_name));
        assertEquals("03 Apr", text(view, R.id.date_text));
        ExpandableListAdapter adapter = points(detail).getExpandableListAdapter();
        // The trip has three pickup points as groups, and group 1's first child is a consumer row.
        assertEquals(3, adapter.getGroupCount());
        assertEquals("Lake View Stop", text(group(detail, 1), R.id.p_pointName));
        View consumer = adapter.getChildView(1, 0, false, null, points(detail));
        assertEquals("Kavya S", text(consumer, R.id.c_name));
        assertEquals("9200000001", text(consumer, R.id.c_mobile));
        // A trip not yet started has only Start enabled.
        assertTrue(view.findViewById(R.id.start_trip).isEnabled());
        assertFalse(view.findViewById(R.id.end_trip).isEnabled());

        SwipeRefreshLayout refresh = view.findViewById(R.id.refresh_layout);
        // The refreshing flag is set by hand, as the pull gesture would set it, and onRefresh is
        // called directly. The wait ends when the fragment clears the flag after the reload.
        refresh.setRefreshing(true);
        detail.onRefresh();
        TestBackend.waitFor(() -> !refresh.isRefreshing());
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startAndEndTripSwitchTheButtons() {
        MainActivity main = TripScreens.tripSheet(TestBackend.ADMIN, "2032-04-04");
        AddPickuppointFragment detail = TripScreens.detail(main, "Market Run");
        View start = detail.getView().findViewById(R.id.start_trip);
        View end = detail.getView().findViewById(R.id.end_trip);
        TripScreens.gpsAt(12.9650, 77.5750);

        // After starting, Start reads "Started" and is disabled and End becomes enabled. The
        // driver row also stops taking clicks, so the driver cannot be changed while the trip
        // runs.
        start.performClick();
        TestBackend.waitFor(() -> "Trip started!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Started", text(detail.getView(), R.id.start_trip));
        assertFalse(start.isEnabled());
        assertTrue(end.isEnabled());
        assertFalse(detail.getView().findViewById(R.id.driver_layout).isClickable());

        end.performClick();
        TestBackend.waitFor(() -> "Trip closed!".equals(ShadowToast.getTextOfLatestToast()));
        // Closing hides both buttons instead of just disabling them.
        assertEquals(View.GONE, start.getVisibility());
        assertEquals(View.GONE, end.getVisibility());
    }

    @Test
    public void tripStatusFromTheSocketRelaySwitchesTheButtons() {
        MainActivity main = TripScreens.tripSheet(TestBackend.ADMIN, "2032-04-05");
        // The status id is read from the trip sheet's item, so the relay message names the same
        // trip the detail screen shows.
        String tsid = TripScreens.trip(main, "South Shuttle").getTripStatusId();
        AddPickuppointFragment detail = TripScreens.detail(main, "South Shuttle");

        // The broadcast carries a JSON payload under the "message" extra: fn selects the action,
        // and trip_status_id selects the trip it applies to.
        main.sendBroadcast(new Intent("socket_message_trxilla")
                .putExtra("message", "{\"fn\":\"updateTripStarted\",\"trip_status_id\":\"" + tsid + "\"}"));
        // The receiver runs on the main looper, so the looper is idled before the buttons are
        // checked.
        idle();
        assertFalse(detail.getView().findViewById(R.id.start_trip).isEnabled());
        assertTrue(detail.getView().findViewById(R.id.end_trip).isEnabled());
    }

    @Test
    public void addsAPickupPointHereAndMovesItLater() {
        MainActivity main = TripScreens.tripSheet(TestBackend.ADMIN, "2032-04-06");
        AddPickuppointFragment detail = TripScreens.detail(main, "South Shuttle");
        // The group count before adding is the index the new point is expected at, since the
        // assertions read it at the end of the list.
        int before = points(detail).getExpandableListAdapter().getGroupCount();
        TripScreens.gpsAt(12.92, 77.62);

        detail.getView().findViewById(R.id.add_pick_point).performClick();
        // Adding asks for confirmation in an AlertDialog; the request goes out only after "Yes".
        confirm("Pickup point added.");
        TestBackend.waitFor(() -> points(detail).getExpandableListAdapter().getGroupCount() == before + 1);
        // The new point's name is built from the fix, with five decimals for each coordinate.
        assertEquals("Pickup point near 12.92000, 77.62000", text(group(detail, before), R.id.p_pointName));

        // A slightly different fix is set before the update, so the point is moved to a new place.
        TripScreens.gpsAt(12.921, 77.621);
        group(detail, before).findViewById(R.id.p_PointUpdate).performClick();
        confirm("Pickup point updated.");
    }

    @Test
    public void addsAConsumerToAPointAfterCheckingTheForm() {
        MainActivity main = TripScreens.tripSheet(TestBackend.ADMIN, "2032-04-06");
        AddPickuppointFragment detail = TripScreens.detail(main, "South Shuttle");
        // The add-consumer sheet opened from the first point shows the trip's name in its header.
        group(detail, 0).findViewById(R.id.add_consumer).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("South Shuttle", text(sheet.findViewById(android.R.id.content), R.id.route_name));

        // Saving an empty form sets an error on the name field.
        sheet.findViewById(R.id.save_button).performClick();
        assertEquals("Please enter name", ((TextInputLayout) sheet.findViewById(R.id.userNameLayout)).getError().toString());
        ((EditText) sheet.findViewById(R.id.userName)).setText("Asha K");
        ((EditText) sheet.findViewById(R.id.phone)).setText("98765");
        // A five-digit phone is not accepted and the sheet stays open; the ten-digit number set
        // next goes through.
        sheet.findViewById(R.id.save_button).performClick();
        assertTrue(sheet.isShowing());
        ((EditText) sheet.findViewById(R.id.phone)).setText("9876543210");
        sheet.findViewById(R.id.save_button).performClick();

        TestBackend.waitFor(() -> "Consumer assigned successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // After the reload, the new consumer is point 0's only child.
        TestBackend.waitFor(() -> points(detail).getExpandableListAdapter().getChildrenCount(0) == 1);
        assertEquals("Asha K", text(points(detail).getExpandableListAdapter().getChildView(0, 0, false, null, points(detail)), R.id.c_name));
    }

    @Test
    public void aUserWithoutTheRightsGetsNoUpdateOrAddConsumerButton() {
        MainActivity main = TripScreens.tripSheet("9000000006", "2032-04-11"); // pickup point and consumer rights "10011"
        AddPickuppointFragment detail = TripScreens.detail(main, "Morning North Loop");
        // With these rights, both buttons are hidden on the point row rather than disabled.
        assertEquals(View.GONE, group(detail, 0).findViewById(R.id.p_PointUpdate).getVisibility());
        assertEquals(View.GONE, group(detail, 0).findViewById(R.id.add_consumer).getVisibility());
    }

    @Test
    public void changesDriverAndVehicleFromTheirSheets() {
        MainActivity main = TripScreens.tripSheet(TestBackend.ADMIN, "2032-04-07");
        AddPickuppointFragment detail = TripScreens.detail(main, "Morning North Loop");

        // Tapping the driver row opens a sheet whose name field offers drivers. Picking one fills
        // the mobile field from the backend, and the test waits for that before saving.
        detail.getView().findViewById(R.id.driver_layout).performClick();
        Dialog driverSheet = ShadowDialog.getLatestDialog();
        pick(driverSheet.findViewById(R.id.d_name_text), "Ravi Kumar");
        TestBackend.waitFor(() -> text(driverSheet.findViewById(android.R.id.content), R.id.mobile_text).equals("9000000004"));
        driverSheet.findViewById(R.id.save_button).performClick();
        TestBackend.waitFor(() -> "Driver changed to Ravi Kumar.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ravi Kumar", text(detail.getView(), R.id.driver_name));

        detail.getView().findViewById(R.id.vehicle_layout).performClick();
        Dialog vehicleSheet = ShadowDialog.getLatestDialog();
        // The vehicle sheet works the same way: picking a registration fills the vehicle name from
        // the backend before save.
        pick(vehicleSheet.findViewById(R.id.regno_text), "KA05EF9012");
        TestBackend.waitFor(() -> text(vehicleSheet.findViewById(android.R.id.content), R.id.v_name_text).equals("Winger 12"));
        assertTrue(vehicleSheet.findViewById(R.id.sim_text).isFocusable()); // a missing detail stays editable
        vehicleSheet.findViewById(R.id.save_button).performClick();
        TestBackend.waitFor(() -> "Vehicle changed to KA05EF9012.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("KA05EF9012", text(detail.getView(), R.id.vehicle_name));
    }

    @Test
    public void emptyAnswersCloseTheProgressDialog() {
        MainActivity main = TripScreens.tripSheet(TestBackend.ADMIN, "2032-04-12");
        AddPickuppointFragment detail = TripScreens.detail(main, "Market Run");
        View view = detail.getView();
        TripScreens.gpsAt(12.9650, 77.5750);

        // Start trip, add point and trip reload each get an empty answer in turn. Each must toast
        // the empty-data message and close its progress dialog.
        withEmptyAnswer("tripController.php", () -> view.findViewById(R.id.start_trip).performClick());
        withEmptyAnswer("addPickupDropPoint.php", () -> {
            view.findViewById(R.id.add_pick_point).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        });
        SwipeRefreshLayout refresh = view.findViewById(R.id.refresh_layout);
        withEmptyAnswer("getTripDetails.php", () -> {
            refresh.setRefreshing(true);
            detail.onRefresh();
        });
        // The empty reload also clears the refresh indicator.
        assertFalse(refresh.isRefreshing());
    }
}
