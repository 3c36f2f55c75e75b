/*
 * Sends analytics to Firebase Analytics. Each logEvent overload packs its arguments into a Bundle,
 * or passes none, and calls FirebaseAnalytics.logEvent. The remaining methods forward directly to
 * the same Firebase instance. Most calls are first logged through the project Log. The Firebase
 * instance is fetched in the constructor and kept in a static field shared by all AnalyticsImpl
 * objects, so the latest construction wins.
 */
package ai.nreal.analytics_push.analytics;

import ai.nreal.analytics_push.ICloudAnalyticsMessage;
import ai.nreal.analytics_push.Utils;
import ai.nreal.log.Log;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsImpl implements ICloudAnalyticsMessage {

    private static final String TAG = AnalyticsImpl.class.getSimpleName();

    /**
     * Because this field is static, constructing a new AnalyticsImpl also reassigns it for every
     * existing instance.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    private Context context;

    public AnalyticsImpl(Context context){
        this.context = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void logEvent(String event, Bundle bundle) {
        Log.d(TAG, "logEvent: event = " + event + ", bundle = " + bundle);
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    @Override
    public void logEvent(String event, String parameterName, boolean parameterValue) {
        Log.d(TAG, "logEvent: event = " + event + ", parameterName = "
                + parameterName + ", parameterValue = " + parameterValue);
        // Each single-parameter overload builds a one-entry Bundle typed to the value. The
        // parameter therefore reaches Firebase as a boolean, int, double or string, exactly as
        // given.
        Bundle bundle = new Bundle();
        bundle.putBoolean(parameterName, parameterValue);

        mFirebaseAnalytics.logEvent(event, bundle);
    }

    @Override
    public void logEvent(String event, String parameterName, int parameterValue) {
        Log.d(TAG, "logEvent: event = " + event + ", parameterName = "
                + parameterName + ", parameterValue = " + parameterValue);
        Bundle bundle = new Bundle();
        bundle.putInt(parameterName, parameterValue);

        mFirebaseAnalytics.logEvent(event, bundle);
    }

    @Override
    public void logEvent(String event, String parameterName, double parameterValue) {
        Log.d(TAG, "logEvent: event = " + event + ", parameterName = "
                + parameterName + ", parameterValue = " + parameterValue);
        Bundle bundle = new Bundle();
        bundle.putDouble(parameterName, parameterValue);

        mFirebaseAnalytics.logEvent(event, bundle);
    }

    @Override
    public void logEvent(String event, String parameterName, String parameterValue) {
        Log.d(TAG, "logEvent: event = " + event + ", parameterName = "
                + parameterName + ", parameterValue = " + parameterValue);
        Bundle bundle = new Bundle();
        bundle.putString(parameterName, parameterValue);

        mFirebaseAnalytics.logEvent(event, bundle);
    }

    @Override
    public void logEvent(String event, Map<String, String> values) {
        Log.d(TAG, "logEvent: event = " + event + ", map = " + values);
        // Utils.mapToBundle converts the string map into a Bundle.
        mFirebaseAnalytics.logEvent(event, Utils.mapToBundle(values));
    }

    @Override
    public void logEvent(String event, String parameterValue) {
        Log.d(TAG, "logEvent: event = " + event + ", parameterValue = " + parameterValue);
        Bundle bundle = new Bundle();
        // The parameter name is always the literal key "value", so callers cannot choose it. For
        // example, logEvent("open", "home") sends {value=home}.
        bundle.putString("value", parameterValue);
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    @Override
    public void logEvent(String event) {
        Log.d(TAG, "logEvent: event = " + event);
        // A null Bundle logs the event with no parameters.
        mFirebaseAnalytics.logEvent(event, null);
    }

    @Override
    public void resetAnalyticsData() {
        // Firebase clears this app's analytics data on the device and resets the app instance id.
        mFirebaseAnalytics.resetAnalyticsData();
    }

    @Override
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        // Turns Firebase collection on or off for the whole app, not just for this object.
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    @Override
    public void setUserId(String id) {
        Log.d(TAG, "setUserId: id = " + id);
        // Sets the user id that Firebase attaches to later events.
        mFirebaseAnalytics.setUserId(id);
    }

    @Override
    public void setUserProperty(String key, String value) {
        Log.d(TAG, "setUserProperty: name = " + key + ", value = " + value);
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The key and value are passed to Firebase unchanged.
        mFirebaseAnalytics.setUserProperty(key, value);
    }
}
