/*
 * Drives the trip master screen, drawer item 8, through the shared Screens helpers against the
 * TestBackend: listing, refresh and search, the branch-then-trip filter with the subtitle it sets,
 * a user whose single branch is filled in for them, and an empty answer. open() signs the admin
 * in, keeps the activity and the TripsMasterFragment in fields and returns the list once its three
 * seed rows arrive.
 */
package com.dravodor.friendsapp.Fragment;

import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Trip master (drawer item 8): list, refresh, search and the branch/trip filter. */
@RunWith(RobolectricTestRunner.class)
public class TripMasterScreenTest {

    static {
        // Runs once when the class loads, before any test signs in.
        TestBackend.start();
    }

    private MainActivity activity;
    private TripsMasterFragment trips;

    private ListView open() {
        activity = Screens.open(8);
        trips = (TripsMasterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main1);
        // Waiting for three rows also checks the admin's starting list.
        return Screens.list(trips, 3);
    }

    @Test
    public void listsRefreshesAndSearches() throws Exception {
        ListView list = open();
        assertEquals(Arrays.asList("Morning North Loop", "Market Run", "South Shuttle"), Screens.texts(list, R.id.route_name));

        Screens.pull(trips);
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());

        // A lowercase query that has to match a capitalised route name.
        Screens.search(activity).setQuery("shuttle", false);
        assertEquals(Arrays.asList("South Shuttle"), Screens.texts(Screens.list(trips, 1), R.id.route_name));
    }

    @Test
    public void filtersByBranchThenTrip() {
        open();
        Dialog sheet = Screens.menu(activity, R.id.action_filter);
        // The trip box is picked after the branch; pick waits until it offers the trip.
        Screens.pick((AutoCompleteTextView) sheet.findViewById(R.id.searchBranch), "North Depot");
        Screens.pick((AutoCompleteTextView) sheet.findViewById(R.id.tripSelect), "Market Run");
        Screens.click(sheet, R.id.save_button);
        assertFalse(sheet.isShowing());
        assertEquals(Arrays.asList("Market Run"), Screens.texts(Screens.list(trips, 1), R.id.route_name));
        // Saving the filter names the picked branch in the action bar subtitle.
        assertEquals("North Depot branch", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void theOnlyBranchOfTheUserIsPickedForHim() {
        // The manager's list starts with one trip, so the wait is for one row rather than three.
        activity = Screens.open(TestBackend.MANAGER, 8);
        trips = (TripsMasterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main1);
        Screens.list(trips, 1);
        Dialog sheet = Screens.menu(activity, R.id.action_filter);
        AutoCompleteTextView tripBox = sheet.findViewById(R.id.tripSelect);
        // The trip box fills asynchronously, so the test waits for its single entry before reading
        // the prefilled branch and that entry.
        TestBackend.waitFor(() -> tripBox.getAdapter() != null && tripBox.getAdapter().getCount() == 1);
        assertEquals("South Depot", ((AutoCompleteTextView) sheet.findViewById(R.id.searchBranch)).getText().toString());
        assertEquals("South Shuttle", tripBox.getAdapter().getItem(0));

        // Saving without picking anything still applies the prefilled branch.
        Screens.click(sheet, R.id.save_button);
        assertEquals(Arrays.asList("South Shuttle"), Screens.texts(Screens.list(trips, 1), R.id.route_name));
        // Waited on because the subtitle can change after the list has already shown its row.
        TestBackend.waitFor(() -> "South Depot branch".equals(activity.getSupportActionBar().getSubtitle()));
    }

    @Test
    public void emptyAnswerClosesTheProgressDialogAndTheRefresh() throws Exception {
        // openOnEmptyAnswer checks the opening toast and the closed progress dialog, then queues a
        // second empty answer for the pull below.
        activity = Screens.openOnEmptyAnswer("getTripMaster.php", 8);
        trips = (TripsMasterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main1);
        Screens.pull(trips); // returns once the spinner stops
    }
}
