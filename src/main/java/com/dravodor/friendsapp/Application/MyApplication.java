/*
 * Keeps one process-wide Volley request queue and turns Volley failures into text for the user.
 * onCreate publishes the instance through a static field that getInstance returns, so getInstance
 * gives null before the application is created. The queue is built on first use by
 * getRequestQueue, which addToRequestQueue calls. Every request added through addToRequestQueue is
 * tagged with TAG, which is how cancelPendingRequests(TAG) reaches all of them.
 */
package com.dravodor.friendsapp.Application;

import android.app.Application;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's single Volley request queue. Every request is tagged with TAG, so that a screen
 * can cancel what it has pending with cancelPendingRequests(TAG).
 */
public class MyApplication extends Application {

    public static final String TAG = MyApplication.class.getSimpleName();
    public static int myVi;

    private static MyApplication mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // The queue is built with the application context, so it holds no reference to an
            // Activity.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Before any request has been added the queue is null, so there is nothing to cancel and
        // the call does nothing.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public String getErrorMessage(VolleyError error) {
        // Checks run from the most specific type down; NoConnectionError extends NetworkError in
        // Volley, so both give the same connection message.
        if (error instanceof TimeoutError) {
            return "The server took too long to answer. Please try again.";
        } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
            return "No internet connection.";
        } else if (error instanceof AuthFailureError) {
            return "Authentication failed.";
        } else if (error instanceof ServerError) {
            return "Server error. Please try again later.";
        } else if (error instanceof ParseError) {
            return "Could not read the server's answer.";
        }
        // Any other VolleyError shows its own message, or a generic line if that message is null
        // or empty.
        return TextUtils.isEmpty(error.getMessage()) ? "Something went wrong." : error.getMessage();
    }

    public void showErrorMessage(VolleyError error) {
        // The application context lets the toast show from a response callback even after the
        // activity that sent the request has gone.
        Toast.makeText(getApplicationContext(), getErrorMessage(error), Toast.LENGTH_SHORT).show();
    }
}
