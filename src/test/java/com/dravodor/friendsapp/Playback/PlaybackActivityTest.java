/*
 * Tests the trip playback screen that a row's button on the unscheduled list opens, using run 901
 * on yesterday's list. drawn() holds the request queue while the activity is built, then waits for
 * the map to carry its two polylines. The tests check the intent's times, the markers, the track
 * and the camera fit. They also check play, marker taps, the zoom buttons and an empty period.
 * play() advances the main looper in small steps alongside real time, so the playback thread's
 * posts and the animations can both run.
 */
package com.dravodor.friendsapp.Playback;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.Fragment.UnscheduledScreen;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.TestBackend;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playback of an unscheduled trip, opened from its row's button, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {

    static {
        // Starts the server once, before any test opens the unscheduled list.
        TestBackend.start();
    }

    /**
     * Computed once at class load and shared by every test here.
     */
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    // seed run 901 (yesterday 14:00-14:30): its first and last GPS fixes
    private static final LatLng START = new LatLng(12.9650, 77.5750);
    /**
     * Last fix of run 901: the bus marker ends here after play, and the camera is centred between
     * it and START.
     */
    private static final LatLng END = new LatLng(12.9780, 77.5920);

    /** The intent of run 901's playback button on yesterday's unscheduled list. */
    private static Intent rowIntent() {
        MainActivity main = UnscheduledScreen.open();
        UnscheduledScreen.filter(main, YESTERDAY);
        // Goes through the whole path a user takes: sign in, drawer item 12, filter to yesterday,
        // then the row's playback button.
        return UnscheduledScreen.playback(main, "Traveller 20 - KA01CD5678");
    }

    private static GoogleMap map(PlaybackActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        TestBackend.waitFor(() -> map[0] != null);
        return map[0];
    }

    /** The activity with the track drawn; the answer comes after the first layout, as over a real network. */
    private static PlaybackActivity drawn(Intent intent) {
        RequestQueue queue = MyApplication.getInstance().getRequestQueue();
        // With the queue stopped, the track request cannot be answered while setup() builds the
        // activity. Restarting the queue releases the request after the first layout.
        queue.stop();
        PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        queue.start();
        final GoogleMap map = map(activity);
        // Two polylines, the track and the stop-to-stop line, show that the answer has been drawn.
        TestBackend.waitFor(() -> map.getPolylines().size() == 2);
        return activity;
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** Lets time pass on the main looper (animations, posts from the play thread) until the condition holds. */
    private static void play(Callable<Boolean> until) throws Exception {
        // A ten-second real-time limit. Each round advances the looper by 20 ms and sleeps 10 ms,
        // so the playback thread gets real time to post.
        long end = System.currentTimeMillis() + 10000;
        while (!until.call()) {
            assertTrue("playback did not get there", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    @Test
    public void rowButtonOpensTheTrackDrawnAndFitted() {
        Intent intent = rowIntent();
        // The intent carries the run's bounds as ISO local date-times built from yesterday's date.
        assertEquals(YESTERDAY + "T14:00:00", intent.getStringExtra("stime"));
        assertEquals(YESTERDAY + "T14:30:00", intent.getStringExtra("etime"));
        PlaybackActivity activity = drawn(intent);
        GoogleMap map = map(activity);

        assertEquals("Traveller 20", activity.getTitle().toString());
        // first and last stop (green, red), then the bus start and stop of the track
        assertEquals(Arrays.asList("Market Yard", "Service Centre", "02:00 PM", "02:30 PM"), titles(map));
        // The track line holds all four GPS fixes of run 901.
        assertEquals(4, map.getPolylines().get(0).getPoints().size()); // the track
        assertEquals(Arrays.asList(START, END), map.getPolylines().get(1).getPoints()); // the stops
        CameraPosition camera = map.getCameraPosition();
        // The camera centres between START and END: (12.9650 + 12.9780) / 2 = 12.9715 and (77.5750
        // + 77.5920) / 2 = 77.5835.
        assertEquals((START.latitude + END.latitude) / 2, camera.target.latitude, 0.001);
        assertEquals((START.longitude + END.longitude) / 2, camera.target.longitude, 0.001);
        // The camera is zoomed past 12 to fit the short track.
        assertTrue(camera.zoom > 12);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_bar).getVisibility());
    }

    /** Today's run 902 (seed times relative to the server's start): every fix, and its stops titled. */
    @Test
    public void todaysRunShowsEveryFixAndTitledStops() {
        MainActivity main = UnscheduledScreen.open();
        LocalDate day = LocalDateTime.now().minusMinutes(180).toLocalDate(); // it started 180 minutes before the server
        // Filters only when run 902 began the day before; otherwise the first load already lists
        // it.
        if (!day.equals(LocalDate.now())) UnscheduledScreen.filter(main, day);
        GoogleMap map = map(drawn(UnscheduledScreen.playback(main, "Winger 12 - KA05EF9012")));
        // Only the first two titles, the stops, are fixed; the time titles move with the server's
        // start.
        assertEquals(Arrays.asList("South Depot", "Fuel Station"), titles(map).subList(0, 2));
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void playMovesTheBusMarkerToTheEndOfTheTrack() throws Exception {
        PlaybackActivity activity = drawn(rowIntent());
        final GoogleMap map = map(activity);
        activity.findViewById(R.id.play_pause).performClick();
        // A fifth marker, the moving bus, appears during play; the loop ends when it sits on the
        // last fix.
        play(() -> map.getMarkers().size() == 5 && map.getMarkers().get(4).getPosition().equals(END));
        assertEquals(END, map.getCameraPosition().target);
        assertEquals(18, map.getCameraPosition().zoom, 0);
        // After reaching the end, the camera follows the bus at zoom 18 and the play button is
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.play_pause).getVisibility());
    }

    @Test
    public void markerTapShowsTheFooterAndZoomAndBackWork() {
        PlaybackActivity activity = drawn(rowIntent());
        GoogleMap map = map(activity);
        View footer = activity.findViewById(R.id.footer_layout);

        // Markers.get(1) is the last-stop marker, so the footer shows its place.
        map.clickMarker(map.getMarkers().get(1));
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("Service Centre", ((TextView) activity.findViewById(R.id.tv)).getText().toString());
        activity.findViewById(R.id.button).performClick();
        assertEquals(View.GONE, footer.getVisibility());

        float zoom = map.getCameraPosition().zoom;
        // The views tagged "1" and "2" zoom in and out by one step; they undo each other.
        activity.getWindow().getDecorView().findViewWithTag("1").performClick();
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.001);
        activity.getWindow().getDecorView().findViewWithTag("2").performClick();
        assertEquals(zoom, map.getCameraPosition().zoom, 0.001);

        // The toolbar's home item finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyTrackShowsTheServersMessageAndNoPlayButton() {
        // The run's times are replaced with 03:00-03:30, a window in which the test expects the
        // server to find no fixes.
        Intent intent = rowIntent().putExtra("stime", YESTERDAY + "T03:00:00").putExtra("etime", YESTERDAY + "T03:30:00");
        // Built without holding the queue, since there is no track to wait for.
        PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        TestBackend.waitFor(() -> "No track for this period.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.play_pause).getVisibility());
        // With no track, no markers are added.
        assertTrue(map(activity).getMarkers().isEmpty());
    }
}
