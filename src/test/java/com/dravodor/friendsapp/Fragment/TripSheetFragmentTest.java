/*
 * Drives the trip sheet, drawer item 4, reached through TripScreens with location permissions
 * granted and MainActivity.dt set to the day to load. Tests cover row colours and status icons by
 * trip state, a driver row with no trip, row recycling, adapter filtering and refresh; routing a
 * row without a trip to RouteActivity's map; reloading another day through the filter sheet's date
 * picker; and changing a trip's vehicle from the row's chooser and the vehicle sheet. Three small
 * helpers turn a row's background, a colour resource and the status icon into ints, so states are
 * compared as plain numbers.
 */
package com.dravodor.friendsapp.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.Activity.RouteActivity;
import com.dravodor.friendsapp.Adapter.TripsAdapter;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.TestBackend;
import com.dravodor.friendsapp.helper.CustomAutoCompleteTextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Drawer item 4: the scheduled trip sheet against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TripSheetFragmentTest {

    static {
        // Runs once when the class loads, so the backend answers the first sign-in.
        TestBackend.start();
    }

    /**
     * The cast throws unless bg_layout's background is a plain ColorDrawable.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.findViewById(R.id.bg_layout).getBackground()).getColor();
    }

    /**
     * Resolves the colour resource by id alone, with no theme, to match the int read from a row's
     * background.
     */
    private static int color(MainActivity main, int id) {
        return main.getResources().getColor(id);
    }

    /**
     * The shadow records which drawable resource the icon was created from, so the icon is
     * compared by resource id.
     */
    private static int statusIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.trip_status)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheDaysTripsWithStatusColoursAndSearchesAndRefreshes() {
        MainActivity main = TripScreens.tripSheet(TestBackend.ADMIN, LocalDate.now().toString());
        ListView list = TripScreens.list(main);
        assertEquals(4, list.getAdapter().getCount()); // the day's 3 trips and Spare Van, which has none
        assertEquals(View.GONE, TripScreens.row(main, "Imran Sheikh").findViewById(R.id.add_pick_point).getVisibility()); // its driver

        // A running trip shows yellow, the running icon and the pickup point button.
        View running = TripScreens.row(main, "Market Run");
        assertEquals(color(main, R.color.md_yellow_200), background(running));
        assertEquals(R.drawable.status_running, statusIcon(running));
        assertEquals(View.VISIBLE, running.findViewById(R.id.add_pick_point).getVisibility());
        // An idle trip for today keeps the window background colour.
        View idleToday = TripScreens.row(main, "South Shuttle");
        assertEquals(color(main, R.color.window_bg), background(idleToday));
        assertEquals(R.drawable.status_idle, statusIcon(idleToday));

        TripsAdapter trips = (TripsAdapter) list.getAdapter();
        // Finds the index of the driver row with no trip by its driver name.
        int spare = 0;
        while (!"Imran Sheikh".equals(trips.getItem(spare).getDriverName())) spare++;
        View recycled = trips.getView(spare, running, list); // scrolling hands Market Run's row to Spare Van
        // Rebinding the recycled view must clear the status icon it had for the running trip.
        assertNull(((ImageView) recycled.findViewById(R.id.trip_status)).getDrawable());
        // Keeping the latest dialog lets assertSame show that the edit tap opened nothing new.
        Dialog before = ShadowDialog.getLatestDialog();
        recycled.findViewById(R.id.add_vehicle).performClick();
        assertSame(before, ShadowDialog.getLatestDialog()); // no chooser for Market Run

        ((TripsAdapter) list.getAdapter()).getFilter().filter("north");
        // The adapter filter publishes its result asynchronously, so the test waits for the count.
        TestBackend.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Morning North Loop", ((TripsAdapter) list.getAdapter()).getItem(0).getTripName());

        // The spinner is set and onRefresh is called directly, as a swipe would do.
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_layout);
        refresh.setRefreshing(true);
        ((TripSheetFragment) TripScreens.top(main)).onRefresh();
        TestBackend.waitFor(() -> !refresh.isRefreshing());
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());
        // All four rows are back, so the refresh reloads the day instead of keeping the earlier
        // filter.
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void rowWithoutATripRoutesToTheLiveVehicle() {
        MainActivity main = TripScreens.tripSheet("9000000009", LocalDate.now().toString()); // solo@1: a tracked phone, no trips
        // Tapping the row's route view starts an activity; the shadow records its intent, which
        // builds RouteActivity below.
        TripScreens.row(main, "Sam Courier").findViewById(R.id.list_route_view).performClick();
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // A one-slot array lets the map callback's lambda store the map.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) route.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Waits until the map exists and has at least one marker.
        TestBackend.waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        assertEquals(new LatLng(12.9716, 77.5946), map[0].getMarkers().get(0).getPosition()); // its last fix (seed)
        // Speed is shown with two decimals and the unit.
        assertEquals("18.00 Km/h", ((TextView) route.findViewById(R.id.speed)).getText().toString());
        // The expected time is built from today's date, so the check follows the clock: yesterday
        // in English month form plus a 12-hour time.
        assertEquals(LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.ENGLISH)) + " 06:30 PM",
                ((TextView) route.findViewById(R.id.lastUpdated)).getText().toString());
    }

    @Test
    public void dateFilterReloadsTheChosenDay() {
        LocalDate today = LocalDate.now();
        MainActivity main = TripScreens.tripSheet(TestBackend.ADMIN, today.toString());
        // Opens the filter sheet; its start field then opens a date picker.
        shadowOf(main).clickMenuItem(R.id.action_filter);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.start).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate yesterday = today.minusDays(1);
        // DatePicker months start at zero, so getMonthValue() is lowered by one; a March day,
        // month 3, is set as 2.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the picker's callback before save, so the sheet holds the chosen day.
        shadowOf(Looper.getMainLooper()).idle();
        sheet.findViewById(R.id.save_button).performClick();

        // Save stores the chosen day as the ISO day string.
        assertEquals(yesterday.toString(), main.dt);
        // The reload is asynchronous; a completed trip then shows green and a trip that did not
        // run shows red.
        TestBackend.waitFor(() -> statusIcon(TripScreens.row(main, "Morning North Loop")) == R.drawable.status_completed);
        assertEquals(color(main, R.color.md_green_200), background(TripScreens.row(main, "Morning North Loop")));
        assertEquals(color(main, R.color.md_red_200), background(TripScreens.row(main, "South Shuttle")));
    }

    @Test
    public void rowEditButtonChangesTheTripsVehicle() {
        // On this future day the trip shows blue before its vehicle is changed.
        MainActivity main = TripScreens.tripSheet(TestBackend.ADMIN, "2032-04-02");
        assertEquals(color(main, R.color.md_blue_200), background(TripScreens.row(main, "South Shuttle")));
        TripScreens.row(main, "South Shuttle").findViewById(R.id.add_vehicle).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 1, 1); // "Change vehicle"

        // The chooser's item opens the vehicle sheet, now the latest dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        CustomAutoCompleteTextView reg = sheet.findViewById(R.id.regno_text);
        // The registration list fills asynchronously.
        TestBackend.waitFor(() -> reg.getAdapter() != null);
        // Keeps the index of the registration to pick within the adapter.
        int spare = -1;
        for (int i = 0; i < reg.getAdapter().getCount(); i++) {
            if (reg.getAdapter().getItem(i).equals("KA05GH3456")) spare = i;
        }
        // The click listener receives a ListView holding the same adapter, as a drop-down tap
        // would pass; setText with false skips filtering.
        ListView choices = new ListView(main);
        choices.setAdapter(reg.getAdapter());
        reg.setText("KA05GH3456", false);
        reg.getOnItemClickListener().onItemClick(choices, null, spare, spare);
        // Picking a known registration fills the vehicle name from the backend.
        TestBackend.waitFor(() -> sheet.<android.widget.EditText>findViewById(R.id.v_name_text).getText().toString().equals("Spare Van"));
        assertFalse(sheet.findViewById(R.id.device_imei_text).isFocusable()); // known details are locked

        sheet.findViewById(R.id.save_button).performClick();
        // The save closes the sheet only after the backend answers, so the test waits for it.
        TestBackend.waitFor(() -> !sheet.isShowing());
        assertEquals("Vehicle changed to KA05GH3456.", ShadowToast.getTextOfLatestToast());
        TripsAdapter adapter = (TripsAdapter) TripScreens.list(main).getAdapter();
        boolean changed = false;
        // Any row matching both the trip and the new registration counts, so the order of rows
        // does not matter.
        for (int i = 0; i < adapter.getCount(); i++) {
            changed |= adapter.getItem(i).getTripName().equals("South Shuttle") && adapter.getItem(i).getRegNo().equals("KA05GH3456");
        }
        assertTrue(changed);
    }
}
