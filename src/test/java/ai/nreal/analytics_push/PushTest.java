/*
 * Robolectric tests of push handling. preInit registers the test Handler class with
 * PushMessageHandlerFactory. A NebulaMessagingService subclass is then started with an intent
 * carrying message extras, and the tests check the posted notification and the PushMessage handed
 * to the handler. The handler is built by reflection, so it shares state with the tests through
 * the static fields enabled and got, which reset clears after each test.
 */
package ai.nreal.analytics_push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.analytics_push.push.NebulaMessagingService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The tests expect the service to create this channel with high importance, and the handler
     * builds its notification on it.
     */
    private static final String CH = "ai.nreal.nebula.messaging";
    /**
     * These fields are static because the factory builds a new Handler through the no-argument
     * constructor on each call, so instance fields would not be visible to the test.
     */
    static boolean enabled = true;
    static final List<PushMessage> got = new ArrayList<>();

    public static class Handler implements IPushMessageHandler {
        /**
         * Records every message it receives so the tests can check its fields.
         */
        public void onMessageReceive(PushMessage m) { got.add(m); }

        public Notification getNotification(Context c, PushMessage m) {
            // Builds the notification from the message's title and text; the tests read them back
            // from the posted notification's extras.
            return new Notification.Builder(c, CH).setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(m.getTitle()).setContentText(m.getText()).build();
        }

        /**
         * When this returns false, the service posts nothing and doesn't call onMessageReceive.
         */
        public boolean isPushEnable(Context c) { return enabled; }
    }

    public static class Service extends NebulaMessagingService {
        /**
         * sendNotification has an empty body here, yet the tests still find one notification
         * posted when push is enabled.
         */
        protected void sendNotification() {}
    }

    @After
    public void reset() {
        enabled = true;
        got.clear();
        // Clearing the registration means factoryFailsWithoutUsableHandlerClass starts with no
        // handler class.
        PushMessageHandlerFactory.setMessageHandlerClass(null);
    }

    /**
     * Registers the handler, then delivers an intent with message_id m1, the given title and body,
     * and an extra key k. It returns the service's NotificationManager so that its shadow can list
     * what was posted.
     */
    private static NotificationManager push(String title, String body) {
        Context app = RuntimeEnvironment.getApplication();
        AnalyticsPushInitializer.preInit(app, Handler.class);
        Intent i = new Intent(app, Service.class).putExtra("message_id", "m1").putExtra("title", title)
                .putExtra("body", body).putExtra("k", "v");
        Service s = Robolectric.buildService(Service.class, i).create().startCommand(0, 1).get();
        return s.getSystemService(NotificationManager.class);
    }

    @Test
    public void preInitRegistersHandlerAndInitAnalyticsReachesFirebase() {
        Context app = RuntimeEnvironment.getApplication();
        AnalyticsPushInitializer.preInit(app, Handler.class);
        // Each call returns a fresh instance of the registered class.
        assertTrue(PushMessageHandlerFactory.getPushMessageHandler() instanceof Handler);
        AnalyticsPushInitializer.initAnalytics(app);
        // The first Firebase log line after initAnalytics sets a session timeout of 3600000 ms,
        // which is one hour.
        assertEquals("setSessionTimeoutDuration 3600000", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }

    @Test
    public void pushIsPostedAndHandedToHandler() {
        NotificationManager nm = push("Hi", "Text");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(CH).getImportance());
        List<Notification> n = shadowOf(nm).getAllNotifications();
        assertEquals(1, n.size());
        assertEquals(CH, n.get(0).getChannelId());
        assertEquals("Hi", n.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", n.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, got.size());
        // The id, title and text are copied from the message_id, title and body extras.
        assertEquals("m1 Hi Text", got.get(0).getMessageId() + " " + got.get(0).getTitle() + " " + got.get(0).getText());
    }

    @Test
    public void dataOnlyPushIsPostedAndHandedToHandler() {
        // A message without title or body is still posted once and handed on with null title and
        // text.
        assertEquals(1, shadowOf(push(null, null)).getAllNotifications().size());
        assertEquals("m1 null null", got.get(0).getMessageId() + " " + got.get(0).getTitle() + " " + got.get(0).getText());
    }

    @Test
    public void disabledPushIsDropped() {
        enabled = false;
        // With push disabled, nothing is posted and the handler gets nothing.
        assertTrue(shadowOf(push("Hi", "Text")).getAllNotifications().isEmpty());
        assertTrue(got.isEmpty());
    }

    @Test
    public void factoryFailsWithoutUsableHandlerClass() {
        // Throws when no class is registered, and also when the class has no no-argument
        // constructor, because the reflective failure is wrapped in a RuntimeException.
        assertThrows(RuntimeException.class, PushMessageHandlerFactory::getPushMessageHandler);
        PushMessageHandlerFactory.setMessageHandlerClass(NoDefault.class);
        assertThrows(RuntimeException.class, PushMessageHandlerFactory::getPushMessageHandler);
    }

    /**
     * Extending Handler satisfies the factory's type bound, while the int-only constructor makes
     * reflective construction fail.
     */
    public static class NoDefault extends Handler {
        public NoDefault(int x) {}
    }
}
