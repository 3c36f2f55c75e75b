/*
 * Implements the startup hooks. Only initAnalytics does real work, configuring the analytics
 * instance; preInit and initCloudMessage just log.
 */
package ai.nreal.analytics_push;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class InitImpl implements IInit {

    private static final String TAG = "InitImpl";

    private static FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void preInit(Context context) {
        Log.d(TAG, "preInit");
    }

    @Override
    public void initAnalytics(Context context) {
        Log.d(TAG, "initAnalytics");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // 60 * 60 * 1000 = 3,600,000 ms, so a session ends after one hour of inactivity.
        mFirebaseAnalytics.setSessionTimeoutDuration(60 * 60 * 1000);
    }

    @Override
    public void initCloudMessage(Context context) {
        Log.d(TAG, "initCloudMessage");
    }
}
