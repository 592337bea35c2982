/*
 * Stand-in for the Firebase Cloud Messaging SDK, which no registry here serves (a push service,
 * not rebuilt). No push reaches it from Firebase. It handles the pushes the app's own
 * GcmBroadcastReceiver starts it with: the intent's string extras are the message data, "from"
 * is the sender. Subclasses override onMessageReceived and onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Map<String, String> data = new HashMap<String, String>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value instanceof String && !"from".equals(key)) {
                        data.put(key, (String) value);
                    }
                }
            }
            onMessageReceived(new RemoteMessage(intent.getStringExtra("from"), data));
            // Releases the wake lock the starting receiver holds, if it holds one.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Nothing here ever calls onNewToken, unlike Firebase, which calls it whenever a new token is
     * issued.
     */
    public void onNewToken(String token) {
    }
}
