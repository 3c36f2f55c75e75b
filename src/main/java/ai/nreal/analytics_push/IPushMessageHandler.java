/*
 * Callbacks that handle a received PushMessage, build its Notification and report whether push is
 * enabled.
 */
package ai.nreal.analytics_push;

import android.app.Notification;
import android.content.Context;

public interface IPushMessageHandler {
    void onMessageReceive(PushMessage message);

    Notification getNotification(Context context, PushMessage message);

    boolean isPushEnable(Context context);
}
