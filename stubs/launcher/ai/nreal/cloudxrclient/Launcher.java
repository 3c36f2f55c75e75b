/*
 * Serves both as a runnable JUnit class, whose main runs start and exits with 0 on success, and as
 * the helper the tests call: launch returns a resumed CloudXRActivity with permissions granted,
 * and run advances its loopers one simulated second at a time.
 */
package ai.nreal.cloudxrclient;

import static org.robolectric.Shadows.shadowOf;

import ai.nreal.analytics_push.AnalyticsService;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for Android's launcher and system, run under Robolectric: starts CloudXRActivity as a
 * tap on the app's icon would, binds its AnalyticsService, grants the permissions it asks for and
 * lets its loopers run. It does the host's part only; the app does the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        CloudXRActivity activity = launch().get();
        run(activity, 3);
        System.out.println("Startup dialog shown: " + ShadowDialog.getLatestDialog().isShowing());
    }

    /** Starts the launcher activity with AnalyticsService bound and the permissions granted. */
    public static ActivityController<CloudXRActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands a bound service no binder of its own: the real one is bound here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AnalyticsService.class),
                Robolectric.setupService(AnalyticsService.class).onBind(null));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<CloudXRActivity> controller =
                Robolectric.buildActivity(CloudXRActivity.class, intent).setup();
        // The user grants what the app asks for; the activity resumes when the request closes.
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        controller.get().onRequestPermissionsResult(0, asked, new int[asked.length]);
        controller.pause().resume();
        return controller;
    }

    /** Lets the main looper and the native thread's looper run the given seconds of the poll. */
    public static void run(CloudXRActivity activity, int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(activity.nativeThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf(activity.nativeThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
