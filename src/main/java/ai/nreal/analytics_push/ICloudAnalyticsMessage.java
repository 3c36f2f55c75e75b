/*
 * Contract for an analytics backend. It has event-logging overloads that differ only in how
 * parameters are packaged, plus user id, user property, reset and collection controls.
 * AnalyticsImpl implements it, and AnalyticsUtil and AnalyticsService.AnalyticsBinder expose the
 * same operations.
 */
package ai.nreal.analytics_push;

import android.os.Bundle;

import java.util.Map;

public interface ICloudAnalyticsMessage {

    void logEvent(String event, Bundle bundle);
    void logEvent(String event, String parameterName, boolean parameterValue);
    void logEvent(String event, String parameterName, int parameterValue);
    void logEvent(String event, String parameterName, double parameterValue);
    void logEvent(String event, String parameterName, String parameterValue);
    void logEvent(String event, Map<String, String> values);
    void logEvent(String event, String parameterValue);
    void logEvent(String event);

    void resetAnalyticsData();
    void setAnalyticsCollectionEnabled(boolean enabled);
    void setUserId(String id);
    void setUserProperty(String key, String value);
}
