/*
 * Drives the launch and sign-in flow screen by screen under Robolectric. start follows each Intent
 * that an activity fires. show builds the activity for that Intent, gives background work a
 * second, lays the window out at 480 by 800, draws it to a numbered PNG and prints the visible
 * text that collect gathers. The shot counter is the only state shared between calls, so file
 * numbers follow the order in which screens are shown.
 */
package com.dravodor.friendsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravodor.friendsapp.Activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start as a person sees it, with Robolectric as its host: the stand-in backend starts,
 * the launcher runs, and each screen it reaches is printed and saved as target/start-N.png; then
 * the seed admin signs in with the OTP the backend prints and the home screen is shown the same way.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    static {
        // Runs when the class loads, before any app class reads Config, so the app already sees
        // the backend's addresses.
        TestBackend.start();
    }

    /**
     * Counts shown screens; it is pre-incremented, so the first screen is written as start-1.png.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash is not drawn; the screen shown is the one it launched, rebuilt from its
        // Intent by show.
        Activity login = show(shadowOf(splash).getNextStartedActivity());

        ((TextView) login.findViewById(R.id.mobile_text)).setText(TestBackend.ADMIN);
        login.findViewById(R.id.send_button).performClick();
        final View otp = login.findViewById(R.id.otpLayout);
        // The reply to send arrives on the main looper, so waitFor idles it until the OTP field
        // becomes visible; only then is the code asked for.
        TestBackend.waitFor(() -> otp.getVisibility() == View.VISIBLE);
        String sent = TestBackend.command("otp " + TestBackend.ADMIN);
        System.out.println(sent);
        ((TextView) login.findViewById(R.id.otp_text)).setText(sent.substring(sent.lastIndexOf(' ') + 1));
        login.findViewById(R.id.verify_button).performClick();
        // Login finishing is the sign that verification succeeded and the next screen's Intent was
        // fired.
        TestBackend.waitFor(login::isFinishing);
        show(shadowOf(login).getNextStartedActivity());
    }

    private Activity show(Intent intent) throws Exception {
        // Loads the class named by the Intent through the test's own loader and passes the Intent
        // on, so the activity receives its extras.
        Activity activity = Robolectric.buildActivity(Robolectric.class.getClassLoader()
                .loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        TestBackend.waitFor(() -> true);
        Thread.sleep(1000);
        TestBackend.waitFor(() -> true);
        View root = activity.getWindow().getDecorView();
        // Exact specs fix the window at 480 by 800, the same size as the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        StringBuilder text = new StringBuilder();
        collect(root, text);
        File png = new File("target/start-" + (++shot) + ".png");
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png.getPath() + ")\n" + text);
        return activity;
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text wins over hint; an empty field with a hint is printed as the hint in brackets.
            if (t.length() > 0) text.append(t).append('\n');
            else if (hint != null) text.append('[').append(hint).append("]\n");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
    }
}
