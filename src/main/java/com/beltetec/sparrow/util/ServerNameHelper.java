/*
 * Finds a server app's package name through a broadcast handshake. The server side calls
 * StartReceiver, which registers a ServiceReceiver on a long-lived handler thread; it answers
 * every request broadcast with its own package name. The client side calls GetServerName, which
 * registers a temporary ClientReceiver, broadcasts requests, and blocks on a semaphore that each
 * reply releases. The result travels through the static service_package_name, which every lookup
 * resets and every reply overwrites.
 */
package com.beltetec.sparrow.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/****
 * ServerNameHelper.StartReceiver(context) registers a receiver on its own thread that answers server name requests
 * ServerNameHelper.StopReceiver(context) will stop it
 *
 * ServerNameHelper.GetServerName(context) asks for the server package name by broadcast
 */
public class ServerNameHelper {
    private static final String TAG = "ServerHelper";
    private static ServiceReceiver mServiceReceiver;
    private static HandlerThread serverNameThread = null;

    private static String service_package_name = "";

    public static void StartReceiver(Context context) {
        Log.w(TAG, "StartReceiver created:" + (mServiceReceiver != null));
        // The thread is created once and never quit, so StopReceiver leaves it running and a later
        // StartReceiver reuses it.
        if(serverNameThread == null) {
            serverNameThread = new HandlerThread("NRSvrName");
            serverNameThread.start();
        }
        Log.w(TAG, "run on thread:" + serverNameThread.getThreadId());
        synchronized (ServerNameHelper.class) {
            // Holding the class lock makes repeated StartReceiver calls register only one
            // receiver.
            if (mServiceReceiver == null) {
                mServiceReceiver = new ServiceReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(SERVER_RECEIVER_ID);
                // Binding the handler to the dedicated looper makes onReceive run on that thread
                // instead of the main thread.
                Handler myHandler  = new Handler( serverNameThread.getLooper());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // No broadcast permission is given, and the receiver is exported, so a request
                    // from any app gets an answer.
                    context.registerReceiver(mServiceReceiver, filter, null, myHandler, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(mServiceReceiver, filter, null, myHandler);
                }
            }
        }
    }
    public static void StopReceiver(Context context) {
        Log.w(TAG, "StopReceiver created:" + (mServiceReceiver != null));
        synchronized (ServerNameHelper.class) {
            if (mServiceReceiver != null) {
                // The context should be the one used in StartReceiver; unregistering a receiver
                // unknown to it throws IllegalArgumentException.
                context.unregisterReceiver(mServiceReceiver);
                mServiceReceiver = null;
            }
        }
    }


    public static final String CLIENT_RECEIVER_ID = "ai.nreal.sparrow.util.action.ClientReceiver";
    public static final String CLIENT_RECEIVER_MSGNAME = "clientName";
    public static final String SERVER_RECEIVER_ID = "ai.nreal.sparrow.util.action.ServiceReceiver";
    public static final String SERVER_RECEIVER_MSGNAME = "serverName";
    // Only apps holding this signature permission (declared in the manifest) can answer with a server name.
    public static final String SERVER_NAME_PERMISSION = "ai.nreal.sparrow.util.permission.ServerName";
    /**
     * With these values a lookup that gets no reply blocks for about 5 × 1 = 5 seconds.
     */
    public static final int CLIENT_TRY_TIMES = 5;
    public static final int CLIENT_WAIT_SECONDS = 1;


    public static String GetServerName(Context context) {
        // Cleared first so a lookup with no reply returns an empty string rather than an earlier
        // result.
        service_package_name = "";
        HandlerThread ht = new HandlerThread("getSvrName");
        ht.start();
        Handler myHandler  = new Handler( ht.getLooper());

        // It starts with zero permits, so each tryAcquire waits until a reply releases one.
        Semaphore blockLock = new Semaphore(0);
        ClientReceiver mClientReceiver = new ClientReceiver(blockLock);
        IntentFilter filter = new IntentFilter();
        filter.addAction(CLIENT_RECEIVER_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only broadcasts from senders holding this permission reach the client receiver.
            context.registerReceiver(mClientReceiver, filter, SERVER_NAME_PERMISSION, myHandler, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mClientReceiver, filter, SERVER_NAME_PERMISSION, myHandler);
        }

        // The loop never stops early: all five requests are sent even after a reply has arrived.
        for(int i = 0; i < CLIENT_TRY_TIMES; i++) {
            // The request is posted to the helper thread rather than sent from the caller, which
            // may be blocked in tryAcquire.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction(SERVER_RECEIVER_ID);
                    intent.putExtra(CLIENT_RECEIVER_MSGNAME, context.getPackageName());
                    context.sendBroadcast(intent);
                }
            });

            try{
                // A late reply leaves a spare permit. If the reply to request 1 arrives after 1.2
                // s, iteration 1 times out and iteration 2 acquires at once.
                if(!blockLock.tryAcquire(CLIENT_WAIT_SECONDS, TimeUnit.SECONDS)) {
                    Log.w(TAG, "Timeout while get server name");
                }
            }catch (Exception e){
                Log.w(TAG, "exception while get server name");
                e.printStackTrace();
            }
        }
        // Unregistering before quitSafely means replies that come after the loop are ignored.
        context.unregisterReceiver(mClientReceiver);
        // quitSafely still runs request runnables that are already queued, then stops the looper.
        ht.quitSafely();

        Log.w(TAG, "Get server is:" + service_package_name);
        return service_package_name;
    }


    /**
     * ClientReceiver :用于客户端接收发送端设置的广播
     *
     */
    public static class ClientReceiver extends BroadcastReceiver {
        private Semaphore mSemaphore;
        ClientReceiver(Semaphore sem){
            mSemaphore = sem;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getExtras() != null && intent.getExtras().get(SERVER_RECEIVER_MSGNAME) != null) {
                // When several replies arrive, the last one wins; toString also accepts extras
                // that are not strings.
                service_package_name = intent.getExtras().get(SERVER_RECEIVER_MSGNAME).toString();
            } else {
                Log.w(TAG, "receive error msg");
            }

            if(mSemaphore != null) {
                mSemaphore.release();
            } else {
                Log.w(TAG, "receive other server msg?");
            }
        }
    }

    /**
     * ServiceReceiver :用于接收消息的 BroadcastReceiver
     *
     */
    public static class ServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getExtras() != null && intent.getExtras().get(CLIENT_RECEIVER_MSGNAME) != null) {
                // The requester's name is only logged; the reply goes to every registered client,
                // not just to this requester.
                Log.d(TAG, "Asked by:" + intent.getExtras().get(CLIENT_RECEIVER_MSGNAME).toString());
            } else {
                Log.d(TAG, "Asked by unknown");
            }

            Intent reply = new Intent();
            reply.setAction(CLIENT_RECEIVER_ID);
            reply.putExtra(SERVER_RECEIVER_MSGNAME, context.getPackageName());
            context.sendBroadcast(reply);
        }
    }
}
