/*
 * Robolectric tests that check analytics reach Firebase Analytics by reading back messages logged
 * under the FirebaseAnalytics tag through ShadowLog. One test drives the activity's button A, the
 * trigger seek bar and a failing connection, and checks that their events pass through
 * AnalyticsProxy and stop once the proxy is released. Another binds AnalyticsService directly and
 * calls each IAnalyticsService method. The last two check the tables in UserPropertyConverter for
 * serial numbers, device models and glass type codes.
 */
package ai.nreal.analytics_push;

import static ai.nreal.analytics_push.UserPropertyConverter.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.analytics.service.IAnalyticsService;
import ai.nreal.cloudxrclient.CloudXRActivity;
import ai.nreal.cloudxrclient.Launcher;
import ai.nreal.cloudxrclient.R;
import android.app.Dialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * This is the expected line for a touch-down on button A. The logged bundle keys appear in
     * alphabetical order, as the map case below also shows.
     */
    private static final String BTN = "logEvent cloudxr_button_a {content_type=string, item_id=cloudxr_button,"
            + " item_name=cloudxr_button_a, item_variant=down}";

    /**
     * Returns the message of every entry under that tag, in log order. The tests compare whole
     * lists, so any extra, missing or reordered event fails.
     */
    private static List<String> fa() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Sends a single ACTION_DOWN at 0,0 straight to the view, which is where item_variant=down in
     * the expected line comes from.
     */
    private static void pressA(CloudXRActivity a) {
        a.findViewById(R.id.nr_button_a).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void appEventsReachFirebaseThroughBoundService() throws Exception {
        // Starts with no proxy, so every event counted here has to come through the binding made
        // while the activity launches.
        AnalyticsProxy.release();
        CloudXRActivity a = Launcher.launch().get();
        Launcher.run(a, 1);
        // Pressing A and then setting the trigger seek bar to 85 yield the first two expected
        // events. The trigger progress is logged as value=0.85 with item_variant=move.
        pressA(a);
        ((SeekBar) a.findViewById(R.id.nr_button_comprehensive_trigger)).setProgress(85);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.server_ip)).setText("127.0.0.1");
        d.findViewById(R.id.cnt_button_go).performClick();
        String failed = "logEvent Failed to connect to CloudXR server {item_id=cloudxr_connection_failed,"
                + " item_name=Failed to connect to CloudXR server}";
        // Polls up to 50 times with 100 ms pauses, about 5 seconds, running Launcher each pass,
        // until the failure event has been logged.
        for (int i = 0; i < 50 && !fa().contains(failed); i++) {
            Thread.sleep(100);
            Launcher.run(a, 1);
        }
        List<String> sent = asList(BTN, "logEvent cloudxr_button_trigger {content_type=float, item_id=cloudxr_button,"
                + " item_name=cloudxr_button_trigger, item_variant=move, value=0.85}", failed);
        // Exactly these three events must be logged, in this order.
        assertEquals(sent, fa());
        // After release, a further press must add nothing to the log.
        AnalyticsProxy.release();
        pressA(a);
        assertEquals(sent, fa());
    }

    @Test
    public void binderOverloadsReachFirebase() throws Exception {
        // Calls the service's binder without going through the activity or AnalyticsProxy.
        IAnalyticsService s = IAnalyticsService.Stub.asInterface(
                Robolectric.setupService(AnalyticsService.class).onBind(null));
        Bundle b = new Bundle();
        b.putString("k", "v");
        b.putInt("n", 3);
        // Map.of has no fixed order, yet the expected line lists a before b.
        s.logEventWithMap("map", Map.of("b", "2", "a", "1"));
        s.logEventWithBundle("bundle", b);
        s.logEventWithBoolean("bool", "p", true);
        s.logEventWithInt("int", "p", 7);
        s.logEventWithDouble("double", "p", 2.5);
        s.logEventWithString("string", "p", "x");
        s.logEventWithValue("value", "y");
        s.logEvent("plain");
        // The event logged while collection is disabled is missing from the expected list, but
        // both toggle calls appear in it.
        s.setAnalyticsCollectionEnabled(false);
        s.logEvent("dropped");
        s.setAnalyticsCollectionEnabled(true);
        s.resetAnalyticsData();
        s.setUserId("u1");
        s.setUserProperty("platform", "LG");
        // The int in the bundle is logged next to the string. Each typed overload stores its value
        // under the given parameter name, logEventWithValue uses the key value, and plain logEvent
        // logs an empty bundle.
        assertEquals(asList("logEvent map {a=1, b=2}", "logEvent bundle {k=v, n=3}", "logEvent bool {p=true}",
                "logEvent int {p=7}", "logEvent double {p=2.5}", "logEvent string {p=x}", "logEvent value {value=y}",
                "logEvent plain {}", "setAnalyticsCollectionEnabled false", "setAnalyticsCollectionEnabled true",
                "resetAnalyticsData", "setUserId u1", "setUserProperty platform=LG"), fa());
    }

    @Test
    public void serialNumberRules() {
        // Null, empty and these short forms all map to InternalTest.
        for (String sn : asList(null, "", "s1", "A1", "B1", "F1", "No_1", "NREAL1"))
            assertEquals(sn, "InternalTest", getPropertyFromSN(sn));
        for (String sn : asList("NR80900534X", "NR80900599XYZ"))
            assertEquals(sn, "RealUsers", getPropertyFromSN(sn));
        assertEquals("LGUPlusDemo", getPropertyFromSN("NR80900531X"));
        // Each UNKNOWN case is a near miss of an accepted number: another digit, a letter where a
        // digit goes, no trailing character, or another first letter.
        for (String sn : asList("NR80900533X", "NR80900532X", "NR80900534", "NR8090053aX", "NR809006341", "XR80900534X"))
            assertEquals(sn, "UNKNOWN", getPropertyFromSN(sn));
    }

    @Test
    public void platformAndGlassRules() {
        // ShadowBuild.setModel changes Build.MODEL. Each of these models gives the first value,
        // while the same model without its trailing N falls back to the other.
        for (String m : asList("LM-G900N", "LM-V500N", "LM-F100N", "SM-F916N", "SM-N981N", "SM-N986N")) {
            ShadowBuild.setModel(m);
            assertEquals(m, "LG", getPlatformProperty());
        }
        ShadowBuild.setModel("LM-G900");
        assertEquals("Nreal", getPlatformProperty());
        // Only codes 1 and 2 have names; 0 and 3 give null.
        assertEquals("light", getGlassType(1));
        assertEquals("air", getGlassType(2));
        assertNull(getGlassType(0));
        assertNull(getGlassType(3));
    }
}
