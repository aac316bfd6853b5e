/*
 * Runs a two-step mobile login against the server. onCreate wires both buttons to the shared
 * onClick. It also restores whether the OTP step is visible from the stored waiting-for-SMS flag,
 * so reopening the screen partway through a login keeps that step. onClick checks the mobile
 * number once for both buttons, then posts either the OTP request or the OTP check through post,
 * which encrypts each value and queues the request on the application-wide Volley queue. Both
 * replies pass through answer, which accepts only a status of "1". A successful check stores the
 * user and the functional-access values, clears the waiting flag and replaces this screen with
 * MainActivity.
 */
package com.dravodor.friendsapp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravodor.friendsapp.Application.MyApplication;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.utill.Config;
import com.dravodor.friendsapp.utill.MCrypt;
import com.dravodor.friendsapp.utill.PrefManager;
import com.dravodor.friendsapp.utill.Validation;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Mobile number and OTP login: Send asks the server for an OTP, Verify checks it and stores the
 * user that the server answers.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * This holds persistent login state; its waiting-for-SMS flag is what carries the OTP step
     * across restarts of this screen.
     */
    private PrefManager pref;
    private EditText mobileText, otpText;
    private TextInputLayout mobileLayout, otpLayout;
    private Button verifyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        pref = new PrefManager(this);
        mobileText = (EditText) findViewById(R.id.mobile_text);
        otpText = (EditText) findViewById(R.id.otp_text);
        mobileLayout = (TextInputLayout) findViewById(R.id.mobileLayout);
        otpLayout = (TextInputLayout) findViewById(R.id.otpLayout);
        verifyButton = (Button) findViewById(R.id.verify_button);
        findViewById(R.id.send_button).setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        // The OTP step shows only if a Send was accepted and no Verify has succeeded since,
        // because the flag is set on Send success and cleared on Verify success.
        showOtp(pref.isWaitingForSms());
    }

    /**
     * Hides or shows the OTP input and the Verify button together; GONE rather than INVISIBLE
     * means the hidden pair takes no layout space.
     */
    private void showOtp(boolean show) {
        otpLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        verifyButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this handler, so the mobile number is checked before either request;
        // a Verify with a blank or invalid number is stopped here and never reaches the server.
        final String mobile = mobileText.getText().toString().trim();
        if (!Validation.isValidMobile(mobile)) {
            mobileLayout.setError("Enter a valid mobile number");
            return;
        }
        // Clears an earlier validation error once the number passes.
        mobileLayout.setError(null);
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        // Any clicked view other than Send is treated as Verify; in onCreate only these two views
        // get this listener.
        if (v.getId() == R.id.send_button) {
            post(Config.URL_REQUEST_SMS, params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONObject json = answer(response);
                    if (json != null) {
                        // The flag is set only after the server accepts, so a refused Send leaves
                        // the OTP step hidden on the next launch.
                        pref.setIsWaitingForSms(true);
                        showOtp(true);
                    }
                }
            });
        } else {
            // The OTP is trimmed but not checked locally, so an empty code still goes to the
            // server.
            params.put("otp", otpText.getText().toString().trim());
            post(Config.URL_VERIFY_OTP, params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONObject json = answer(response);
                    // By the time this error is set, answer has already shown the server's msg or
                    // a parse-error toast.
                    if (json == null) {
                        otpLayout.setError("Wrong OTP");
                        return;
                    }
                    try {
                        // Every key read with getString must be present. A missing one, or an
                        // empty fa array, throws JSONException and jumps to the catch before
                        // setIsWaitingForSms(false), so the OTP step stays open.
                        JSONObject user = json.getJSONObject("user");
                        pref.setMobileNumber(user.getString("mobile"));
                        pref.createLogin(user.getString("name"), user.getString("sid"), user.getString("mobile"),
                                user.getString("userid"), user.getString("role"), user.getString("subs_id"), user.getString("pt_status"));
                        // Only the first element of fa is read. The last two values use optString,
                        // so a reply lacking them stores empty strings instead of failing, and the
                        // last key's name comes from a string resource.
                        JSONObject fa = json.getJSONArray("fa").getJSONObject(0);
                        pref.setFunctionalAccess(fa.getString("route"), fa.getString("vendor"), fa.getString("staff"), fa.getString("customer"),
                                fa.getString("vehicle"), fa.getString("speedalert"), fa.getString("tripsheet"), fa.getString("pickuppoint"),
                                fa.getString("consumer"), fa.getString("trip"), fa.optString("tripsheetunscheduled"), fa.optString(getString(R.string.fa_personal_tracking)));
                        pref.setIsWaitingForSms(false);
                        // finish takes the login screen off the back stack, so Back from
                        // MainActivity does not return here.
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    } catch (JSONException e) {
                        Toast.makeText(LoginActivity.this, "Server Error!!!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /** The answer when its status is "1", else null after showing its message. */
    private JSONObject answer(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // optString turns a numeric 1 into "1" as well, so either form passes; a missing
            // status gives "" and counts as a failure.
            if (json.optString("status").equals("1"))
                return json;
            // Any status other than "1" shows the server's msg; when msg is absent, optString
            // gives an empty toast.
            Toast.makeText(this, json.optString("msg"), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            // A reply that is not a JSON object, such as an HTML error page, ends here.
            Toast.makeText(this, "Server Error!!!", Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * getParams builds the POST body lazily when Volley sends it, so values must not change after
     * this call. Each value is encrypted with MCrypt and hex-encoded, while the keys are sent as
     * they are.
     */
    private void post(String url, final Map<String, String> values, Response.Listener<String> listener) {
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures share one toast through the application, and
                        // the screen is left as it was, so the user can press again.
                        MyApplication.getInstance().showErrorMessage(error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                MCrypt mcrypt = new MCrypt();
                try {
                    for (Map.Entry<String, String> e : values.entrySet())
                        params.put(e.getKey(), MCrypt.bytesToHex(mcrypt.encrypt(e.getValue())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        // This sets a 60000 ms timeout with 0 retries, so each press sends its POST once and a
        // slow reply is not met by a repeated request.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Caching is off, so every Send and Verify reaches the server.
        postRequest.setShouldCache(false);
        // The queue tags the request with the application's TAG, so cancelPendingRequests(TAG) can
        // cancel it.
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }
}
