/*
 * Drives CloudXRActivity's on-screen controls with synthetic touch events under Robolectric and
 * checks which native calls each gesture produces, by reading back the lines logged under
 * "CloudXRClient". setUp launches the activity, runs it for one second and clears the log, so
 * every test starts from an empty log. log() returns and clears what has built up since the last
 * read, which lets a test assert in stages. Small helpers build touches (t, tap, at), read the
 * resource a view was drawn from (res) and fetch dialog widgets, and openPose reaches the
 * pose-offset dialog through the teleport button.
 */
package ai.nreal.cloudxrclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * The activity under test, created again for each test by setUp.
     */
    CloudXRActivity a;

    @Before
    public void setUp() {
        a = Launcher.launch().get();
        // One second of looper time lets start-up work posted to the main and native loopers
        // finish before any control is touched. The clear that follows drops the start-up lines,
        // so each expected list holds only the test's own calls.
        Launcher.run(a, 1);
        ShadowLog.clear();
    }

    static void t(View v, int action, float x, float y) {
        // Down time, event time and meta state are all 0. Going through dispatchTouchEvent lets
        // the view's own touch and click handling see the event as it would see a real touch.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void tap(View v) {
        // A down then an up at the same point, with no long click between them, is what these
        // tests treat as a short press.
        t(v, MotionEvent.ACTION_DOWN, 1, 1);
        t(v, MotionEvent.ACTION_UP, 1, 1);
    }

    // touch a seek bar at fraction f of its track
    static void at(SeekBar s, int action, float f) {
        // Maps a fraction to an x inside the padded track. For example, with 20 px of padding on
        // each side and a width of 240, f = .5 gives 20 + .5 × 200 = 120.
        t(s, action, s.getPaddingLeft() + f * (s.getWidth() - s.getPaddingLeft() - s.getPaddingRight()), 10);
    }

    static List<String> L(String... s) {
        return Arrays.asList(s);
    }

    static List<String> log() {
        List<String> l = new ArrayList<>();
        // Only the "CloudXRClient" tag is read. Clearing after each read makes successive calls
        // return separate slices of the log.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("CloudXRClient")) l.add(i.msg);
        ShadowLog.clear();
        return l;
    }

    static int res(View v) {
        // An ImageView is checked by its drawable and any other view by its background. The result
        // is the resource id the shadow recorded when that drawable was created, so tests can
        // compare it with R.drawable values.
        return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
    }

    static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static SeekBar bar(AlertDialog d, int id) {
        return d.findViewById(id);
    }

    AlertDialog openPose() {
        tap(a.nr_Button_Teleport);
        // Failing here, rather than later, points at the teleport tap if it stops opening the
        // dialog.
        assertTrue(a.poseDialog.isShowing());
        return a.poseDialog;
    }

    @Test
    public void buttonsAndRecenterReachNative() {
        tap(a.nr_Button_A);
        tap(a.nr_Button_B);
        tap(a.nr_Button_System);
        tap(a.nr_Button_Reset);
        // The expected ids are A = 1, B = 2 and System = 4, each sent as a down and then an up. A
        // short press on reset gives only resetController, with no button down or up.
        assertEquals(L("updateButtonDown id=1", "updateButtonUp id=1", "updateButtonDown id=2", "updateButtonUp id=2",
                "updateButtonDown id=4", "updateButtonUp id=4", "resetController"), log());
        t(a.nr_Button_Reset, MotionEvent.ACTION_DOWN, 1, 1);
        // A long click between the down and the up on reset yields resetWorld, and the up still
        // yields resetController afterwards.
        a.nr_Button_Reset.performLongClick();
        t(a.nr_Button_Reset, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(L("resetWorld", "resetController"), log());
    }

    @Test
    public void holdingAAndMenuTogglesHandTrackingWhileBothHeld() {
        // Long clicks without an ACTION_DOWN log no updateButtonDown. Holding A and then System
        // emits a single toggleHandTracking.
        a.nr_Button_A.performLongClick();
        a.nr_Button_System.performLongClick();
        assertEquals(L("toggleHandTracking"), log());
        t(a.nr_Button_A, MotionEvent.ACTION_UP, 1, 1);
        t(a.nr_Button_System, MotionEvent.ACTION_UP, 1, 1);
        // The same pair held in the other order emits toggleHandTracking again, as the expected
        // log below shows.
        a.nr_Button_System.performLongClick();
        a.nr_Button_A.performLongClick();
        t(a.nr_Button_A, MotionEvent.ACTION_UP, 1, 1);
        t(a.nr_Button_System, MotionEvent.ACTION_UP, 1, 1);
        // Here A is released before System is held, so there is no toggle: only A's up is logged,
        // and the last System long click adds nothing.
        a.nr_Button_A.performLongClick();
        t(a.nr_Button_A, MotionEvent.ACTION_UP, 1, 1);
        a.nr_Button_System.performLongClick();
        assertEquals(L("updateButtonUp id=1", "updateButtonUp id=4", "toggleHandTracking", "updateButtonUp id=1",
                "updateButtonUp id=4", "updateButtonUp id=1"), log());
    }

    @Test
    public void triggerDragSendsAnalogAndSpringsBack() {
        SeekBar s = a.nr_Comprehensive_Trigger;
        at(s, MotionEvent.ACTION_DOWN, 0);
        at(s, MotionEvent.ACTION_MOVE, .8f);
        // The drawable switches between 0.80 and 0.85. Both positions are sent as
        // updateAnalogInput with id 0.
        assertEquals(R.drawable.nr_trigger_background, res(s));
        at(s, MotionEvent.ACTION_MOVE, .85f);
        assertEquals(R.drawable.nr_trigger_progress, res(s));
        // Release snaps progress to 0, sends 0.00 twice and then button up 24. The initial down at
        // 0 sent button down 24 but no analog value.
        at(s, MotionEvent.ACTION_UP, .85f);
        assertEquals(0, s.getProgress());
        assertEquals(R.drawable.nr_trigger_background, res(s));
        assertEquals(L("updateButtonDown id=24", "updateAnalogInput id=0 value=0.80", "updateAnalogInput id=0 value=0.85",
                "updateAnalogInput id=0 value=0.00", "updateAnalogInput id=0 value=0.00", "updateButtonUp id=24"), log());
    }

    @Test
    public void joystickMapsToAxesOnlyWhileTouched() {
        View j = a.joystick;
        // The coordinates assume the joystick's centre is at (100, 100). Axis 1 is x and axis 2 is
        // y, each from −1 to 1: the centre gives 0, 0; the left edge (0, 100) gives −1 on axis 1;
        // the top (100, 0) gives +1 on axis 2, so up is positive. The move after release logs
        // nothing.
        t(j, MotionEvent.ACTION_DOWN, 100, 100);
        t(j, MotionEvent.ACTION_MOVE, 0, 100);
        t(j, MotionEvent.ACTION_MOVE, 100, 0);
        t(j, MotionEvent.ACTION_UP, 100, 0);
        t(j, MotionEvent.ACTION_MOVE, 200, 100);
        assertEquals(L("updateButtonDown id=32", "updateAnalogInput id=1 value=0.00", "updateAnalogInput id=2 value=0.00",
                "updateAnalogInput id=1 value=-1.00", "updateAnalogInput id=2 value=0.00",
                "updateAnalogInput id=1 value=0.00", "updateAnalogInput id=2 value=1.00",
                "updateAnalogInput id=1 value=0.00", "updateAnalogInput id=2 value=0.00", "updateButtonUp id=32"), log());
    }

    @Test
    public void touchLockIgnoresInputUntilReleasedAtHalf() {
        SeekBar p = a.nr_Mistouch_Protection;
        at(p, MotionEvent.ACTION_DOWN, .4f);
        at(p, MotionEvent.ACTION_MOVE, .75f);
        assertEquals(R.drawable.nr_slider_progress, res(a.mistouch_inner_background));
        // Released past half, the slider snaps to 100 and the lock turns on, showing
        // launching_background over the screen. The drag at .75 had already switched the inner
        // background to the progress drawable.
        at(p, MotionEvent.ACTION_UP, .75f);
        assertEquals(100, p.getProgress());
        assertEquals("Touch lock: on", a.mistouch_protection_text.getText().toString());
        assertEquals(View.VISIBLE, a.launching_background.getVisibility());
        SeekBar s = a.nr_Comprehensive_Trigger;
        // While the lock is on, a trigger drag still resets to 0. Neither taps nor long clicks on
        // any control reach native code.
        at(s, MotionEvent.ACTION_DOWN, .5f);
        at(s, MotionEvent.ACTION_UP, .9f);
        assertEquals(0, s.getProgress());
        for (View v : new View[] {a.nr_Button_A, a.nr_Button_B, a.nr_Button_System, a.nr_Button_Reset, a.joystick,
                a.nr_Button_Teleport}) {
            tap(v);
            v.performLongClick();
        }
        // Null shows that the teleport presses never opened the dialog.
        assertNull(a.poseDialog);
        assertEquals(L(), log());
        at(p, MotionEvent.ACTION_DOWN, .75f);
        // Released at .5, the slider snaps to 0 and the lock turns off.
        at(p, MotionEvent.ACTION_UP, .5f);
        assertEquals(0, p.getProgress());
        assertEquals(R.drawable.nr_slider_background, res(a.mistouch_inner_background));
        assertEquals("Touch lock: off", a.mistouch_protection_text.getText().toString());
        assertEquals(View.INVISIBLE, a.launching_background.getVisibility());
        tap(a.nr_Button_A);
        assertEquals(L("updateButtonDown id=1", "updateButtonUp id=1"), log());
        // A plain press and release at .6, with no drag, turns the lock back on. The outcome rests
        // on the release position: .5 gives off, while .6 and .75 give on.
        at(p, MotionEvent.ACTION_DOWN, .6f);
        at(p, MotionEvent.ACTION_UP, .6f);
        assertEquals(View.VISIBLE, a.launching_background.getVisibility());
    }

    @Test
    public void poseOffsetSetSendsSliderValuesAndSavesThem() {
        AlertDialog d = openPose();
        assertEquals("Rightwards 0.00 m", text(d, R.id.rightwards));
        assertEquals("Upwards 0.00 m", text(d, R.id.upwards));
        assertEquals("Backwards 1.50 m", text(d, R.id.backwards));
        // The labels imply offset = (progress − 50) / 25 metres on every axis. So 75 gives 1.00,
        // 25 gives −1.00 and 100 gives 2.00; the sign picks the direction word
        // (Rightwards/Leftwards, Upwards/Downwards, Backwards/Forwards).
        bar(d, R.id.x_offset_slider).setProgress(75);
        bar(d, R.id.y_offset_slider).setProgress(25);
        bar(d, R.id.z_offset_slider).setProgress(100);
        assertEquals("Rightwards 1.00 m", text(d, R.id.rightwards));
        assertEquals("Downwards 1.00 m", text(d, R.id.upwards));
        assertEquals("Backwards 2.00 m", text(d, R.id.backwards));
        d.findViewById(R.id.offset_button_set).performClick();
        // Set sends all three offsets with rc=0, closes the dialog and stores the values in prefs.
        // The default of 9 in getFloat makes a missing key fail the check.
        assertEquals(L("setPoseOffset x=1.00 y=-1.00 z=2.00 rc=0"), log());
        assertFalse(d.isShowing());
        assertEquals(1f, a.prefs.getFloat("cxr_x_offset", 9), 1e-5);
        assertEquals(-1f, a.prefs.getFloat("cxr_y_offset", 9), 1e-5);
        assertEquals(2f, a.prefs.getFloat("cxr_z_offset", 9), 1e-5);
    }

    @Test
    public void poseOffsetDialogReopensSavedValuesAndHandlesRejectResetCancel() {
        AlertDialog d = openPose();
        bar(d, R.id.x_offset_slider).setProgress(25);
        bar(d, R.id.y_offset_slider).setProgress(75);
        bar(d, R.id.z_offset_slider).setProgress(25);
        List<String> labels = L("Leftwards 1.00 m", "Upwards 1.00 m", "Forwards 1.00 m");
        assertEquals(labels, L(text(d, R.id.rightwards), text(d, R.id.upwards), text(d, R.id.backwards)));
        d.findViewById(R.id.offset_button_set).performClick();
        // Reopening shows the saved values, both in the labels and in the slider progress.
        d = openPose();
        assertEquals(labels, L(text(d, R.id.rightwards), text(d, R.id.upwards), text(d, R.id.backwards)));
        assertEquals(25, bar(d, R.id.x_offset_slider).getProgress());
        // Discards the lines left by the set click.
        log();
        // A direct call with x = 5, beyond the 2 m the sliders can reach, comes back with rc=1. A
        // toast reports it, the saved x stays −1 and the open dialog is closed.
        a.setPoseOffset(5f, 0, 0);
        assertEquals(L("setPoseOffset x=5.00 y=0.00 z=0.00 rc=1"), log());
        assertEquals("Offset out of range", ShadowToast.getTextOfLatestToast());
        assertEquals(-1f, a.prefs.getFloat("cxr_x_offset", 9), 1e-5);
        assertFalse(d.isShowing());
        d = openPose();
        // Reset sends resetPoseOffset and closes the dialog. Cancel only closes it, with no native
        // call.
        d.findViewById(R.id.offset_button_reset).performClick();
        assertEquals(L("resetPoseOffset"), log());
        assertFalse(d.isShowing());
        d = openPose();
        d.findViewById(R.id.offset_button_cancel).performClick();
        assertFalse(d.isShowing());
        assertEquals(L(), log());
    }
}
