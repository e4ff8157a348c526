// Stand-in for com.google.firebase:firebase-messaging (the real one receives from Google's push
// server): a Service whose callbacks do nothing until overridden; the host delivers messages by
// calling onMessageReceived with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called with a new push token for this installation. */
    public void onNewToken(String token) {
    }

    /** Called with each message delivered to the app. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
