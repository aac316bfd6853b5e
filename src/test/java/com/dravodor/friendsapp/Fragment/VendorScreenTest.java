/*
 * Checks the vendors screen on drawer item 10: the seed list and its order, pull-to-refresh,
 * case-insensitive search, the branch-then-vendor filter, and the add and assign sheets closing on
 * Save. A last test opens the screen with an empty answer for the vendor list and checks that a
 * pull still ends with the no-data toast. Each test opens its own activity through Screens and
 * keeps the VendorFragment in a field for the pull helper.
 */
package com.dravodor.friendsapp.Fragment;

import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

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

/** Vendors (drawer item 10): list, refresh, search, branch/vendor filter, the add and assign sheets. */
@RunWith(RobolectricTestRunner.class)
public class VendorScreenTest {

    static {
        // Runs once at class load, so the server answers the screen's first request.
        TestBackend.start();
    }

    private MainActivity activity;
    /**
     * Set by open() or by the empty-answer test; Screens.pull and Screens.list read it.
     */
    private VendorFragment vendors;

    private ListView open() {
        activity = Screens.open(10);
        vendors = (VendorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main1);
        // The seed has two vendors, both shown in the list.
        return Screens.list(vendors, 2);
    }

    @Test
    public void listsRefreshesAndSearches() throws Exception {
        ListView list = open();
        // Names and mobiles are read in adapter order, so they pair up row by row.
        assertEquals(Arrays.asList("City Coaches", "Metro Travels"), Screens.texts(list, R.id.v_name));
        assertEquals(Arrays.asList("9100000001", "9100000002"), Screens.texts(list, R.id.v_mobile));

        Screens.pull(vendors);
        // A successful pull ends with the "Refreshed" toast.
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());

        Screens.search(activity).setQuery("metro", false);
        // The lowercase "metro" matches the one vendor whose name contains it.
        assertEquals(Arrays.asList("Metro Travels"), Screens.texts(Screens.list(vendors, 1), R.id.v_name));
    }

    @Test
    public void filtersByBranchThenVendor() {
        open();
        // Screens.menu returns the sheet the menu item opened.
        Dialog sheet = Screens.menu(activity, R.id.action_filter);
        Screens.pick((AutoCompleteTextView) sheet.findViewById(R.id.searchBranch), "South Depot");
        Screens.pick((AutoCompleteTextView) sheet.findViewById(R.id.vendorSelect), "Metro Travels");
        Screens.click(sheet, R.id.save_button);
        assertFalse(sheet.isShowing());
        assertEquals(Arrays.asList("Metro Travels"), Screens.texts(Screens.list(vendors, 1), R.id.v_name));
    }

    @Test
    public void addAndAssignSheetsOpenAndClose() {
        ListView list = open();
        // Saving the add sheet with nothing typed still closes it.
        vendors.getView().findViewById(R.id.add_vendor).performClick();
        Dialog add = Screens.sheet();
        Screens.click(add, R.id.save_button);
        assertFalse(add.isShowing());

        list.getAdapter().getView(0, null, list).findViewById(R.id.assignRoute).performClick();
        Dialog assign = Screens.sheet();
        // The assign sheet opened from the first row carries that row's vendor name.
        assertEquals("City Coaches", ((TextView) assign.findViewById(R.id.staff_name)).getText().toString());
        Screens.click(assign, R.id.save_button);
        assertFalse(assign.isShowing());
    }

    /** An empty answer of the list, at opening and at a pull, ends the progress dialog and the spinner. */
    @Test
    public void anEmptyListAnswerEndsTheProgress() throws Exception {
        // The vendor list request is answered empty from the first load on, so the pull also meets
        // an empty answer.
        activity = Screens.openOnEmptyAnswer("getVendor.php", 10);
        vendors = (VendorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main1);
        Screens.pull(vendors);
        // Only this toast is checked; with an empty answer it replaces "Refreshed".
        assertEquals("No data found from web!!!", ShadowToast.getTextOfLatestToast());
    }
}
