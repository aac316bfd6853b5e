/*
 * Robolectric tests of the route screen opened from a trip sheet row. Each test builds the trip
 * sheet for a date through TripScreens and clicks the route icon. open() then starts RouteActivity
 * from the intent the click recorded and waits for its GoogleMap, whose markers are found by title
 * or by index. The tests cover a running trip with a live vehicle position, the replay of
 * yesterday's completed trip, an empty playback answer, and the vehicle-socket port that a
 * one-digit subscription id leads to. Text commands tell the test backend to send positions or
 * blank answers.
 */
package com.dravodor.friendsapp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dravodor.friendsapp.Fragment.TripScreens;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.TestBackend;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.time.LocalDate;

/** RouteActivity, opened from a trip sheet row, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest {

    static {
        // Runs once when the class loads, before any test needs the backend.
        TestBackend.start();
    }

    private ActivityController<RouteActivity> route;

    @After
    public void closeRoute() {
        // route stays null when a test fails before open, so the check avoids a
        // NullPointerException.
        if (route != null) route.pause().stop().destroy(); // leaves the vehicle socket
    }

    /** Starts RouteActivity with the intent the screen started and returns its map. */
    private GoogleMap open(MainActivity main) {
        // Takes the intent Robolectric recorded for the click; a second call would return the next
        // one or null.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), intent.getComponent().getClassName());
        route = Robolectric.buildActivity(RouteActivity.class, intent).setup();
        // A one-element array lets the callback, which can only capture effectively final locals,
        // hand the map back.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) route.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // getMapAsync answers later, so the test polls for the map instead of reading it at once.
        TestBackend.waitFor(() -> map[0] != null);
        return map[0];
    }

    /**
     * Returns the first marker with that exact title, or null, so callers can poll until a marker
     * appears.
     */
    private static Marker titled(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) return m;
        }
        return null;
    }

    @Test
    public void rowRouteShowsARunningTripWithItsVehicleLive() {
        MainActivity main = TripScreens.tripSheet(TestBackend.ADMIN, LocalDate.now().toString());
        TripScreens.row(main, "Market Run").findViewById(R.id.list_route_view).performClick();
        GoogleMap map = open(main);

        TestBackend.waitFor(() -> titled(map, "Traveller 20") != null); // the vehicle, after the points and track
        assertEquals(new LatLng(12.965, 77.575), titled(map, "Market Yard").getPosition()); // first fixed point
        assertEquals(new LatLng(12.955, 77.595), titled(map, "Bus Terminal").getPosition()); // last fixed point
        assertEquals(1, map.getPolylines().size()); // the actual track
        assertEquals(View.GONE, route.get().findViewById(R.id.play_pause).getVisibility());

        // The marker count before the live fix; the new trail marker is expected at this index,
        // since markers are listed in the order they were added.
        int before = map.getMarkers().size();
        long end = System.currentTimeMillis() + 10000;
        // The position is sent again each round because the vehicle socket may not be connected
        // when the first one goes out. A round idles the main looper 30 times with 10 ms sleeps,
        // about 300 ms, so roughly 33 rounds fit in the 10 s limit.
        while (map.getMarkers().size() == before && System.currentTimeMillis() < end) { // until the socket is up
            TestBackend.command("pos 356938035643810 12.9575 77.591 32");
            for (int i = 0; i < 30; i++) {
                // Runs the UI work that the socket thread posted.
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        assertEquals(new LatLng(12.9575, 77.591), map.getMarkers().get(before).getPosition()); // trail marker
    }

    @Test
    public void rowRouteReplaysACompletedTrip() {
        // Uses yesterday's sheet, so the trip is completed and the play button is offered.
        MainActivity main = TripScreens.tripSheet(TestBackend.ADMIN, LocalDate.now().minusDays(1).toString());
        TripScreens.row(main, "Morning North Loop").findViewById(R.id.list_route_view).performClick();
        GoogleMap map = open(main);
        View play = route.get().findViewById(R.id.play_pause);
        TestBackend.waitFor(() -> play.getVisibility() == View.VISIBLE);
        int shown = map.getMarkers().size(); // 3 fixed points and 5 track points

        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the button's hide animation
        assertEquals(View.GONE, play.getVisibility());
        TestBackend.waitFor(() -> map.getMarkers().size() == shown + 1); // the replay marker
        try {
            // Waits in real time for the replay steps: 5 steps × 400 ms plus 200 ms of margin is
            // 2200 ms.
            Thread.sleep(5 * 400 + 200); // the replay steps every 400 ms
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Runs the marker moves posted in the meantime, advancing the looper clock by 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LatLng end = map.getMarkers().get(shown).getPosition(); // the last track point
        // Both coordinates are compared within 0.001 degrees.
        assertEquals(13.01, end.latitude, 0.001);
        assertEquals(77.58, end.longitude, 0.001);
    }

    @Test
    public void anEmptyAnswerStillClosesTheLoadingDialog() {
        MainActivity main = TripScreens.tripSheet(TestBackend.ADMIN, LocalDate.now().minusDays(1).toString());
        // Must be sent before the click so that the playback request gets the empty reply.
        TestBackend.command("blank getPlayBack.php");
        TripScreens.row(main, "Morning North Loop").findViewById(R.id.list_route_view).performClick();
        open(main);
        TestBackend.waitFor(() -> "No data found from web!!!".equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog must be dismissed even though the answer held nothing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A single-digit subscription id is padded to three digits: subscriber 7 listens on port 11007. */
    @Test
    public void aSingleDigitSubscribersVehicleSocketIsReached() throws Exception {
        MainActivity main = TripScreens.tripSheet(TestBackend.ADMIN, LocalDate.now().toString());
        ServerSocket vehicles = null;
        // Tries ports 11001 to 11009 on loopback and keeps the first that binds; a port already in
        // use throws, and the loop tries the next id.
        for (int id = 1; vehicles == null && id <= 9; id++) {
            try {
                vehicles = new ServerSocket(11000 + id, 1, InetAddress.getLoopbackAddress());
            } catch (IOException busy) {
                // taken: try the next id
            }
        }
        try (ServerSocket port = vehicles) {
            // The subscription id is the port minus 11000, so 11004 gives "4"; commit writes it
            // synchronously, before the click reads it.
            RuntimeEnvironment.getApplication().getSharedPreferences("AndroidHive", Context.MODE_PRIVATE).edit()
                    .putString("subs_id", String.valueOf(port.getLocalPort() - 11000)).commit();
            // accept gives up after 10 s with SocketTimeoutException, which fails the test.
            port.setSoTimeout(10000);
            TripScreens.row(main, "Market Run").findViewById(R.id.list_route_view).performClick();
            open(main);
            try (Socket client = port.accept()) {
                // Only the first line is read: a socket.io client opens with an HTTP GET on
                // /socket.io/, which shows the connection came from it.
                String request = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                assertTrue(request, request.startsWith("GET /socket.io/"));
            }
        }
    }
}
