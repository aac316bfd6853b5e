/*
 * Drives the staff screen, reached as drawer item 9, through Robolectric against the TestBackend:
 * listing, pull-to-refresh, name search, the branch-then-staff filter sheet, the add-staff form's
 * checks and the empty-answer path. Most tests call open(), which signs the admin in through
 * Screens and keeps the activity and the fragment in content_main1 in fields for later steps. The
 * badge test builds the activity itself so it can hold back the request queue until the list's
 * adapter exists. Screens helpers wait on the backend's answers rather than sleeping, so a row
 * count passed to Screens.list is both the wait condition and the check.
 */
package com.dravodor.friendsapp.Fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TextInputLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.android.volley.RequestQueue;
import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Staff (drawer item 9): list, refresh, search, branch/staff filter and the add-staff form. */
@RunWith(RobolectricTestRunner.class)
public class StaffScreenTest {

    static {
        // A static initializer runs once when the class loads, so the backend is up before the
        // first test signs in or sends a request.
        TestBackend.start();
    }

    /**
     * Set by open() or by a test itself; JUnit builds a new instance for each test, so neither
     * field carries over between tests.
     */
    private MainActivity activity;
    private FragmentStaffs staff;

    /**
     * Screens.open signs the admin in, selects drawer item 9 and idles the looper; the cast then
     * throws if content_main1 does not hold a FragmentStaffs.
     */
    private void open() {
        activity = Screens.open(9);
        staff = (FragmentStaffs) activity.getSupportFragmentManager().findFragmentById(R.id.content_main1);
    }

    @Test
    public void listsRefreshesAndSearchesByName() throws Exception {
        open();
        // Waits for the three seed rows, then reads both the name and the role column from views
        // the adapter binds fresh, in the backend's order.
        ListView list = Screens.list(staff, 3);
        assertEquals(Arrays.asList("Priya Nair", "Arjun Das", "Leela Menon"), Screens.texts(list, R.id.staff_name));
        assertEquals(Arrays.asList("Supervisor", "Attendant", "Supervisor"), Screens.texts(list, R.id.staff_role));

        // Screens.pull returns only after the spinner stops, so the toast read next belongs to
        // this refresh; the following list call waits for the reloaded three rows.
        Screens.pull(staff);
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());
        list = Screens.list(staff, 3);

