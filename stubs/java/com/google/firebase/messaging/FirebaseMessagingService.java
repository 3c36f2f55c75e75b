/*
 * A stand-in for the Firebase Cloud Messaging service. Real messages reach it only through Google
 * Play services and a Firebase project, so here a message is whatever intent is sent to the
 * service with startService: its extras become a RemoteMessage (see RemoteMessage for the extra
 * names) that is passed to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Passes the intent through getStartCommandIntent and, unless handleIntentOnMainThread takes
     * it, on to handleIntent. The service then stops itself for this start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent startIntent = getStartCommandIntent(intent);
        if (startIntent != null && !handleIntentOnMainThread(startIntent)) {
            // handleIntent, and so onMessageReceived, runs here on the main thread; the real
            // service handles messages on a background thread.
            handleIntent(startIntent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    protected Intent getStartCommandIntent(Intent intent) {
        return intent;
    }

    /**
     * Returns true if the intent was handled here, so handleIntent is skipped.
     */
    public boolean handleIntentOnMainThread(Intent intent) {
        return false;
    }

    public void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
