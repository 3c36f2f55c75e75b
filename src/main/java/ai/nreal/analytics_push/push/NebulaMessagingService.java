package ai.nreal.analytics_push.push;

import ai.nreal.analytics_push.IPushMessageHandler;
import ai.nreal.analytics_push.PushMessage;
import ai.nreal.analytics_push.PushMessageHandlerFactory;
import ai.nreal.log.Log;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract FCM service: it logs each incoming message and posts it on its own channel, using the
 * notification built by the push handler. Subclasses must implement sendNotification().
 */
public abstract class NebulaMessagingService extends FirebaseMessagingService {

    private static final String TAG = NebulaMessagingService.class.getSimpleName();

    //region role
    //channel Id for the Fcm
    private static final String CHANNEL_ID = "ai.nreal.nebula.messaging";
    //channel name for the Fcm
    private static final String CHANNEL_NAME = "Nebula";

    private NotificationManager notificationManager;
    //endregion
    private IPushMessageHandler pushMessageHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before any notify() call on Android O and later. Re-creating it
        // with the same ID does not change an existing channel's importance, so a new
        // IMPORTANCE_HIGH value only takes effect on fresh installs.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel =
                new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setShowBadge(true);
        notificationManager.createNotificationChannel(notificationChannel);

        // Fetched once per service instance. handleIntent and sendNotification rely on it being
        // non-null.
        pushMessageHandler = PushMessageHandlerFactory.getPushMessageHandler();

    }

    /**
     * Called when the messaging token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "Refreshed token");
        super.onNewToken(token);
    }

    /**
     * Called when message is received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "NebulaMessagingService: onMessageReceived");
        Log.i(TAG, "From: " + remoteMessage.getFrom());
        Log.i(TAG, "MessageId: " + remoteMessage.getMessageId());
        Log.i(TAG, "MessageType: " + remoteMessage.getMessageType());
        Log.i(TAG, "data: " + mapToString(remoteMessage.getData()));
        Log.i(TAG, "getNotification: " + remoteMessage.getNotification());
        Log.i(TAG, "Priority: " + remoteMessage.getPriority());
        Log.i(TAG, "Ttl: " + remoteMessage.getTtl());
        Log.i(TAG, "SentTime: " + remoteMessage.getSentTime());
        Log.i(TAG, "CollapseKey: " + remoteMessage.getCollapseKey());
        this.sendNotification(remoteMessage);
    }

    //region onMessageReceived
    private String mapToString(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        for (String key : map.keySet()) {
            builder.append(key).append(": ").append(map.get(key)).append(",");
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }
    //endregion

    //region onStartCommand
    @Override
    protected Intent getStartCommandIntent(Intent intent) {
        Log.i(TAG, "NebulaMessagingService: getStartCommandIntent");
        return super.getStartCommandIntent(intent);
    }
    //endregion

    //region handleIntentOnMainThread
    @Override
    public boolean handleIntentOnMainThread(Intent intent) {
        Log.i(TAG, "NebulaMessagingService: handleIntentOnMainThread");
        return super.handleIntentOnMainThread(intent);
    }
    //endregion

    //region onHandleIntent
    @Override
    public void handleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        final StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            sb.append(key).append(":").append(bundle.get(key)).append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        Log.i(TAG, "NebulaMessagingService: handleIntent action: "+intent.getAction()+ "   extras: "+sb.toString());
        // When push is disabled, the intent is only logged. The base class, which dispatches to
        // onMessageReceived, never sees it.
        if (pushMessageHandler.isPushEnable(this)) {
            super.handleIntent(intent);
        }
    }
    //endregion

    //region send notification
    private void sendNotification(RemoteMessage remoteMessage) {
        // Only the message ID, title and body are carried over to the handler.
        PushMessage pushMessage = new PushMessage();
        pushMessage.setMessageId(remoteMessage.getMessageId());
        // A data-only message has no notification part, and its title and text stay null.
        if (remoteMessage.getNotification() != null) {
            pushMessage.setTitle(remoteMessage.getNotification().getTitle());
            pushMessage.setText(remoteMessage.getNotification().getBody());
        }
        // The notification is posted before the handler is told of the message.
        Notification notification = pushMessageHandler.getNotification(this, pushMessage);
        notificationManager.notify(createID(), notification);
        pushMessageHandler.onMessageReceive(pushMessage);
    }
    //endregion

    //region create notification id
    private static int lastID;

    private int createID(){
        // The ID comes from day of month and time to the second. For example, the 15th at
        // 13:45:09 gives "15134509", which is 15134509. The largest value, 31235959, fits in an
        // int. Each ID is above the last one, so two messages in one second keep both notifications.
        Date now = new Date();
        lastID = Math.max(Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.US).format(now)), lastID + 1);
        return lastID;
    }
    //endregion

    protected abstract void sendNotification();
}
