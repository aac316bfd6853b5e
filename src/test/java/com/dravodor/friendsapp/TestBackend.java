package com.dravodor.friendsapp;

import android.os.Looper;

import com.dravodor.friendsapp.utill.PrefManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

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

    /** Logs the seed user in as the LoginActivity does with verifyOtp's answer. */
    public static void login(String mobile) {
        try {
            JSONObject user = new JSONObject((String) backend().getMethod("testUser", String.class).invoke(null, mobile));
            PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());
            pref.setMobileNumber(user.getString("mobile"));
            pref.createLogin(user.getString("name"), user.getString("sid"), user.getString("mobile"),
                    user.getString("userid"), user.getString("role"), user.getString("subs_id"), user.getString("pt_status"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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

    /** The server class as the system class loader has it, so one server serves every sandbox. */
    private static Class<?> backend() throws ClassNotFoundException {
        return Class.forName("backend.Backend", true, ClassLoader.getSystemClassLoader());
    }
}
