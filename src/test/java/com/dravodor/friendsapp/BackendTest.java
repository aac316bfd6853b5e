package com.dravodor.friendsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.MCrypt;
import com.dravodor.friendsapp.utill.PrefManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The app's request code (Volley, MCrypt-encoded form values) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    static {
        TestBackend.start();
    }

    @Test
    public void listsAnswerOnlyWhatTheCallersCompanyAndBranchHold() throws Exception {
        TestBackend.login(TestBackend.MANAGER);
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());

        JSONArray vehicles = TestBackend.post(Config.VEHICLE_LIST_DTLS, "mobile", pref.getMobileNumber(), "uid", pref.getUserId(),
                "urole", pref.getUserRole(), "SID", pref.getSID(), "bid", "0").getJSONObject("vehicle").getJSONArray("info");
        String regs = "";
        for (int i = 0; i < vehicles.length(); i++) {
            regs += vehicles.getJSONObject(i).getString("Registration") + " ";
        }
        assertTrue(regs, regs.contains("KA05EF9012")); // the manager's South Depot
        assertFalse(regs, regs.contains("KA01AB1234")); // not the North Depot

        JSONObject otherCompany = TestBackend.post(Config.GET_BRANCH_LIST, "SID", "other@1", "uid", pref.getUserId(),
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

        JSONObject sheet = TestBackend.post(Config.GET_TRIP_LIST, listParams).getJSONObject("ts").getJSONArray("tripsheet").getJSONObject(0);
        assertEquals("IDLE", sheet.getString("stat"));
        JSONObject started = TestBackend.post(Config.MANAGE_TRIP, "tid", sheet.getString("trip_id"), "opt", "s",
                "tsid", sheet.getString("tripstatus_id"), "SID", pref.getSID(), "uid", pref.getUserId(),
                "urole", pref.getUserRole(), "lat", "13.035", "long", "77.597").getJSONObject("tripInfo");
        assertEquals(1, started.getInt("status"));

        assertEquals("ON", TestBackend.post(Config.GET_TRIP_LIST, listParams).getJSONObject("ts").getJSONArray("tripsheet")
                .getJSONObject(0).getString("stat"));
    }
}
