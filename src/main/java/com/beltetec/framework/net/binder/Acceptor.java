/*
 * An Android service that accepts incoming binder connections on behalf of native listeners.
 * startListen and stopListen keep a static listener count: the first start launches the service
 * and the last stop stops it. A connecting peer binds and calls connectOrAccept on the single stub
 * from onBind. That call resolves a native acceptor from the peer's data and builds a Connection
 * wired to the peer's send binder. It then registers the Connection natively and hands the peer
 * this side's connection id and receive stub.
 */
package com.beltetec.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;
import ai.nreal.framework.net.binder.IConnectorOrAcceptor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class Acceptor extends Service {

    private final static String TAG = "Acceptor";

    /**
     * Counts active startListen calls minus stopListen calls, shared by every caller in the
     * process; a value of 0 or less means no listener, and incoming connects are refused.
     */
    private static AtomicInteger counter = new AtomicInteger(0);
    /**
     * Read by onCreate to choose foreground or plain service; rewritten by every startListen call,
     * including calls that do not start the service.
     */
    private static boolean is_foreground_service = true;

    private static final int NOTIFICATION_ID = 2014;
    private static final String NOTIFICATION_CHANNEL_ID = "com.beltetec.framework.net.binder.Acceptor";
    private static final String NOTIFICATION_CHANNEL_NAME = "Acceptor";

    /**
     * Bit 0 of the startListen flag: flag 0 gives a foreground service, while flag 1 (bit set)
     * gives a plain service.
     */
    private static final int FOREGROUND_SERVICE_MASK = 1 << 0;

    private Binder mBinder = null;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");

        // One stub is created lazily and returned to every binding client.
        if (mBinder == null) {
            mBinder = new IConnectorOrAcceptor.Stub() {
                @Override
                public boolean connectOrAccept(byte[] data, int remoteConnId, IConnection connForSend, IConnectorOrAcceptor connOfAccept) throws RemoteException {
                    Log.d(TAG, "accept");

                    // Rejects connects that arrive while no startListen is active, for example
                    // after the matching stopListen brought the count to 0.
                    if (counter.get() <= 0) {
                        Log.i(TAG, "Can not find listening server ");
                        return false;
                    }

                    long acceptor = nativeGetAcceptorHandle(data);
                    // A zero handle means the native side found no acceptor for this data, so the
                    // peer receives false.
                    if (0 == acceptor) {
                        return false;
                    }

                    Connection connection = new Connection();

                    connection.setConnId(nativeGetNewConnId(acceptor));
                    connection.setRemoteConnId(remoteConnId);
                    connection.setConnForSend(connForSend);
                    connection.setConnOnRecv(new IConnOnRecv(connection));
                    connection.setConnOnDeath(new IConnDeathRecipient(connection));

                    // Linking to the peer's death before registering means a RemoteException here
                    // propagates to the caller before anything is registered natively.
                    connection.linkToDeath();

                    // Native registration happens before the peer is told this connection id and
                    // receive stub, so it precedes anything the peer can send on this connection.
                    nativePreNewConnection(acceptor, connection.getConnId(), connection);
                    // Calls the peer's accept stub with this side's id and receive stub; on the
                    // connector side this sets its remote id and send binder and reports the new
                    // connection.
                    connOfAccept.connectOrAccept(null, connection.getConnId(), connection.getConnOnRecv(), null);
                    nativePostNewConnection(acceptor, connection.getConnId());

                    return true;
                }
            };
        }

        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (!is_foreground_service) {
            Log.d(TAG, "Normal Service");
            return;
        }

        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).build();

        // From API 34 the three-argument form passes the connected-device foreground service type
        // explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    public static void startListen(Context context) {
        startListen(context, 0);
    }

    public static void startListen(Context context, int flag) {
        Log.d(TAG, "start listen....");

        is_foreground_service = ((flag & FOREGROUND_SERVICE_MASK) == 0);

        // Only the caller that moves the count from 0 to 1 starts the service; a second
        // startListen sees 1 and returns.
        if (counter.getAndIncrement() != 0) {
            return;
        }

        if (is_foreground_service) {
            context.startForegroundService(new Intent(context,  Util.getAcceptorClass()));
        } else {
            context.startService(new Intent(context,  Util.getAcceptorClass()));
        }
    }

    public static void stopListen(Context context) {
        Log.d(TAG, "stop listen....");

        // Mirrors startListen: going from 2 to 1 returns, and only the call that reaches 0 stops
        // the service.
        if (counter.decrementAndGet() != 0) {
            return;
        }

        context.stopService(new Intent(context,  Util.getAcceptorClass()));
    }

    public static native long nativeGetAcceptorHandle(byte[] data);
    public static native void nativePreNewConnection(long handle, int connId, Object connection);
    public static native void nativePostNewConnection(long handle, int connId);
    public static native int nativeGetNewConnId(long handle);
}
