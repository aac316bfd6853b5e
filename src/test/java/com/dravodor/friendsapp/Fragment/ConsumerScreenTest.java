/*
 * Opens the consumers screen from drawer item 7 and checks its list, pull refresh, search, filter
 * sheet and assign sheet through the shared Screens helpers. Each test calls open(), which stores
 * the activity and fragment in fields that the helpers and later assertions use. The backend's
 * data can differ from one test to the next, so rows are looked up by their shown name rather than
 * by a fixed position.
 */
package com.dravodor.friendsapp.Fragment;

import android.app.Dialog;
import android.view.View;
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
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Consumers (drawer item 7): list, refresh, search, trip/consumer filter, assigning a trip and pickup point. */
@RunWith(RobolectricTestRunner.class)
public class ConsumerScreenTest {

    static {
        // The static block starts the backend once, when the class loads, before any screen is
        // opened.
        TestBackend.start();
    }

    private MainActivity activity;
    private ConsumerFragment consumers;

    /** The list once loaded (other tests may add consumers, so at least the five of the seed). */
    private ListView open() {
        activity = Screens.open(7);
        // The fragment is looked up by the container id it was placed in.
        consumers = (ConsumerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main1);
        final ListView list = consumers.getView().findViewById(R.id.listview);
        // The adapter is set and filled asynchronously, and five rows is the seed's size, so the
        // wait ends once the first load is in.
        TestBackend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 5);
        return list;
    }

    @Test
    public void listsRefreshesAndSearches() throws Exception {
        ListView list = open();
        // Names carry the mobile number in brackets only for some rows, so the expected strings
        // differ in form.
        List<String> names = Screens.texts(list, R.id.consumer_name);
        assertTrue(names.containsAll(Arrays.asList("Kavya S (9200000001)", "Meera P", "Nisha R (9200000005)")));
        // The route column is matched to the name column by index, so both lists must be read from
        // the same rows.
        assertEquals("Morning North Loop", Screens.texts(list, R.id.consumer_route).get(names.indexOf("Kavya S (9200000001)")));

        Screens.pull(consumers);
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());

        // Setting the query without submitting it filters the list, which is then read from the
        // fragment's filtered list view.
        Screens.search(activity).setQuery("meera", false);
        assertEquals(Arrays.asList("Meera P"), Screens.texts(Screens.list(consumers, 1), R.id.consumer_name));
    }

    @Test
    public void filtersByTripThenConsumer() {
        open();
        // The trip is picked before the consumer, and saving the filter leaves the single matching
        // row.
        Dialog sheet = Screens.menu(activity, R.id.action_filter);
        Screens.pick((AutoCompleteTextView) sheet.findViewById(R.id.searchRoute), "Morning North Loop");
        Screens.pick((AutoCompleteTextView) sheet.findViewById(R.id.consumerSelect), "Rahul M");
        Screens.click(sheet, R.id.save_button);
        assertEquals(Arrays.asList("Rahul M (9200000002)"), Screens.texts(Screens.list(consumers, 1), R.id.consumer_name));
    }

    /** Taps the row's assign button and picks branch and trip in the sheet that opens. */
    private Dialog assignSheet(ListView list, String consumer, String branch, String trip) {
        int row = Screens.texts(list, R.id.consumer_name).indexOf(consumer);
        // The row is built fresh from the adapter so its assign button carries the row's click
        // listener; the button must be visible before it is tapped.
        View button = list.getAdapter().getView(row, null, list).findViewById(R.id.add_route);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Dialog sheet = Screens.sheet();
        // The branch is picked before the trip because picking a branch is what fetches that
        // branch's trips.
        Screens.pick((AutoCompleteTextView) sheet.findViewById(R.id.select_branch), branch);
        Screens.pick((AutoCompleteTextView) sheet.findViewById(R.id.select_route), trip);
        return sheet;
    }

    @Test
    public void assignsATripAndPickupPointAndReloads() {
        ListView list = open();
        Dialog sheet = assignSheet(list, "Tom Joseph (9200000004)", "South Depot", "South Shuttle");
        // The pickup point is picked last; saving is refused without it.
        Screens.pick((AutoCompleteTextView) sheet.findViewById(R.id.select_pickup), "South Depot");
        Screens.click(sheet, R.id.save_button);
        // The sheet closes on save at once, before the answer's toast arrives.
        assertFalse(sheet.isShowing());

        TestBackend.waitFor(() -> "Route assigned successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // The consumer is looked up again on each poll, since its row index can change after the
        // reload.
        TestBackend.waitFor(() -> {
            List<String> names = Screens.texts(list, R.id.consumer_name);
            int row = names.indexOf("Tom Joseph (9200000004)");
            return row >= 0 && Screens.texts(list, R.id.consumer_route).get(row).equals("South Shuttle");
        });
    }

    @Test
    public void savingWithoutAPickupPointAssignsNothing() throws Exception {
        ListView list = open();
        Dialog sheet = assignSheet(list, "Meera P", "North Depot", "Morning North Loop");
        // Without a pickup point, the save is refused with a toast and the sheet stays open.
        Screens.click(sheet, R.id.save_button);
        assertTrue(sheet.isShowing());
        assertEquals("Please select pickup point", ShadowToast.getTextOfLatestToast());
        // Toasts are cleared so the pull below starts from an empty toast record.
        ShadowToast.reset();
        Screens.pull(consumers);
        List<String> names = Screens.texts(list, R.id.consumer_name);
        // After a reload, the consumer still has its earlier route, showing that the refused save
        // assigned nothing.
        assertEquals("Market Run", Screens.texts(list, R.id.consumer_route).get(names.indexOf("Meera P")));
    }

    /** An empty answer of the list (opening, pull) or of a branch's trips ends the progress. */
    @Test
    public void anEmptyAnswerEndsTheProgress() throws Exception {
        // The screen opens on an empty list answer; after the pull, the empty-data toast must be
        // showing.
        activity = Screens.openOnEmptyAnswer("getMyConsumer.php", 7);
        consumers = (ConsumerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main1);
        Screens.pull(consumers);
        assertEquals("No data found from web!!!", ShadowToast.getTextOfLatestToast());

        ListView list = open();
        ShadowToast.reset();
        // The next trip fetch is scripted empty before the branch is picked, since that pick is
        // what sends the request.
        TestBackend.command("blank getTripDetails.php");
        int row = Screens.texts(list, R.id.consumer_name).indexOf("Meera P");
        list.getAdapter().getView(row, null, list).findViewById(R.id.add_route).performClick();
        Screens.pick((AutoCompleteTextView) Screens.sheet().findViewById(R.id.select_branch), "South Depot");
        TestBackend.waitFor(() -> "No data found from web!!!".equals(ShadowToast.getTextOfLatestToast()));
        // Once the empty answer has been handled, no progress dialog is left showing.
        assertFalse(Screens.progressShown());
    }
}
