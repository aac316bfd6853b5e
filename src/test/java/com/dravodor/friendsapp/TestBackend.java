package com.dravodor.friendsapp;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.dravodor.friendsapp.Activity.LoginActivity;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.utill.MCrypt;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in backend (stubs/server) for tests. A test class calls {@link #start()} before any
 * app class reads Config, e.g. in a static initializer: {@code static { TestBackend.start(); }}.
 * The server runs once per JVM, outside Robolectric's sandbox, on free ports; the seed's
 * subscription id is replaced by a random free one so that parallel runs do not clash.
 */
public final class TestBackend {

    /** Seed users (stubs/server/data.json) by mobile number. */
    public static final String ADMIN = "9000000001";
    public static final String MANAGER = "9000000002";
    public static final String DRIVER = "9000000003";

    private TestBackend() {
    }

    /** Starts the server (once) and sets friendsapp.base_url, .tracker_socket and .vehicle_socket. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, String> start() {
        try {
            return (Map<String, String>) backend().getMethod("startForTests").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in backend did not start", e);
        }
    }

    /**
     * A console command on the server, e.g. {@code "pos <imei> <lat> <lng> <speed>"} (a GPS unit's
     * report, sent to the vehicle sockets) or {@code "otp <mobile>"}; returns its output.
     */
    public static String command(String line) {
        try {
            return (String) backend().getMethod("testCommand", String.class).invoke(null, line);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs the seed user in through the login screen, with the OTP the backend sends. */
    public static void login(String mobile) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.mobile_text)).setText(mobile);
        login.findViewById(R.id.send_button).performClick();
        final View otp = login.findViewById(R.id.otpLayout);
        waitFor(() -> otp.getVisibility() == View.VISIBLE);
        String sent = command("otp " + mobile);
        ((TextView) login.findViewById(R.id.otp_text)).setText(sent.substring(sent.lastIndexOf(' ') + 1));
        login.findViewById(R.id.verify_button).performClick();
        waitFor(login::isFinishing);
        shadowOf(login).getNextStartedActivity(); // the home screen: each test opens its own
    }

    /** Idles the main looper (where Volley delivers) until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for the backend");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Posts name/value pairs the way the screens do and returns the answer. */
    public static JSONObject post(String url, final String... pairs) throws Exception {
        final String[] answer = new String[1];
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> answer[0] = response, error -> answer[0] = "{\"error\":\"" + error + "\"}") {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                MCrypt mcrypt = new MCrypt();
                try {
                    for (int i = 0; i < pairs.length; i += 2) {
                        params.put(pairs[i], MCrypt.bytesToHex(mcrypt.encrypt(pairs[i + 1])));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return params;
            }
        };
        MyApplication.getInstance().addToRequestQueue(request);
        waitFor(() -> answer[0] != null);
        return new JSONObject(answer[0]);
    }

    /** The server class as the system class loader has it, so one server serves every sandbox. */
    private static Class<?> backend() throws ClassNotFoundException {
        return Class.forName("backend.Backend", true, ClassLoader.getSystemClassLoader());
    }
}
