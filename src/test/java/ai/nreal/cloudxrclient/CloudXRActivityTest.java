package ai.nreal.cloudxrclient;

import static android.net.ConnectivityManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Looper;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class CloudXRActivityTest {
    /**
     * J is the tag of the Java-side log lines and N the tag of the native-side ones that the tests
     * count.
     */
    static final String J = "CloudXR Client Java", N = "CloudXRClient";
    final Application app = RuntimeEnvironment.getApplication();
    final Locale locale = Locale.getDefault();
    /**
     * The controller is kept so tests can drive pause and resume on the current activity.
     */
    ActivityController<CloudXRActivity> c;
    CloudXRActivity a;
    ServerSocket server;

    @After
    public void restore() throws Exception {
        // Some tests change the default locale, so it is put back for the tests that follow.
        Locale.setDefault(locale);
        LocaleList.setDefault(new LocaleList(locale));
        // Clears the property that makes contextInit report an error, as set in
        // nativeErrorShowsAlertAndStopsPolling.
        System.clearProperty("cxr.standin.error");
        if (server != null) server.close();
    }

    /**
     * This is a settings provider registered under each companion package's name. It always
     * returns a Theme row, and only for an authority ending in universal does it add Language=de.
     */
    public static class Settings extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor m = new MatrixCursor(new String[] {"_id", "name", "value"});
            m.addRow(new Object[] {1, "Theme", "dark"});
            if (u.getAuthority().endsWith("universal")) m.addRow(new Object[] {2, "Language", "de"});
            return m;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private CloudXRActivity launch() {
        // Before a relaunch, denies the permissions the previous activity asked for, so each new
        // launch starts with them not granted.
        if (a != null) shadowOf(app).denyPermissions(shadowOf(a).getLastRequestedPermission().requestedPermissions);
        c = Launcher.launch();
        return a = c.get();
    }

    private void tick(int n) { Launcher.run(a, n); }

    /**
     * Counts the entries under the tag whose message starts with the prefix.
     */
    private static long logs(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(start)).count();
    }

    private static void await(String start) throws InterruptedException {
        // Waits up to 100 times 50 ms, about 5 seconds, for a native-side line written by another
        // thread.
        for (int i = 0; i < 100 && logs(N, start) == 0; i++) Thread.sleep(50);
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static TextView field(int id) { return dialog().findViewById(id); }

    private String text(TextView t) { return t.getText().toString(); }

    /**
     * Fills both fields and presses Go, then idles the main looper so posted UI work such as
     * toasts runs before the asserts.
     */
    private void go(String ip, String height) {
        field(R.id.server_ip).setText(ip);
        field(R.id.hmd_height).setText(height);
        field(R.id.cnt_button_go).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets a connected active network of the given type and subtype.
     */
    private void network(int type, int subtype) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, subtype, true, true));
    }

    @Test
    public void launchWarnsAsksPermissionsAndShowsReadyDialogWithSavedPair() {
        // The saved pair must be prefilled into the dialog, with the float 1.6f shown as 1.6.
        app.getSharedPreferences("cloud_xr_prefs", 0).edit()
                .putString("cxr_last_server_ip_addr", "10.0.0.5").putFloat("cxr_last_hmd_height", 1.6f).commit();
        launch();
        // With no network set, the interface code is 0, which shows this toast.
        assertEquals(app.getString(R.string.invalid_connection_interface), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        // One tick is enough for contextInit to run with error 0 and the ready dialog to appear.
        tick(1);
        assertEquals(1, logs(N, "contextInit error=0"));
        assertEquals("Ready to connect", text(a.connection_state));
        assertTrue(a.initializationDialog.isShowing());
        assertSame(a.initializationDialog, dialog());
        assertEquals("10.0.0.5", text(field(R.id.server_ip)));
        assertEquals("1.6", text(field(R.id.hmd_height)));
        // More ticks leave the same dialog showing.
        tick(2);
        assertSame(a.initializationDialog, dialog());
    }

    @Test
    public void companionLanguageSetsLocaleElseDeviceLanguage() {
        // With Italian as the default and no companion package installed, the device language is
        // used.
        Locale.setDefault(Locale.ITALIAN);
        assertEquals("it", launch().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Installs each package with its provider in turn. The universal one supplies de, while
        // the mainland one has no Language row, so it stays on it. Launching also sets
        // Locale.getDefault.
        String[] pkgs = {"ai.nreal.nebula.universal", "ai.nreal.nebula.mainland"};
        for (String pkg : pkgs) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
            Robolectric.buildContentProvider(Settings.class).create(pkg);
            String lang = pkg.endsWith("universal") ? "de" : "it";
            Locale.setDefault(Locale.ITALIAN);
            assertEquals(lang, launch().getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertEquals(lang, Locale.getDefault().getLanguage());
        }
    }

    @Test
    public void connectSavesPairStreamsAndFollowsServer() throws Exception {
        launch();
        tick(1);
        // SO_REUSEADDR lets the port be bound again on later runs, the backlog is 1, and each
        // accept gives up after 5 seconds.
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 48010), 1);
        server.setSoTimeout(5000);
        // The test's own two sockets are queued first, so the third accepted socket belongs to the
        // client.
        Socket f = new Socket("127.0.0.1", 48010), g = new Socket("127.0.0.1", 48010);
        // The height is logged with two decimals, and the interface code is 0 because no network
        // was set.
        go("127.0.0.1", "1.7");
        tick(1);
        assertEquals("Connecting to server…", text(a.connection_state));
        assertEquals("Frame rate: 0.000 fps", text(a.fps_text));
        assertEquals("127.0.0.1", a.prefs.getString("cxr_last_server_ip_addr", ""));
        assertEquals(1.7f, a.prefs.getFloat("cxr_last_hmd_height", 0), 0);
        assertEquals(1, logs(N, "setHmdHeight 1.70"));
        assertEquals(1, logs(N, "setConnectionInterface 0"));
        assertFalse(a.initializationDialog.isShowing());
        server.accept();
        server.accept();
        Socket s = server.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        assertTrue(in.readLine().startsWith("connected 127.0.0.1"));
        // Sleeps to the next whole second so that all three frames land inside one second and the
        // rate reads 3.000. For example, a millisecond count of 12340 gives 12340 % 1000 = 340, so
        // the sleep lasts 660 ms.
        Thread.sleep(1000 - System.nanoTime() / 1000000 % 1000);
        // Each f line counts as one frame.
        s.getOutputStream().write("f\nf\nf\n".getBytes());
        Thread.sleep(1000);
        tick(1);
        assertEquals("Streaming", text(a.connection_state));
        assertEquals("Frame rate: 3.000 fps", text(a.fps_text));
        assertTrue(text(a.lat_text).matches("Latency: \\d+\\.\\d{3} ms"));
        assertEquals(View.VISIBLE, a.nr_Button_A.getVisibility());
        assertEquals(View.INVISIBLE, a.launching_background.getVisibility());
        int toasts = ShadowToast.shownToastCount();
        // Closing the server side makes the client log server closed. After three ticks there is
        // one disconnection toast, the state reads Disconnected, and the dialog is shown again
        // with the height kept.
        s.close();
        await("server closed");
        tick(3);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.disconnection_text), ShadowToast.getTextOfLatestToast());
        assertEquals("Disconnected", text(a.connection_state));
        assertTrue(a.initializationDialog.isShowing());
        assertEquals(View.INVISIBLE, a.nr_Button_A.getVisibility());
        assertEquals("1.7", text(field(R.id.hmd_height)));
        // Go connects again with the kept IP. After the server sends exit, the activity keeps
        // running until the next tick, which sets Exiting and finishes it.
        field(R.id.cnt_button_go).performClick();
        s = server.accept();
        s.getOutputStream().write("exit\n".getBytes());
        await("server sent exit");
        assertFalse(a.isFinishing());
        tick(1);
        assertEquals("Exiting", text(a.connection_state));
        assertTrue(a.isFinishing());
        s.close();
    }

    @Test
    public void badInputIsRejectedAndRefusedConnectShowsDialogAgain() throws Exception {
        launch();
        tick(1);
        int toasts = ShadowToast.shownToastCount();
        // A short IP and an empty height give two toasts, the last one about the height. The 256
        // octet and the height x are each rejected, and no attempt reaches setServerIp.
        go("10.0.0", "");
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.invalid_height_text), ShadowToast.getTextOfLatestToast());
        go("10.0.0.256", "1.7");
        assertEquals(app.getString(R.string.invalid_ip_text), ShadowToast.getTextOfLatestToast());
        go("127.0.0.1", "x");
        assertEquals(app.getString(R.string.invalid_height_text), ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 4, ShadowToast.shownToastCount());
        assertEquals(0, logs(N, "setServerIp"));
        assertTrue(a.initializationDialog.isShowing());
        // The input is valid but nothing is listening, so the connection fails. The teleport
        // touch-up opens the pose dialog in the meantime, and after the failure the connection
        // dialog returns and the pose dialog is closed.
        go("127.0.0.1", "1.7");
        a.nr_Button_Teleport.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(a.poseDialog.isShowing());
        await("connect to 127.0.0.1 failed");
        tick(1);
        assertEquals("Connection failed", text(a.connection_state));
        assertTrue(a.initializationDialog.isShowing());
        assertFalse(a.poseDialog.isShowing());
    }

    @Test
    public void wifiScanListsDeviceAndTapFillsIp() throws Exception {
        // Wi-Fi gives interface code 3 with no toast. The subnet scan fills the device list, and
        // the loop waits up to 300 times 100 ms, about 30 seconds.
        network(TYPE_WIFI, 0);
        launch();
        assertEquals(3, a.networkInterface);
        assertEquals(0, ShadowToast.shownToastCount());
        tick(1);
        ListView list = dialog().findViewById(R.id.device_list);
        for (int i = 0; i < 300 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        assertTrue(text(field(R.id.server_ip)).matches("10\\.11\\.12\\.[12]"));
    }

    @Test
    public void networkTypesMapToInterfaceCodes() {
        // Each row is network type, subtype and expected code. Ethernet gives 1, LTE and IWLAN
        // give 4, NR gives 5, and EDGE and Bluetooth give 0. Only code 0 shows the toast.
        int[][] cases = {{TYPE_ETHERNET, 0, 1}, {TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, 4},
                {TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_IWLAN, 4}, {TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, 5},
                {TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 0}, {TYPE_BLUETOOTH, 0, 0}};
        for (int[] t : cases) {
            ShadowToast.reset();
            network(t[0], t[1]);
            assertEquals(t[2], launch().networkInterface);
            assertEquals(t[2] == 0, ShadowToast.shownToastCount() == 1);
        }
    }

    @Test
    public void prepUrlTapCopiesText() {
        launch();
        tick(1);
        // Tapping the link copies its text to the clipboard and confirms with a toast.
        field(R.id.prep_url).performClick();
        assertEquals(app.getString(R.string.prep_url),
                app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.prep_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nativeErrorShowsAlertAndStopsPolling() {
        // With this property, contextInit reports error 7 with handle 0. The alert shows the code,
        // the state becomes Exiting, and CheckConnectionState polls stop, so their count stays the
        // same over three ticks. The activity finishes only when the alert's button is pressed.
        System.setProperty("cxr.standin.error", "7");
        launch();
        tick(1);
        assertEquals(1, logs(N, "contextInit error=7 handle=0"));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("7"));
        assertEquals("Exiting", text(a.connection_state));
        long polls = logs(J, "nativeThread.CheckConnectionState");
        tick(3);
        assertEquals(polls, logs(J, "nativeThread.CheckConnectionState"));
        assertFalse(a.isFinishing());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void exitButtonsFinishAndBackIsIgnored() {
        launch();
        tick(1);
        // Back is consumed without finishing. The exit button acts on touch-up, not touch-down,
        // and the dialog's exit button also finishes.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        a.nr_Button_Exit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(a.isFinishing());
        a.nr_Button_Exit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(a.isFinishing());
        launch();
        tick(1);
        field(R.id.cnt_button_exit).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void relaunchFromRecentsRestartsWithoutNativeSetup() {
        // A launch from recents finishes at once and starts a fresh launch activity, without
        // creating nativeThread or showing the interface toast.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CloudXRActivity r = Robolectric.buildActivity(CloudXRActivity.class,
                new Intent(launch).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).create().get();
        assertTrue(r.isFinishing());
        assertEquals(launch.getComponent(), shadowOf(r).getNextStartedActivity().getComponent());
        assertNull(r.nativeThread);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void pauseAndResumeReachNativeAndWakeLock() {
        launch();
        tick(1);
        // The wake lock is held while resumed. Pausing logs contextPause and releases the lock,
        // and teardownReceiver follows only after two ticks. Resume logs contextResume and takes
        // the lock again.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        c.pause();
        assertEquals(1, logs(N, "contextPause"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, logs(N, "teardownReceiver"));
        tick(2);
        assertEquals(1, logs(N, "teardownReceiver"));
        c.resume();
        assertEquals(1, logs(N, "contextResume"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A pause followed at once by resume and a single tick leaves the teardown count at one.
        c.pause().resume();
        tick(1);
        assertEquals(1, logs(N, "teardownReceiver"));
    }
}
