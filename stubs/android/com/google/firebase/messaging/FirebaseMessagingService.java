// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService.
// There is no push service here: whatever delivers a push calls onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** Called for each push message; the app overrides it. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
