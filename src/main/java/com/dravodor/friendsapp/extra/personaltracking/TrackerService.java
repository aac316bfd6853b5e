package com.dravodor.friendsapp.extra.personaltracking;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Personal tracking: sends the phone's location to the tracking server. Being written.
 */
public class TrackerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
