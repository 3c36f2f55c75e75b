/*
 * Covers the app's platform glue rather than its controls: the ServerNameHelper broadcast
 * handshake, the activity's lifecycle hooks into native code, the switch back to 2D and the
 * permission helpers. Native calls are checked through the last line logged under "nr_loader", and
 * helper output through the "ServerHelper" tag, both read from ShadowLog.
 */
package ai.nreal.cloudxrclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import com.beltetec.sparrow.util.ServerNameHelper;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static String last(String tag) {
        List<String> l = logs(tag);
        // Throws an index error if nothing was logged under the tag, so a missing hook fails the
        // test right here.
        return l.get(l.size() - 1);
    }

    @Test
    public void serverNameIsAnsweredOnlyWhileReceiverRuns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerNameHelper.StartReceiver(app);
        // Starting the receiver twice must not break the handshake. The app then answers its own
        // request with its package name and logs who asked.
        ServerNameHelper.StartReceiver(app);
        assertEquals(app.getPackageName(), ServerNameHelper.GetServerName(app));
        assertTrue(logs("ServerHelper").contains("Asked by:" + app.getPackageName()));
        assertFalse(logs("ServerHelper").contains("Timeout while get server name"));

        // Once stopped, the app no longer answers its own request.
        ServerNameHelper.StopReceiver(app);
        ShadowLog.clear();
        // Another app, without the permission, answers each request with its own name.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        Context o = app.createPackageContext(other.packageName, 0);
        HandlerThread t = new HandlerThread("other");
        // The other app's receiver runs on this thread, so it can reply while GetServerName is
        // still waiting on the test thread.
        t.start();
        o.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                o.sendBroadcast(new Intent(ServerNameHelper.CLIENT_RECEIVER_ID).putExtra(ServerNameHelper.SERVER_RECEIVER_MSGNAME, other.packageName));
            }
        }, new IntentFilter(ServerNameHelper.SERVER_RECEIVER_ID), null, new Handler(t.getLooper()), Context.RECEIVER_EXPORTED);
        // The reply from com.other is not taken as the server name, and GetServerName ends in a
        // timeout. "Asked by" never appears because the app's own receiver is stopped.
        assertNotEquals(other.packageName, ServerNameHelper.GetServerName(app));
        // Stops the helper thread so that it does not outlive the test.
        t.quit();
        assertFalse(logs("ServerHelper").stream().anyMatch(m -> m.startsWith("Asked by")));
        assertTrue(logs("ServerHelper").contains("Timeout while get server name"));
    }

    @Test
    public void activityHooksReachNativeAndSystem() {
        ActivityController<CloudXRActivity> c = Launcher.launch();
        CloudXRActivity a = c.get();
        // Pause and resume each forward the activity itself to native code, which the test checks
        // through its toString in the log.
        c.pause();
        assertEquals("nativeOnActivityPaused activity=" + a, last("nr_loader"));
        c.resume();
        assertEquals("nativeOnActivityResumed activity=" + a, last("nr_loader"));

        // backTo2D must broadcast display_switch_2d with display_mode 1. The last broadcast is the
        // one taken, since start-up may have sent others.
        HelpUtils.backTo2D(a);
        List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
        Intent b = sent.get(sent.size() - 1);
        assertEquals("display_switch_2d", b.getAction());
        assertEquals(1, b.getIntExtra("display_mode", 0));

        // The rationale check follows ACCESS_NETWORK_STATE: it is false until the package manager
        // is told to show a rationale for that permission.
        assertFalse(PermissionHelper.shouldShowRequestPermissionRationale(a));
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_NETWORK_STATE, true);
        assertTrue(PermissionHelper.shouldShowRequestPermissionRationale(a));
        // Opens the app's details page in system settings, addressed by a package: URI.
        PermissionHelper.launchPermissionSettings(a);
        Intent s = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, s.getAction());
        assertEquals("package:" + a.getPackageName(), s.getDataString());

        // externalDestroy must leave the activity finishing.
        a.externalDestroy();
        assertTrue(a.isFinishing());
    }
}