        // The query is lowercase while the seed surname is capitalised, so the assertion below
        // needs the search to ignore case; passing false only sets the text without submitting it.
        Screens.search(activity).setQuery("menon", false);
        Screens.list(staff, 1);
        assertEquals(Arrays.asList("Leela Menon"), Screens.texts(list, R.id.staff_name));
    }

    /** Each row's round badge shows on its colour in the picture of the list (saved as target/staff-list.png). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowBadgesDrawOnTheirColour() throws Exception {
        // Signs in directly instead of using Screens.open, because that helper would start the
        // list request before the queue could be stopped.
        TestBackend.login(TestBackend.ADMIN);
        RequestQueue queue = MyApplication.getInstance().getRequestQueue();
        queue.stop(); // in this fresh sandbox the list's answer could come before the screen's adapter
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.drawer.setSelection(9, true);
        Screens.idle();
        staff = (FragmentStaffs) activity.getSupportFragmentManager().findFragmentById(R.id.content_main1);
        // The queue restarts only once the ListView has an adapter, so the held list answer lands
        // on it.
        TestBackend.waitFor(() -> ((ListView) staff.getView().findViewById(R.id.listview)).getAdapter() != null);
        queue.start();
        ListView list = Screens.list(staff, 3);
        // Closing the drawer without animation keeps it from covering the rows in the picture.
        MainActivity.drawer.getDrawerLayout().closeDrawer(Gravity.START, false);
        Screens.idle();
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's full size; NATIVE graphics mode on the method is what
        // makes drawing into it produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/staff-list.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Row i is expected in the MATERIAL colour for the 1-based key, so row 0 uses "1", row 1
        // uses "2" and row 2 uses "3".
        for (int i = 0; i < 3; i++) {
            View badge = list.getChildAt(i).findViewById(R.id.thumbnail);
            int[] at = new int[2];
            badge.getLocationInWindow(at);
            // Window coordinates match the picture's, because the picture is of the whole decor
            // view; a 40×40 badge at (16, 200) is sampled at (36, 208), its horizontal centre a
            // fifth of the way down.
            assertEquals(ColorGenerator.MATERIAL.getColor("" + (i + 1)), picture.getPixel(at[0] + badge.getWidth() / 2, at[1] + badge.getHeight() / 5));
        }
    }

    /** Picks the branch and then the staff member in the filter sheet; clear empties the staff box afterwards. */
    private void filter(String branch, String member, boolean clear) {
        // Waits for the full list first, so the sheet opens on a loaded screen.
        Screens.list(staff, 3);
        Dialog sheet = Screens.menu(activity, R.id.action_filter);
        // The branch is picked before the staff box is touched, and pick waits until the staff
        // box's drop-down offers the member.
        Screens.pick((AutoCompleteTextView) sheet.findViewById(R.id.searchBranch), branch);
        AutoCompleteTextView staffBox = sheet.findViewById(R.id.staffSelect);
        Screens.pick(staffBox, member);
        // Emptying the box after a pick leaves a pick made but no staff text; the test below
        // expects only the branch filter to remain.
        if (clear) {
            staffBox.setText("");
        }
        Screens.click(sheet, R.id.save_button);
        // Save must close the sheet once both picks are made.
        assertFalse(sheet.isShowing());
    }

    @Test
    public void filtersByBranchThenStaff() {
        open();
        filter("North Depot", "Arjun Das", false);
        // Branch and member together narrow the list to the single picked member.
        assertEquals(Arrays.asList("Arjun Das"), Screens.texts(Screens.list(staff, 1), R.id.staff_name));
    }

    @Test
    public void aStaffBoxEmptiedAfterItsPickKeepsOnlyTheBranchFilter() {
        open();
        filter("North Depot", "Priya Nair", true);
        // With the staff box emptied, both rows of the branch come back, the picked member among
        // them.
        assertEquals(Arrays.asList("Priya Nair", "Arjun Das"), Screens.texts(Screens.list(staff, 2), R.id.staff_name));
    }

    @Test
    public void addStaffFormClosesOnlyWhenEveryFieldIsValid() {
        open();
        // Five fields hold acceptable values and only the email is incomplete, so the first save
        // can fail on the email alone.
        Dialog sheet = Screens.menu(activity, R.id.action_add_staff);
        ((EditText) sheet.findViewById(R.id.uNameEditText)).setText("ravi.k");
        ((EditText) sheet.findViewById(R.id.uPassEditText)).setText("secret1");
        ((EditText) sheet.findViewById(R.id.uFEditText)).setText("Ravi");
        ((EditText) sheet.findViewById(R.id.uLNameEditText)).setText("Kumar");
        ((EditText) sheet.findViewById(R.id.uEmailEditText)).setText("ravi@");
        ((EditText) sheet.findViewById(R.id.uPhEditText)).setText("9000000009");

        Screens.click(sheet, R.id.add_button);
        // The sheet stays open and the error sits on the email's layout.
        assertTrue(sheet.isShowing());
        assertEquals("Enter valid email", ((TextInputLayout) sheet.findViewById(R.id.uEmaiLayout)).getError());

        ((EditText) sheet.findViewById(R.id.uEmailEditText)).setText("ravi@example.com");
        // Correcting only the email lets the same save close the sheet, which shows the other five
        // values passed.
        Screens.click(sheet, R.id.add_button);
        assertFalse(sheet.isShowing());
    }

    /** An empty answer of the list, at opening and at a pull, ends the progress dialog and the spinner. */
    @Test
    public void anEmptyListAnswerEndsTheProgress() throws Exception {
        // openOnEmptyAnswer has already checked the opening toast and the closed progress dialog,
        // then reset the toasts and queued a second empty answer for the pull below.
        activity = Screens.openOnEmptyAnswer("getStaff.php", 9);
        staff = (FragmentStaffs) activity.getSupportFragmentManager().findFragmentById(R.id.content_main1);
        Screens.pull(staff);
        // Because the toasts were reset, this toast can only come from the pull's empty answer.
        assertEquals("No data found from web!!!", ShadowToast.getTextOfLatestToast());
    }
}
