// Stand-in for Firebase Cloud Messaging's service (not served here): a plain Service; whoever
// delivers a push calls onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with each push message. */
    public void onMessageReceived(RemoteMessage message) {
    }
}
