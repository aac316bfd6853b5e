package com.dravodor.friendsapp.Fragment;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.TestBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import static org.robolectric.Shadows.shadowOf;

/** Reaches the unscheduled trips as a user does: drawer item 12, the date filter, a row's buttons. */
public final class UnscheduledScreen {

    private UnscheduledScreen() {
    }

    /** The admin signed in, on drawer item 12 with its first load done. */
    public static MainActivity open() {
        TestBackend.login(TestBackend.ADMIN);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.drawer.setSelection(12, true);
        TestBackend.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_main1) instanceof UnScheduledFragment
                && list(main).getAdapter() != null);
        return main;
    }

    /** The filter sheet from the menu: the day picked in the date picker, then Save; waits for the new list. */
    public static void filter(MainActivity main, LocalDate day) {
        final ListAdapter before = list(main).getAdapter();
        shadowOf(main).clickMenuItem(R.id.action_filter);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.start).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet.findViewById(R.id.save_button).performClick();
        TestBackend.waitFor(() -> list(main).getAdapter() != before);
    }

    static UnScheduledFragment top(MainActivity main) {
        return (UnScheduledFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main1);
    }

    static ListView list(MainActivity main) {
        return top(main).getView().findViewById(R.id.listview);
    }

    /** The row whose vehicle line ("name - reg") is given, bound as the list binds it. */
    public static View row(MainActivity main, String vehicleLine) {
        ListView list = list(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (vehicleLine.equals(((TextView) row.findViewById(R.id.vec_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(vehicleLine + " is not listed");
    }

    /** The intent the row's playback button starts. */
    public static Intent playback(MainActivity main, String vehicleLine) {
        row(main, vehicleLine).findViewById(R.id.viewRoute).performClick();
        return shadowOf(main).getNextStartedActivity();
    }
}
