package com.dravodor.friendsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.MCrypt;
import com.dravodor.friendsapp.utill.PrefManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The app's request code (Volley, MCrypt-encoded form values) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    static {
        TestBackend.start();
    }

    /** Posts name/value pairs the way the screens do and returns the answer. */
    private static JSONObject post(String url, final String... pairs) throws Exception {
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
        TestBackend.waitFor(() -> answer[0] != null);
        return new JSONObject(answer[0]);
    }

    @Test
    public void listsAnswerOnlyWhatTheCallersCompanyAndBranchHold() throws Exception {
        TestBackend.login(TestBackend.MANAGER);
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());

        JSONArray vehicles = post(Config.VEHICLE_LIST_DTLS, "mobile", pref.getMobileNumber(), "uid", pref.getUserId(),
                "urole", pref.getUserRole(), "SID", pref.getSID(), "bid", "0").getJSONObject("vehicle").getJSONArray("info");
        String regs = "";
        for (int i = 0; i < vehicles.length(); i++) {
            regs += vehicles.getJSONObject(i).getString("Registration") + " ";
        }
        assertTrue(regs, regs.contains("KA05EF9012")); // the manager's South Depot
        assertFalse(regs, regs.contains("KA01AB1234")); // not the North Depot

        JSONObject otherCompany = post(Config.GET_BRANCH_LIST, "SID", "other@1", "uid", pref.getUserId(),
                "urole", pref.getUserRole()).getJSONObject("branchInfo");
        assertEquals("0", otherCompany.getString("status"));
        assertEquals(0, otherCompany.getJSONArray("branch").length());
    }

    @Test
    public void aStartedTripIsListedAsRunning() throws Exception {
        TestBackend.login(TestBackend.DRIVER);
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());
        String[] listParams = {"SID", pref.getSID(), "tid", "0", "uid", pref.getUserId(), "urole", pref.getUserRole(),
                "bid", "0", "date", "2031-01-06"}; // a day no other test touches

        JSONObject sheet = post(Config.GET_TRIP_LIST, listParams).getJSONObject("ts").getJSONArray("tripsheet").getJSONObject(0);
        assertEquals("IDLE", sheet.getString("stat"));
        JSONObject started = post(Config.MANAGE_TRIP, "tid", sheet.getString("trip_id"), "opt", "s",
                "tsid", sheet.getString("tripstatus_id"), "SID", pref.getSID(), "uid", pref.getUserId(),
                "urole", pref.getUserRole(), "lat", "13.035", "long", "77.597").getJSONObject("tripInfo");
        assertEquals(1, started.getInt("status"));

        assertEquals("ON", post(Config.GET_TRIP_LIST, listParams).getJSONObject("ts").getJSONArray("tripsheet")
                .getJSONObject(0).getString("stat"));
    }
}
