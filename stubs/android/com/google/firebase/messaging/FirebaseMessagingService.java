// Stand-in for Firebase Cloud Messaging (FCM needs Google's servers): the service that receives pushes.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A push is delivered as FCM would: by calling {@link #onMessageReceived} with a {@link RemoteMessage}. */
public abstract class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}
}
