/*
 * A stand-in for Firebase Analytics, which needs Google Play services and a Firebase project. It
 * sends nothing: it logs what would be sent through android.util.Log under the tag
 * "FirebaseAnalytics". While collection is disabled (it is enabled by default), logEvent logs
 * nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private volatile boolean collectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Logs "logEvent NAME {k1=v1, k2=v2}" with the keys sorted, or "logEvent NAME {}" for a null
     * or empty bundle.
     */
    public void logEvent(String name, Bundle params) {
        if (!collectionEnabled) {
            return;
        }
        StringBuilder sb = new StringBuilder("logEvent ").append(name).append(" {");
        if (params != null) {
            List<String> keys = new ArrayList<>(params.keySet());
            Collections.sort(keys);
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(keys.get(i)).append('=').append(params.get(keys.get(i)));
            }
        }
        Log.i(TAG, sb.append('}').toString());
    }

    public void setSessionTimeoutDuration(long milliseconds) {
        // This version only logs; the real method sets how long a period of inactivity must last
        // before a session ends.
        Log.i(TAG, "setSessionTimeoutDuration " + milliseconds);
    }

    public void resetAnalyticsData() {
        Log.i(TAG, "resetAnalyticsData");
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        // The setting is kept only in memory here; the real setting is persisted across app
        // launches.
        collectionEnabled = enabled;
        Log.i(TAG, "setAnalyticsCollectionEnabled " + enabled);
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }
}
