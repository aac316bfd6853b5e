/*
 * Robolectric tests of the app's first screens: the launcher's choice between login and home, OTP
 * sign-in, the drawer built from access flags, the dashboard fed by pushes, its search and
 * clear-a-day, logout, and the offline banner. Tests sign in through TestBackend.login or the
 * login screen, build MainActivity with home(), and read the drawer through the static
 * MainActivity.drawer, which holds the last drawer built. push() hands a message straight to
 * MyFcmListenerService, which stores it and posts a notification. The tests then read preferences
 * and the alert database directly to check the session and the stored alerts.
 */
package com.dravodor.friendsapp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.TestBackend;
import com.dravodor.friendsapp.db.DatabaseHandler;
import com.dravodor.friendsapp.gcm.MyFcmListenerService;
import com.dravodor.friendsapp.utill.PrefManager;
import com.google.firebase.messaging.RemoteMessage;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static {
        // Runs once when the class loads.
        TestBackend.start();
    }

    /**
     * JUnit creates a new instance for each test, so this is the application of the running test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Consumes the next recorded start and returns its class name, or null when nothing was
     * started.
     */
    private static String startedBy(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private MainActivity home() {
        // setup takes the activity through create, start and resume, so its fragments and drawer
        // exist when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Collects the identifiers of primary items only; other kinds of drawer item are skipped.
     */
    private static List<Long> drawerIds() {
        List<Long> ids = new ArrayList<>();
        for (IDrawerItem item : MainActivity.drawer.getDrawerItems())
            if (item instanceof PrimaryDrawerItem) ids.add(item.getIdentifier());
        return ids;
    }

    @Test
    public void launcherSendsASignedOutUserToLoginAndASignedInUserHome() {
        // No one is signed in yet, so the splash goes to login and finishes itself.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), startedBy(splash));
        assertTrue(splash.isFinishing());

        TestBackend.login(TestBackend.ADMIN);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), startedBy(splash));
    }

    @Test
    public void theRightOtpSignsInAndOpensHomeWithTheUsersDrawer() {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final View otpLayout = login.findViewById(R.id.otpLayout);
        TextView mobile = login.findViewById(R.id.mobile_text);
        TextView otp = login.findViewById(R.id.otp_text);

        // A number this short is refused at once with a field error, and the OTP field stays
        // hidden.
        mobile.setText("12345");
        login.findViewById(R.id.send_button).performClick();
        assertNotNull(((TextInputLayout) login.findViewById(R.id.mobileLayout)).getError());
        assertEquals(View.GONE, otpLayout.getVisibility());

        mobile.setText(TestBackend.ADMIN);
        login.findViewById(R.id.send_button).performClick();
        TestBackend.waitFor(() -> otpLayout.getVisibility() == View.VISIBLE);

        // A wrong code leaves the user on the login screen and signed out.
        otp.setText("000000");
        login.findViewById(R.id.verify_button).performClick();
        TestBackend.waitFor(() -> ((TextInputLayout) otpLayout).getError() != null);
        assertFalse(login.isFinishing());
        assertFalse(new PrefManager(app).isLoggedIn());

        // The command's reply ends with the code that was sent; the text after the last space is
        // typed in.
        String sent = TestBackend.command("otp " + TestBackend.ADMIN);
        otp.setText(sent.substring(sent.lastIndexOf(' ') + 1));
        login.findViewById(R.id.verify_button).performClick();
        TestBackend.waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), startedBy(login));
        PrefManager pref = new PrefManager(app);
        assertTrue(pref.isLoggedIn());
        assertEquals(TestBackend.ADMIN, pref.getMobileNumber());

        // Builds home to read the drawer made for the user who just signed in.
        home();
        // every screen the admin's access flags allow, then settings and logout
        assertTrue(drawerIds().containsAll(java.util.Arrays.asList(1L, 4L, 12L, 11L, 9L, 2L, 7L, 8L, 10L, 6L, 100001L)));
        // labels arrive from getMyMenu_traxilla
        TestBackend.waitFor(() -> {
            // Item 7 gets a non-empty name only once the labels have arrived.
            for (IDrawerItem item : MainActivity.drawer.getDrawerItems())
                if (item.getIdentifier() == 7 && !((PrimaryDrawerItem) item).getName().getText().toString().isEmpty())
                    return true;
            return false;
        });
    }

    @Test
    public void aUserWithoutAccessSeesOnlyTheDashboardSettingsAndLogout() {
        TestBackend.login(TestBackend.DRIVER);
        // Every access flag is cleared, so only items 1 and 6 and logout 100001 remain, and the
        // list is compared in order.
        new PrefManager(app).setFunctionalAccess("00000", "00000", "00000", "00000", "00000", "00000", "00000",
                "00000", "00000", "00000", "00000", "00000");
        home();
        assertEquals(java.util.Arrays.asList(1L, 6L, 100001L), drawerIds());
    }

    @Test
    public void aDrawerItemOpensItsScreen() {
        TestBackend.login(TestBackend.ADMIN);
        MainActivity home = home();
        // Passing true fires the click listener, as a tap would.
        MainActivity.drawer.setSelection(6, true);
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // The settings screen shows the user name kept in preferences.
        assertEquals(new PrefManager(app).getUserName(), ((TextView) screen.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void aSpeedAlertPushIsStoredNotifiedAndShownOnTheDashboard() {
        TestBackend.login(TestBackend.ADMIN);
        MainActivity home = home();
        RecyclerView list = home.findViewById(R.id.listview);
        // An empty database gives an empty list.
        assertEquals(0, list.getAdapter().getItemCount());

        push("{\"speed-alert\":[{\"reg_no\":\"KA01AB1234\",\"veh_name\":\"Bus 1\",\"speed\":\"92\",\"alert_date\":\"2026-12-18 09:15:00\",\"alert_loc\":\"MG Road\"}]}");
        // Delivers the push broadcast so the dashboard reloads.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        list = home.findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getItemCount()); // ghost header, header, the alert
        // The first posted notification carries the speed alert title.
        assertEquals("Speed Alerts", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void theDashboardSearchesAlertsAndClearsADay() {
        TestBackend.login(TestBackend.ADMIN);
        // Both alerts are stored before home opens, so the first load already holds them; the 4
        // rows are two header rows and two alerts.
        push("{\"speed-alert\":[{\"reg_no\":\"KA01AB1234\",\"veh_name\":\"Bus 1\",\"speed\":\"92\",\"alert_date\":\"2026-12-18 09:15:00\"}]}");
        push("Bus 2 reached Central School");
        MainActivity home = home();
        RecyclerView list = home.getSupportFragmentManager().findFragmentById(R.id.content_main1).getView().findViewById(R.id.listview);
        assertEquals(4, list.getAdapter().getItemCount());
        MenuItem search = home.toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView query = (SearchView) search.getActionView();
        // Only the second alert matches, which leaves 3 rows.
        query.setQuery("central", false);
        // Filtering runs on a worker thread, so the test polls the count.
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 3);
        // An empty query reloads from the database at once, so no wait is needed.
        query.setQuery("", false);
        assertEquals(4, list.getAdapter().getItemCount()); // every alert again, in its day section
        query.setQuery("central", false);
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 3);

        // Measuring and laying out makes the RecyclerView create its child views; child 1 is the
        // header, which follows the ghost header at 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(1).findViewById(R.id.collapseButton).performClick();
        // Confirms clearing the day.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // The day was cleared while the list was filtered to "central", and one alert stays in the
        // database.
        assertEquals(1, new DatabaseHandler(app).getAllNotifications("").size());
        query.setQuery("2", false); // both alerts hold a 2; the cleared one stays away
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // The speed alert comes back alone: two header rows and one item.
        assertEquals(3, list.getAdapter().getItemCount());
        search.collapseActionView();
        assertEquals(3, list.getAdapter().getItemCount()); // the speed alert left, under its day
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() {
        TestBackend.login(TestBackend.ADMIN);
        push("Bus 2 reached Central School");
        final MainActivity home = home();
        // 100001 is the logout item, which opens a confirmation dialog.
        MainActivity.drawer.setSelection(100001, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.logout_button).performClick();
        TestBackend.waitFor(home::isFinishing);
        assertEquals(LoginActivity.class.getName(), startedBy(home));
        assertFalse(new PrefManager(app).isLoggedIn());
        // Logout removes the stored mobile number and every stored alert.
        assertNull(new PrefManager(app).getMobileNumber());
        assertEquals(0, new DatabaseHandler(app).getAllNotifications("").size());
    }

    @Test
    public void theOfflineBannerShowsWhileThereIsNoNetwork() {
        TestBackend.login(TestBackend.ADMIN);
        MainActivity home = home();
        View banner = home.findViewById(R.id.internetSnack);
        // With no active network and a connectivity broadcast, home must show the banner once the
        // looper runs.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    /**
     * Calls onMessageReceived directly with the text under the "message" data key, without going
     * through Firebase.
     */
    private void push(String message) {
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage("backend", Collections.singletonMap("message", message)));
    }
}
