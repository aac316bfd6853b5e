package com.dravodor.friendsapp.utill;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final int TYPE_NOT_CONNECTED = 0;
    private static final int TYPE_WIFI = 1;
    private static final int TYPE_MOBILE = 2;

    /**
     * The kind of network the device is connected to: TYPE_NOT_CONNECTED (0) when offline,
     * TYPE_WIFI or TYPE_MOBILE otherwise (any other connected network counts as mobile).
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        return TYPE_MOBILE;
    }

    /**
     * The string under key, or "" when the key is missing or null.
     */
    public static String getFromJson(JSONObject object, String key) throws JSONException {
        if (!object.has(key) || object.isNull(key)) {
            return "";
        }
        return object.getString(key);
    }
}
