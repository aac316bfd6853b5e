package com.dravodor.friendsapp.Fragment;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.Adapter.TripsAdapter;
import com.dravodor.friendsapp.DataItem.Trip;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.TestBackend;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Reaches the trip screens the way a user does: drawer item 4, then a row of the trip sheet. */
public final class TripScreens {

    private TripScreens() {
    }

    /** Signs the seed user in, opens MainActivity and the trip sheet of the given day (yyyy-MM-dd). */
    public static MainActivity tripSheet(String mobile, String day) {
        TestBackend.login(mobile);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.dt = day;
        MainActivity.drawer.getOnDrawerItemClickListener().onItemClick(null, 0, new PrimaryDrawerItem().withIdentifier(4));
        TestBackend.waitFor(() -> top(main) instanceof TripSheetFragment && list(main).getAdapter() != null);
        return main;
    }

    public static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main1);
    }

    public static ListView list(MainActivity main) {
        return top(main).getView().findViewById(R.id.listview);
    }

    /** The trip sheet row of the named trip, bound as the list binds it. */
    public static View row(MainActivity main, String tripName) {
        ListView list = list(main);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (tripName.equals(((android.widget.TextView) row.findViewById(R.id.route_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(tripName + " is not on the trip sheet");
    }

    /** The trip sheet entry of the named trip. */
    public static Trip trip(MainActivity main, String tripName) {
        TripsAdapter adapter = (TripsAdapter) list(main).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getTripName().equals(tripName)) {
                return adapter.getItem(i);
            }
        }
        throw new AssertionError(tripName + " is not on the trip sheet");
    }

    /** Opens the trip detail from the row's pickup point button and waits for its points. */
    public static AddPickuppointFragment detail(final MainActivity main, String tripName) {
        row(main, tripName).findViewById(R.id.add_pick_point).performClick();
        TestBackend.waitFor(() -> top(main) instanceof AddPickuppointFragment
                && ((android.widget.ExpandableListView) top(main).getView().findViewById(R.id.listview)).getExpandableListAdapter() != null);
        return (AddPickuppointFragment) top(main);
    }

    /** The GPS device reports a fix 31 s after the last (the app asks for one every 30 s). */
    public static void gpsAt(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle(); // delivered on the main looper
    }
}
