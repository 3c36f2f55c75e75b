/*
 * Process-wide static facade over a single AnalyticsImpl. init creates that object and every other
 * method forwards to it, with extra log lines for the user id and user property setters. The
 * overloads mirror ICloudAnalyticsMessage one for one.
 */
package ai.nreal.analytics_push;

import ai.nreal.analytics_push.analytics.AnalyticsImpl;
import ai.nreal.log.Log;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

public class AnalyticsUtil {

    private static final String TAG = "Analytics";

    /**
     * Null until init runs, so any forwarding method called earlier throws NullPointerException;
     * calling init again replaces the instance.
     */
    private static AnalyticsImpl analytics;

    /**
     * Called from AnalyticsService.onCreate, so each creation of the service builds a fresh
     * backend.
     */
    public static void init(Context context){
        Log.i(TAG, "init");
        analytics = new AnalyticsImpl(context);
    }

    public static void logEvent(String event, Bundle bundle) {
        analytics.logEvent(event, bundle);
    }

    public static void logEvent(String event, String parameterName, boolean parameterValue){
        analytics.logEvent(event, parameterName, parameterValue);
    }

    public static void logEvent(String event, String parameterName, int parameterValue){
        analytics.logEvent(event, parameterName, parameterValue);
    }

    public static void logEvent(String event, String parameterName, double parameterValue){
        analytics.logEvent(event, parameterName, parameterValue);
    }

    public static void logEvent(String event, String parameterName, String parameterValue){
        analytics.logEvent(event, parameterName, parameterValue);
    }

    /**
     * AnalyticsImpl converts the map to a Bundle.
     */
    public static void logEvent(String event, Map<String, String> values){
        analytics.logEvent(event, values);
    }

    /**
     * The value is sent under a fixed parameter key that AnalyticsImpl chooses.
     */
    public static void logEvent(String event, String parameterValue){
        analytics.logEvent(event, parameterValue);
    }

    /**
     * Sends the event with no parameters.
     */
    public static void logEvent(String event){
        analytics.logEvent(event);
    }

    public static void resetAnalyticsData(){
        analytics.resetAnalyticsData();
    }

    public static void setAnalyticsCollectionEnabled(boolean enabled){
        analytics.setAnalyticsCollectionEnabled(enabled);
    }

    public static void setUserId(String id){
        Log.i(TAG, "setUserId ----> id = " + id);
        analytics.setUserId(id);
    }

    public static void setUserProperty(String key, String value){
        Log.i(TAG, "setUserProperty ----> name = " + key + "  value = " + value);
        analytics.setUserProperty(key, value);
    }
}
