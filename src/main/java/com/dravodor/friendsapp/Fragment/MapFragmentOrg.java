package com.dravodor.friendsapp.Fragment;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.helper.VehicleFragmentListener;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.MCrypt;
import com.dravodor.friendsapp.utill.PrefManager;
import com.google.android.gms.maps.GoogleMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * All the user's vehicles on one map (drawer item 11): FragmentMap's map, markers and vehicle
 * socket, fed with every vehicle of getMyVehicle.php; a socket message moves its vehicle's marker.
 */
public class MapFragmentOrg extends FragmentMap implements VehicleFragmentListener {

    /** Every vehicle as a row of FragmentMap's "location" list; those without a position get no marker. */
    private final JSONArray vehicles = new JSONArray();

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        final PrefManager pref = new PrefManager(getActivity());
        StringRequest req = new StringRequest(Request.Method.POST, Config.VEHICLE_LIST_DTLS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray info = new JSONObject(response).getJSONObject("vehicle").getJSONArray("info");
                    for (int i = 0; i < info.length(); i++) {
                        JSONObject v = info.getJSONObject(i);
                        vehicles.put(new JSONObject().put("lat", v.getString("lat")).put("lng", v.getString("lng"))
                                .put("Registration", v.getString("Registration")).put("d", v.getString("deviceID"))
                                .put("deviceID", v.getString("deviceID")).put("speed", v.getString("speed"))
                                .put("acc", v.getString("estatus")).put("updated_time", v.getString("updated_time")));
                    }
                    if (isAdded())
                        showVehicles();
                } catch (JSONException e) {
                    Log.e(TAG, "" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MyApplication.getInstance().showErrorMessage(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                MCrypt cript = new MCrypt();
                try {
                    params.put("mobile", MCrypt.bytesToHex(cript.encrypt(pref.getMobileNumber())));
                    params.put("uid", MCrypt.bytesToHex(cript.encrypt(pref.getUserId())));
                    params.put("urole", MCrypt.bytesToHex(cript.encrypt(pref.getUserRole())));
                    params.put("SID", MCrypt.bytesToHex(cript.encrypt(pref.getSID())));
                    params.put("bid", MCrypt.bytesToHex(cript.encrypt("0")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        req.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(req);
    }

    /** Hands the vehicles that have a position to loadData, whose rebuild (create_) labels each from its own ignition and speed. */
    private void showVehicles() throws JSONException {
        JSONArray located = new JSONArray();
        for (int i = 0; i < vehicles.length(); i++)
            if (!vehicles.getJSONObject(i).getString("lat").equals("") && !vehicles.getJSONObject(i).getString("lng").equals(""))
                located.put(vehicles.getJSONObject(i));
        create_ = true;
        loadData(new JSONObject().put("location", located));
    }

    /** A socket message for any of the vehicles moves its row and redraws. */
    @Override
    void updatePersonnelTrackingData(JSONObject obj) throws JSONException {
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject row = vehicles.getJSONObject(i);
            if (row.getString("deviceID").equals(obj.getString("imei"))) {
                row.put("lat", obj.getString("lat")).put("lng", obj.getString("lng")).put("speed", obj.getString("speed"))
                        .put("acc", obj.getString("acc_is"));
                showVehicles();
            }
        }
    }

    // FragmentMap connects the socket in onResume and disconnects it in onPause; MainActivity's
    // back-stack listener also stops and restarts it while another screen is on top.
    @Override
    public void onFragmentResume() {
        if (socket1 != null)
            socket1.connect();
    }

    @Override
    public void onFragmentPause() {
        if (socket1 != null)
            socket1.disconnect();
    }
}
