package ai.nreal.analytics.service;

import android.os.Bundle;

interface IAnalyticsService {
    void logEvent(String event);
    void logEventWithValue(String event, String parameterValue);
    void logEventWithMap(String event, in Map map);
    void logEventWithBundle(String event, in Bundle bundle);
    void logEventWithBoolean(String event, String parameterName, boolean parameterValue);
    void logEventWithInt(String event, String parameterName, int parameterValue);
    void logEventWithDouble(String event, String parameterName, double parameterValue);
    void logEventWithString(String event, String parameterName, String parameterValue);
    void resetAnalyticsData();
    void setAnalyticsCollectionEnabled(boolean enabled);
    void setUserId(String id);
    void setUserProperty(String propertyName, String propertyValue);
}
