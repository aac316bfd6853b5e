/*
 * Shows the stored user's name, mobile, role and id in read-only text views, reading them once
 * from PrefManager in onCreate, and closes when the toolbar's up arrow is pressed.
 */
package com.dravodor.friendsapp.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.utill.PrefManager;

import java.util.HashMap;

/**
 * Shows the signed-in user's details.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was installed as the action bar
        // on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Settings");

        // These keys must match the ones getUserDetails fills; an absent key gives null, which
        // setText shows as empty text.
        HashMap<String, String> user = new PrefManager(this).getUserDetails();
        ((TextView) findViewById(R.id.user_name)).setText(user.get("user_name"));
        ((TextView) findViewById(R.id.user_mobile)).setText(user.get("mobile"));
        ((TextView) findViewById(R.id.user_role)).setText(user.get("user_role"));
        ((TextView) findViewById(R.id.user_id)).setText(user.get("userid"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; finishing returns to the screen
        // below instead of starting a new one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
