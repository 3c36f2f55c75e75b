/*
 * Exercises the binder-based connection layer end to end in one process. Acceptor runs as a
 * listening service, a Connector binds to it by package and name, and both sides then exchange
 * messages and file descriptors. Progress is observed through the native callbacks logged under
 * "nr_loader". await polls for them while idling the main looper, because they arrive
 * asynchronously.
 */
package com.beltetec.framework.net.binder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BinderTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Class.forName initialises CloudXRActivity before any binder class is used.
        Class.forName("ai.nreal.cloudxrclient.CloudXRActivity");
        app = RuntimeEnvironment.getApplication();
    }

    private Acceptor bind() {
        Acceptor a = Robolectric.setupService(Acceptor.class);
        // The acceptor's own binder is registered for its component, so that bindService from
        // Connector reaches this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Acceptor.class), a.onBind(null));
        return a;
    }

    private static String await(String part) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep, about five seconds in all, idling the main
        // looper each round so posted callbacks can run. It returns the first matching line, so an
        // earlier line with the same text also satisfies a later wait.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("nr_loader")) if (l.msg.contains(part)) return l.msg;
            Thread.sleep(10);
        }
        throw new AssertionError("no " + part + " in nr_loader log");
    }

    private Connection connect(long h, String name) throws Exception {
        Connector c = new Connector();
        // The name bytes travel to the acceptor. The handle h comes back in the native callbacks
        // as connector=h, which is how await finds this connection's outcome.
        assertTrue(c.connect(app, app.getPackageName(), name.getBytes(), h));
        await("connector=" + h);
        // The Connection is held in a private field and read by reflection.
        Field f = Connector.class.getDeclaredField("conn");
        f.setAccessible(true);
        return (Connection) f.get(c);
    }

    private static Connection acceptorSide(Connection conn) throws Exception {
        // The sending side's binder is the acceptor's IConnOnRecv in this same process, so its
        // callback field is the acceptor-side Connection.
        Connection acc = ((IConnOnRecv) conn.getConnForSend()).callback;
        // The inner await finds the handle logged with the name data. The outer await then waits
        // until that handle is posted with this connection's id, so the acceptor has registered
        // the connection before the test uses acc.
        await("nativePostNewConnection handle=" + await("data=name handle=").split("handle=")[1] + " connId=" + acc.getConnId());
        return acc;
    }

    @Test
    public void connectorReachesListeningAcceptorAndBothSidesExchange() throws Exception {
        Acceptor.startListen(app);
        assertEquals(Acceptor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Without a second argument, startListen runs the service in the foreground with a
        // notification.
        assertNotNull(shadowOf(bind()).getLastForegroundNotification());
        Connection conn = connect(42, "name");
        Connection acc = acceptorSide(conn);
        int id = acc.getConnId();
        // Acceptor-side callbacks carry self=0, conn=0 and the connection's id; connector-side
        // callbacks carry connId=0.
        assertTrue(await("nativePreNewConnection").endsWith(" connId=" + id + " connection=" + acc));
        assertEquals("nativeNewConnection self=0 connector=42 connection=" + conn, await("nativeNewConnection"));
        assertTrue(conn.sendMessage("hello".getBytes()));
        await("nativeOnMessage self=0 conn=0 connId=" + id + " data=hello");
        assertTrue(acc.sendMessage("back".getBytes()));
        await("nativeOnMessage self=0 conn=0 connId=0 data=back");
        // An fd of −1 is sent along with its data and arrives as −1.
        assertTrue(acc.sendFd(-1, "nofd".getBytes()));
        await("nativeOnFd self=0 conn=0 connId=0 fd=-1 data=nofd");
        // Closing from the connector side removes the acceptor's connection.
        conn.close();
        await("nativeRemoveConnection self=0 conn=0 connId=" + id);
        Acceptor.stopListen(app);
    }

    @Test
    public void deathRemovesAndNoListenerOrEmptyNameIsRefused() throws Exception {
        // With a second argument of 1, the service runs without a foreground notification. The
        // later plain startListen starts no new service.
        Acceptor.startListen(app, 1);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(bind()).getLastForegroundNotification());
        Acceptor.startListen(app);
        assertNull(shadowOf(app).getNextStartedService());
        Connection acc = acceptorSide(connect(42, "name"));
        acc.getConnOnDeath().binderDied();
        await("nativeRemoveConnection self=0 conn=0 connId=" + acc.getConnId());
        // Two listens need two stopListen calls, and only the second one stops the service.
        Acceptor.stopListen(app);
        assertNull(shadowOf(app).getNextStoppedService());
        Acceptor.stopListen(app);
        assertNotNull(shadowOf(app).getNextStoppedService());
        // With no listener, or with an empty name, connect still returns true, but native code
        // receives nativeConnectFailed for that handle.
        connect(7, "name");
        assertEquals("nativeConnectFailed self=0 connector=7", await("connector=7"));
        Acceptor.startListen(app);
        connect(8, "");
        assertEquals("nativeConnectFailed self=0 connector=8", await("connector=8"));
        Acceptor.stopListen(app);
    }
}
