/*
 * Android service that exposes the analytics calls to other processes through the AIDL stub
 * IAnalyticsService. onCreate builds the static AnalyticsUtil backend, and each AnalyticsBinder
 * method forwards one remote call to the matching AnalyticsUtil method. Because that backend lives
 * in a static field, binder calls work only after onCreate has run in this process. Android runs
 * onCreate before onBind or onStartCommand, so that order holds.
 */
package ai.nreal.analytics_push;

import ai.nreal.analytics.service.IAnalyticsService;
import ai.nreal.log.Log;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Map;

public class AnalyticsService extends Service {

    private static final String TAG = AnalyticsService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any binder call, since every AnalyticsUtil method dereferences the
        // backend created here; each time the service is created again, the backend is replaced.
        AnalyticsUtil.init(getApplicationContext());
        Log.i(TAG, "onCreate: " + android.os.Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: " + android.os.Process.myPid());
        // START_STICKY asks the system to recreate the service if it is killed, which reruns
        // onCreate and rebuilds the backend; the intent and flags are ignored.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "process pid is " + android.os.Process.myPid());
        // A new binder is returned for each bind, but all of them share the one static backend, so
        // they behave the same.
        return new AnalyticsBinder();
    }

    /**
     * Incoming remote calls arrive on binder threads and are passed straight through with no
     * checks or conversion. The one exception is logEventWithMap, which hands its raw Map to the
     * Map<String, String> overload.
     */
    public class AnalyticsBinder extends IAnalyticsService.Stub {

        @Override
        public void logEvent(String event) throws RemoteException {
            AnalyticsUtil.logEvent(event);
        }

        @Override
        public void logEventWithValue(String event, String parameterValue) throws RemoteException {
            AnalyticsUtil.logEvent(event, parameterValue);
        }

        @Override
        public void logEventWithMap(String event, Map map) throws RemoteException {
            AnalyticsUtil.logEvent(event, map);
        }

        @Override
        public void logEventWithBundle(String event, Bundle bundle) throws RemoteException {
            AnalyticsUtil.logEvent(event, bundle);
        }

        @Override
        public void logEventWithBoolean(String event, String parameterName, boolean parameterValue)
                throws RemoteException {
            AnalyticsUtil.logEvent(event, parameterName, parameterValue);
        }

        @Override
        public void logEventWithInt(String event, String parameterName, int parameterValue)
                throws RemoteException {
            AnalyticsUtil.logEvent(event, parameterName, parameterValue);
        }

        @Override
        public void logEventWithDouble(String event, String parameterName, double parameterValue)
                throws RemoteException {
            AnalyticsUtil.logEvent(event, parameterName, parameterValue);
        }

        @Override
        public void logEventWithString(String event, String parameterName, String parameterValue)
                throws RemoteException {
            AnalyticsUtil.logEvent(event, parameterName, parameterValue);
        }

        @Override
        public void resetAnalyticsData() throws RemoteException {
            AnalyticsUtil.resetAnalyticsData();
        }

        @Override
        public void setAnalyticsCollectionEnabled(boolean enabled) throws RemoteException {
            AnalyticsUtil.setAnalyticsCollectionEnabled(enabled);
        }

        @Override
        public void setUserId(String id) throws RemoteException {
            AnalyticsUtil.setUserId(id);
        }

        @Override
        public void setUserProperty(String propertyName, String propertyValue)
                throws RemoteException {
            AnalyticsUtil.setUserProperty(propertyName, propertyValue);
        }
    }
}
