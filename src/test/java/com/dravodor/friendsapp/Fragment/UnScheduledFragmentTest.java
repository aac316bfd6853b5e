/*
 * Drives the unscheduled-trips screen through UnscheduledScreen and checks what it lists for
 * TestBackend's seed runs. The tests cover the first load, a date filter that a refresh keeps, a
 * search over places and a row's detail dialog. Each test opens a fresh MainActivity signed in as
 * the admin. Most of them filter to yesterday, where run 901 always lies. The first-load test
 * works out from the clock whether run 902 falls on today.
 */
package com.dravodor.friendsapp.Fragment;

import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Drawer item 12: the unscheduled trips against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class UnScheduledFragmentTest {

    static {
        // A static initializer runs once, when the class loads, so the server is up before any
        // test builds an activity and sends the screen's first request.
        TestBackend.start();
    }

    /**
     * UnscheduledScreen.row and vehicles match this against a row's whole vec_name text, in the
     * "name - reg" form.
     */
    private static final String TRAVELLER = "Traveller 20 - KA01CD5678"; // seed run 901, yesterday 14:00-14:30

    /**
     * Each adapter position is bound afresh with getView(i, null, list) instead of reading
     * laid-out children, so rows outside the visible area count too; the order is the adapter's.
     */
    private static List<String> vehicles(MainActivity main) {
        ListView list = UnscheduledScreen.list(main);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.vec_name));
        }
        return names;
    }

    /**
     * A missing id or a non-text view ends the test with an exception rather than an assertion
     * failure.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLoadListsTodaysTrips() {
        MainActivity main = UnscheduledScreen.open();
        // seed run 902 started 180 minutes before the server did: today, unless that was before 3 am
        boolean today = LocalDateTime.now().minusMinutes(180).toLocalDate().equals(LocalDate.now());
        // The run started 180 minutes before the server. At 10:00 that is 07:00 today, so exactly
        // one row is expected. At 02:00 it is 23:00 the day before, so the list must be empty.
        assertEquals(today ? Arrays.asList("Winger 12 - KA05EF9012") : Collections.<String>emptyList(), vehicles(main));
        if (today) {
            View row = UnscheduledScreen.row(main, "Winger 12 - KA05EF9012");
            // Only the shape of the distance and time is checked, because run 902's times move
            // with the server's start.
            assertTrue(text(row, R.id.total_kms).matches("\\d+\\.\\d\\d km"));
            assertTrue(text(row, R.id.start_time).matches("\\d\\d:\\d\\d [AP]M - \\d\\d:\\d\\d [AP]M"));
            assertEquals(View.VISIBLE, row.findViewById(R.id.viewRoute).getVisibility());
        }
    }

    @Test
    public void dateFilterLoadsThatDayAndRefreshKeepsIt() {
        MainActivity main = UnscheduledScreen.open();
        LocalDate yesterday = LocalDate.now().minusDays(1);
        UnscheduledScreen.filter(main, yesterday);
        // main.dt holds the chosen day in the ISO form that LocalDate.toString produces.
        assertEquals(yesterday.toString(), main.dt);
        // The month abbreviation is formatted in English, so the expected subtitle does not depend
        // on the machine's locale.
        assertEquals(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH).format(yesterday),
                main.getSupportActionBar().getSubtitle().toString());
        View row = UnscheduledScreen.row(main, TRAVELLER);
        // Run 901's fixed 14:00-14:30 is shown in 12-hour form.
        assertEquals("02:00 PM - 02:30 PM", text(row, R.id.start_time));
        assertTrue(text(row, R.id.total_kms).matches("\\d+\\.\\d\\d km"));
        // The list is recorded before the refresh so it can be compared with the list after it.
        List<String> listed = vehicles(main);

        final SwipeRefreshLayout refresh = UnscheduledScreen.top(main).getView().findViewById(R.id.refresh_layout);
        // onRefresh is called directly rather than through a swipe, so the spinner is switched on
        // by hand; its going off is how the test knows the reload finished.
        refresh.setRefreshing(true);
        UnscheduledScreen.top(main).onRefresh();
        TestBackend.waitFor(() -> !refresh.isRefreshing());
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());
        // The same rows in the same order show that the refresh reloaded the filtered day, not
        // today.
        assertEquals(listed, vehicles(main));
    }

    @Test
    public void searchMatchesPlacesAndStartsFromTheWholeListEachTime() {
        final MainActivity main = UnscheduledScreen.open();
        UnscheduledScreen.filter(main, LocalDate.now().minusDays(1));
        // The full count is kept so the test can check that clearing the query brings every row
        // back.
        final int all = UnscheduledScreen.list(main).getAdapter().getCount();
        SearchView search = (SearchView) main.toolbar.getMenu().findItem(R.id.action_search).getActionView();

        // The lowercase query has to match the place the dialog shows as "Service Centre", so the
        // search ignores case.
        search.setQuery("service centre", false); // the end place of run 901
        TestBackend.waitFor(() -> vehicles(main).equals(Collections.singletonList(TRAVELLER)));
        search.setQuery("", false);
        // Returning to the whole count shows that each query filters the full list, not the
        // previous result.
        TestBackend.waitFor(() -> UnscheduledScreen.list(main).getAdapter().getCount() == all);
    }

    @Test
    public void detailButtonShowsPlacesAndMaxSpeed() {
        MainActivity main = UnscheduledScreen.open();
        UnscheduledScreen.filter(main, LocalDate.now().minusDays(1));
        // The row's address button opens the detail dialog, which ShadowDialog then reports as the
        // latest one.
        UnscheduledScreen.row(main, TRAVELLER).findViewById(R.id.address).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Traveller 20", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Market Yard", ((TextView) dialog.findViewById(R.id.from_address)).getText().toString());
        assertEquals("Service Centre", ((TextView) dialog.findViewById(R.id.to_address)).getText().toString());
        assertEquals("40 km/h", ((TextView) dialog.findViewById(R.id.max_speed)).getText().toString());
        dialog.findViewById(R.id.submit_button).performClick();
        // The submit button dismisses the dialog.
        assertFalse(dialog.isShowing());
    }
}
