/*
 * Robolectric tests that drive MainActivity from its launcher intent through the licence dialog,
 * brightness gestures, pause and resume, touch-detector modes and its dialogs. Each test sets its
 * starting state in the app's shared prefs file and in Settings.System, then launches the activity
 * with the helpers at the bottom. Gesture helpers build MotionEvents from the shared clock field
 * and advance it, so event times only grow within a test. Results are read back from the window's
 * screenBrightness attribute, the prefs, Settings.System and Robolectric's dialog shadows.
 */
package com.dalmevia.www.solrelix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import solreLix.touchDetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * Event time in milliseconds. swipe and tap move it forward before each gesture, so the
     * detector never sees a gesture start earlier than the one before.
     */
    private long clock = 1000;

    @Test
    public void firstLaunchShowsLicenseDialog() {
        // Nothing is saved in prefs yet, so the licence dialog must be the first thing shown.
        launch();
        Dialog licence = ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        assertNotNull(licence.findViewById(R.id.buttonAccept));
        assertNotNull(licence.findViewById(R.id.buttonDecline));
    }

    @Test
    public void acceptRelaunchesAndInitApp() {
        // Mode 1 is automatic brightness; the relaunched activity is expected to switch it to
        // manual (0).
        Settings.System.putInt(resolver, "screen_brightness", 128);
        Settings.System.putInt(resolver, "screen_brightness_mode", 1);
        ActivityController<MainActivity> first = launch();
        Dialog licence = ShadowDialog.getLatestDialog();
        licence.findViewById(R.id.buttonAccept).performClick();

        assertFalse(licence.isShowing());
        assertTrue(first.get().isFinishing());
        Intent restart = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(launchIntent().getComponent(), restart.getComponent());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The prefs and the still-automatic mode are checked after the first instance pauses,
        // before the restarted instance runs.
        first.pause();
        assertTrue(prefs().getBoolean("licenseAccepted", false));
        assertEquals(context.getString(R.string.version), prefs().getString("app_version", null));
        assertEquals(1, Settings.System.getInt(resolver, "screen_brightness_mode", -1));

        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // The restarted instance finds the licence accepted for this version, so no new dialog is
        // created.
        assertSame(licence, ShadowDialog.getLatestDialog());
        assertEquals(0, Settings.System.getInt(resolver, "screen_brightness_mode", -1));
        // No "scrn_bright" level was saved, so the window starts at full brightness.
        assertEquals(1.0f, brightness(again), 0);
        assertNotNull(again.timer);
    }

    @Test
    public void declineEndsProcessWithoutSaving() {
        launch();
        Dialog licence = ShadowDialog.getLatestDialog();
        // Decline exits with status 1 before anything is written, so the prefs file stays empty.
        assertExits(1, () -> licence.findViewById(R.id.buttonDecline).performClick());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void otherSavedVersionAsksAgain() {
        // The licence flag is set, but the saved version differs from R.string.version, so the
        // dialog appears again.
        prefs().edit().putBoolean("licenseAccepted", true).putString("app_version", "0.9.0").commit();
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void swipesSetBrightness() {
        // The expected values below show the rules: right and up raise the level, left and down
        // lower it. A long, slow swipe jumps to 0 or 1, while a short or fast one moves it by 0.1
        // and is held within 0 to 1.
        MainActivity activity = accepted(128, null).get();
        assertEquals(1.0f, brightness(activity), 0);
        swipe(activity, 160, 60, 160, 400, 340);   // long slow down
        assertEquals(0.0f, brightness(activity), 1e-6);
        swipe(activity, 200, 200, 100, 200, 100);  // short left, clamped
        assertEquals(0.0f, brightness(activity), 1e-6);
        swipe(activity, 160, 300, 160, 200, 100);  // short up
        assertEquals(0.1f, brightness(activity), 1e-6);
        swipe(activity, 20, 200, 300, 200, 280);   // long slow right
        assertEquals(1.0f, brightness(activity), 1e-6);
        swipe(activity, 100, 200, 200, 200, 100);  // short right, clamped
        assertEquals(1.0f, brightness(activity), 1e-6);
        swipe(activity, 160, 60, 160, 400, 50);    // long fast down steps
        assertEquals(0.9f, brightness(activity), 1e-6);
        swipe(activity, 300, 200, 20, 200, 280);   // long slow left
        assertEquals(0.0f, brightness(activity), 1e-6);
        swipe(activity, 160, 400, 160, 60, 340);   // long slow up
        assertEquals(1.0f, brightness(activity), 1e-6);
        swipe(activity, 200, 200, 181, 200, 50);   // under 20 px
        assertEquals(1.0f, brightness(activity), 1e-6);
    }

    @Test
    public void doubleTapToggles() {
        MainActivity activity = accepted(128, 0.5f).get();
        assertEquals(0.5f, brightness(activity), 0);
        doubleTap(activity);
        assertEquals(1.0f, brightness(activity), 0);
        doubleTap(activity);
        assertEquals(0.0f, brightness(activity), 0);
    }

    @Test
    public void pauseRestoresStartLevelAndResumeTheSavedOne() {
        ActivityController<MainActivity> controller = accepted(128, null);
        // A short left swipe lowers 1.0 to 0.9.
        swipe(controller.get(), 200, 200, 100, 200, 100);
        Timer timer = controller.get().timer;
        controller.pause();
        // java.util.Timer rejects schedule with IllegalStateException once cancelled, so this
        // proves pause cancelled the timer.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 1));
        assertEquals(0.9f, prefs().getFloat("scrn_bright", -1), 1e-6);
        // Pause puts the window back to the system level, 128 / 255, and stores 0.9 for the next
        // resume.
        assertEquals(128 / 255f, brightness(controller.get()), 1e-6);
        controller.resume();
        assertEquals(0.9f, brightness(controller.get()), 1e-6);
    }

    @Test
    public void noBrightnessSettingLeavesWindowAlone() {
        // No system brightness is set, so neither the saved 0.5 nor any gesture or pause may
        // change the window.
        ActivityController<MainActivity> controller = accepted(null, 0.5f);
        float untouched = brightness(controller.get());
        swipe(controller.get(), 300, 200, 20, 200, 280);
        doubleTap(controller.get());
        controller.pause();
        assertEquals(untouched, brightness(controller.get()), 0);
    }

    @Test
    public void touchModes() {
        MainActivity activity = accepted(128, null).get();
        // The detector is read from the activity's private field so its mode and enabled flag can
        // be changed.
        touchDetect detector = ReflectionHelpers.getField(activity, "touchDetector");
        List<Integer> seen = new ArrayList<>();
        activity.findViewById(android.R.id.content).setOnTouchListener((v, e) -> seen.add(e.getAction()));

        // In the default mode the detector rewrites the up event of a swipe to ACTION_CANCEL in
        // place, so the returned object shows it.
        assertEquals(MotionEvent.ACTION_CANCEL, swipe(activity, 20, 200, 300, 200, 280).getAction());
        assertEquals(280, touchDetect.getSwipeDistance(), 0);
        // 280 px over 28 moves of 10 ms is about 1000 px per second.
        assertEquals(1000, touchDetect.getSwipeVelocity(), 50);
        seen.clear();
        tap(activity, 1000);
        assertEquals(MotionEvent.ACTION_DOWN, (int) seen.get(0));
        // Only the DOWN of a tap reaches the content view at once; the UP arrives after the main
        // looper has run for 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(MotionEvent.ACTION_UP, (int) seen.get(seen.size() - 1));

        detector.setMode(touchDetect.MODE_TRANSPARENT);
        // In transparent mode even a swipe's up event passes unchanged.
        assertEquals(MotionEvent.ACTION_UP, swipe(activity, 300, 200, 20, 200, 280).getAction());

        detector.setMode(touchDetect.MODE_SOLID);
        // In solid mode even a lone down is cancelled, while a disabled detector leaves it alone.
        assertEquals(MotionEvent.ACTION_CANCEL, dispatch(activity, MotionEvent.ACTION_DOWN).getAction());
        detector.setEnabled(false);
        assertEquals(MotionEvent.ACTION_DOWN, dispatch(activity, MotionEvent.ACTION_DOWN).getAction());
    }

    @Test
    public void genericAlertDialog() {
        MainActivity activity = accepted(128, null).get();
        activity.showGenericAlertDialog("Saved");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.appTitle), shadowOf(alert).getTitle().toString());
        assertEquals("Saved", shadowOf(alert).getMessage().toString());
        // The dialog closes only once the main looper has run, so it is idled before the check.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
    }

    @Test
    public void errorDialog() {
        MainActivity activity = accepted(128, null).get();
        activity.showErrorDialog("Failed", false);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Failed", ((TextView) error.findViewById(R.id.textErrMessage)).getText().toString());
        error.findViewById(R.id.buttonOK).performClick();
        assertFalse(error.isShowing());

        // A fatal error builds a new dialog whose OK button reads closeApp and ends the process
        // with status 0.
        activity.showErrorDialog("Fatal", true);
        Dialog fatal = ShadowDialog.getLatestDialog();
        assertNotSame(error, fatal);
        Button ok = fatal.findViewById(R.id.buttonOK);
        assertEquals(context.getString(R.string.closeApp), ok.getText().toString());
        assertExits(0, ok::performClick);
    }

    /**
     * Used both to launch and to check the component that accept restarts with.
     */
    private Intent launchIntent() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private ActivityController<MainActivity> launch() {
        // setup takes the activity through create, start and resume, so the licence check and
        // brightness setup have already run.
        return Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("MyLocalUserPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Launches with the licence accepted in the app's own saved prefs, the system brightness at
     * the given 0 to 255 level (none when null) in manual mode, and the given saved level.
     */
    private ActivityController<MainActivity> accepted(Integer system, Float saved) {
        // commit rather than apply, so the values are written before the activity reads them on
        // launch.
        SharedPreferences.Editor editor = prefs().edit().putBoolean("licenseAccepted", true)
                .putString("app_version", context.getString(R.string.version));
        if (saved != null)
            editor.putFloat("scrn_bright", saved);
        editor.commit();
        if (system != null) {
            Settings.System.putInt(resolver, "screen_brightness", system);
            // Mode 0 is manual, so the activity starts from the given level without the licence
            // path switching the mode.
            Settings.System.putInt(resolver, "screen_brightness_mode", 0);
        }
        return launch();
    }

    private static float brightness(MainActivity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    private MotionEvent dispatch(MainActivity activity, int action) {
        // A single event at the current clock time, at the same point taps use; the clock is not
        // moved.
        MotionEvent event = MotionEvent.obtain(clock, clock, action, 160, 300, 0);
        activity.dispatchTouchEvent(event);
        return event;
    }

    /**
     * Moves from one point to the other in 10 ms steps over the given time and returns the up event.
     */
    private MotionEvent swipe(MainActivity activity, float x0, float y0, float x1, float y1, int millis) {
        // Each swipe starts one second after the last event, so it is never taken as part of a
        // previous gesture.
        long down = clock += 1000;
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // For example, 280 ms gives 28 moves, each 10 ms later and 1/28 of the way closer to the
        // end point, so the last move lands on the end point.
        int steps = millis / 10;
        for (int i = 1; i <= steps; i++) {
            clock = down + i * 10L;
            activity.dispatchTouchEvent(MotionEvent.obtain(down, clock, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
        }
        // The up event takes the time of the last move, so the gesture lasts exactly millis.
        MotionEvent up = MotionEvent.obtain(down, clock, MotionEvent.ACTION_UP, x1, y1, 0);
        activity.dispatchTouchEvent(up);
        // Runs the work the activity posted, so brightness changes are in place before the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return up;
    }

    /**
     * A 50 ms tap at (160, 300), the given time after the last event.
     */
    private void tap(MainActivity activity, long after) {
        long down = clock += after;
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 300, 0));
        clock = down + 50;
        activity.dispatchTouchEvent(MotionEvent.obtain(down, clock, MotionEvent.ACTION_UP, 160, 300, 0));
    }

    private void doubleTap(MainActivity activity) {
        tap(activity, 1000);
        // The second down comes 150 ms after the first, 100 ms after the first up.
        tap(activity, 100);
    }

    private static void assertExits(int status, Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // checkExit turns System.exit into an exception carrying its status, so the test process
        // keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int code) {
                throw new SecurityException("exit " + code);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            action.run();
            // fail throws an AssertionError, which this catch does not take, so an action that
            // returns without exiting fails the test.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit " + status, e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
