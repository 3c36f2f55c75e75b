/*
 * Logs each activity lifecycle event and forwards only resume and pause to native code, passing
 * the activity along. Nothing is received until an instance is registered with the Application.
 * The native library must be loaded before the first resume or pause, or the JNI call throws
 * UnsatisfiedLinkError.
 */
package com.beltetec.sparrow.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    final static String TAG = "ActivityLifecycleCallbacks";

    // ================================================ activity ==================================================
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed");
        // The native call runs after the log line, on the thread that delivers the lifecycle
        // callback.
        nativeOnActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "onActivityPaused");
        nativeOnActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "onActivityStopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(TAG, "onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed");
    }

    // ================================================ native JNI ==================================================
    native void nativeOnActivityResumed(Activity activity);
    /**
     * Both native methods are instance methods, so the native side also receives this callbacks
     * object, not only the activity.
     */
    native void nativeOnActivityPaused(Activity activity);
}
