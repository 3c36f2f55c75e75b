/*
 * The client side of the binder link. connect binds to the Acceptor service, in a named package or
 * by a given Intent. When the service connects, a Connection with id 0 is offered to the acceptor
 * together with an inline accept stub. The acceptor calls that stub back with its own id and send
 * binder, which completes the Connection and reports it to native. A false or failed offer, or a
 * dead binding, is reported through the connect-failed callback, and disconnect unbinds and shuts
 * down the executor.
 */
package com.beltetec.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;
import ai.nreal.framework.net.binder.IConnectorOrAcceptor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Connector {

    private final static String TAG = "Connector";
    private long nativeNewConnectionCallback;
    private long nativeConnectFailedCallback;

    /**
     * Created by the first connect and reused afterwards, so later connects keep the data and
     * handle given the first time.
     */
    private IConnector connector = null;
    private Connection conn = null;
    private ExecutorService executor = null;

    public void disconnect(Context context) {
        if (connector != null) {
            Log.d(TAG, "disconnect");
            context.unbindService(connector);
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    public boolean connect(Context context, String package_name, byte[] data, long hConn) {
        Log.d(TAG, "connect");
        Intent intent = new Intent();
        intent.setClassName(package_name, Util.getAcceptorClass().getCanonicalName());
        return connect(context, intent, data, hConn);
    }

    public boolean connect(Context context, Intent intent, byte[] data, long hConn) {

        // serverName and connectorHandle used below are fields of the IConnector base, since
        // Connector declares neither.
        if (connector == null) {
            connector = new IConnector(data, hConn) {

              @Override
              public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected");
                IConnectorOrAcceptor connOfAccept = IConnectorOrAcceptor.Stub.asInterface(service);
                boolean connectOk = false;

                // The Connection is created with id 0; its send binder and remote id are filled
                // only by the callback below.
                conn = new Connection();
                conn.setConnId(0);
                conn.setConnOnRecv(new IConnOnRecv(conn));
                conn.setConnOnDeath(new IConnDeathRecipient(conn));

                try {
                     // The acceptor invokes the inline stub during this call, so
                     // nativeNewConnection fires before connectOk is known.
                     connectOk = connOfAccept.connectOrAccept(serverName, conn.getConnId(), conn.getConnOnRecv(), new IConnectorOrAcceptor.Stub() {
                        @Override
                        public boolean connectOrAccept(byte[] data, int remoteConnectId, IConnection connForSend, IConnectorOrAcceptor connOfAccept) throws RemoteException {
                        
                           Log.d(TAG, "recv connection");
                           conn.setRemoteConnId(remoteConnectId);
                           conn.setConnForSend(connForSend);
                           conn.linkToDeath();
                           // Reported only after linkToDeath succeeds; if it throws, the exception
                           // goes back to the acceptor instead.
                           nativeNewConnection(nativeNewConnectionCallback, connectorHandle, conn);
                           return true;
                        }

                     });
                 } catch (RemoteException e) {
                 }

                // false comes from the acceptor when no listener is active or no native acceptor
                // matched the data; a RemoteException above also leaves it false.
                if (!connectOk) {
                   nativeConnectFailed(nativeConnectFailedCallback, connectorHandle);
                }
              }

              @Override
              public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "onServiceDisconnected");
              }

              @Override
              public void onNullBinding(ComponentName name) {
                Log.d(TAG, "onNullBinding");
              }

              @Override
              public void onBindingDied(ComponentName name) {
                Log.d(TAG, "onBindingDied");
                // A dead binding is reported like a refused connect, while onServiceDisconnected
                // and onNullBinding only log.
                nativeConnectFailed(nativeConnectFailedCallback, connectorHandle);
              }

          };
        }

        // From API 29, ServiceConnection callbacks run on this single background thread instead of
        // the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            Log.d(TAG, "Executor Connect");
            return context.bindService(intent, Context.BIND_AUTO_CREATE, executor, connector);
        }

        return context.bindService(intent, connector, Context.BIND_AUTO_CREATE);
    }


    public void setNativeNewConnectionCallback(long nativeNewConnectionCallback) {
        this.nativeNewConnectionCallback = nativeNewConnectionCallback;
    }

    public void setNativeConnectFailedCallback(long nativeConnectFailedCallback) {
        this.nativeConnectFailedCallback = nativeConnectFailedCallback;
    }

    public static native void nativeNewConnection(long self, long hConnector, Object conn);
    public static native void nativeConnectFailed(long self, long hConnector);
}
