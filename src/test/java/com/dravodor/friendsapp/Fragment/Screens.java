package com.dravodor.friendsapp.Fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.TestBackend;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Opens the list screens from MainActivity's drawer and works their lists, menus and sheets. */
final class Screens {

    private Screens() {
    }

    /** The admin signed in, on the drawer item's screen. */
    static MainActivity open(long drawerItem) {
        return open(TestBackend.ADMIN, drawerItem);
    }

    /** The seed user signed in, on the drawer item's screen. */
    static MainActivity open(String mobile, long drawerItem) {
        TestBackend.login(mobile);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.drawer.setSelection(drawerItem, true);
        idle();
        return activity;
    }

    /**
     * The admin on the drawer item's screen while the endpoint's answer is empty: the screen says so
     * and its progress dialog is gone. The endpoint's next answer is empty too.
     */
    static MainActivity openOnEmptyAnswer(String endpoint, long drawerItem) {
        TestBackend.command("blank " + endpoint);
        MainActivity activity = open(drawerItem);
        TestBackend.waitFor(() -> "No data found from web!!!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progressShown());
        ShadowToast.reset();
        TestBackend.command("blank " + endpoint);
        return activity;
    }

    static boolean progressShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Waits until the fragment's list shows the given number of rows. */
    static ListView list(Fragment fragment, int rows) {
        final ListView list = fragment.getView().findViewById(R.id.listview);
        TestBackend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** The text of the view textId in each row, as the adapter binds it. */
    static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Taps the action bar's menu item; returns the sheet it opens (before a progress dialog can follow). */
    static Dialog menu(MainActivity activity, int itemId) {
        idle();
        activity.toolbar.getMenu().performIdentifierAction(itemId, 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        idle();
        return sheet;
    }

    static SearchView search(MainActivity activity) {
        idle();
        return (SearchView) activity.toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    static Dialog sheet() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the picker to offer the text, then picks it as a tap in its drop-down does. */
    static void pick(final AutoCompleteTextView picker, final String text) {
        TestBackend.waitFor(() -> position(picker, text) >= 0);
        int position = position(picker, text);
        ListView dropDown = new ListView(picker.getContext());
        dropDown.setAdapter(picker.getAdapter());
        picker.setText(text, false);
        picker.getOnItemClickListener().onItemClick(dropDown, null, position, position);
        idle();
    }

    private static int position(AutoCompleteTextView picker, String text) {
        ListAdapter adapter = picker.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (text.equals(adapter.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    static void click(Dialog sheet, int buttonId) {
        sheet.findViewById(buttonId).performClick();
        idle();
    }

    /** A pull on the list: the layout shows its spinner and tells its listener, as a swipe does. */
    static void pull(Fragment fragment) throws Exception {
        SwipeRefreshLayout layout = fragment.getView().findViewById(R.id.refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        TestBackend.waitFor(() -> !layout.isRefreshing());
    }
}
