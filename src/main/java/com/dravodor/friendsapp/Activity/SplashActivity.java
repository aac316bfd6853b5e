package com.dravodor.friendsapp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dravodor.friendsapp.utill.PrefManager;

/**
 * Launcher: a signed-in user goes to the home screen, anyone else to the login screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager pref = new PrefManager(this);
        startActivity(new Intent(this, pref.isLoggedIn() ? MainActivity.class : LoginActivity.class));
        finish();
    }
}
