package ai.nreal.analytics;

import ai.nreal.analytics.service.IAnalyticsService;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Static front for the bound IAnalyticsService. Events logged while no proxy is set, before the
 * binding completes or after release, are dropped.
 */
public class AnalyticsProxy {

    private static volatile IAnalyticsService proxy;

    public static void setProxy(IAnalyticsService service) {
        proxy = service;
    }

    public static void release() {
        proxy = null;
    }

    public static void logEvent(String event, Bundle bundle) {
        // Read once, so a release on another thread can't null it between the check and the call.
        IAnalyticsService service = proxy;
        if (service == null) {
            return;
        }
        try {
            service.logEventWithBundle(event, bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
