/*
 * Checks the splash screen reached from the launcher: it shows its image, opens MainActivity after
 * about two seconds and finishes itself. It runs under Robolectric alone, with no game server.
 * Back does not end the splash early, a tap opens MainActivity at once and the delayed start then
 * adds nothing, and leaving before the delay opens nothing. Each test sleeps 2300 ms of real time,
 * past the two-second mark, before idling the main looper so that any delayed start can run.
 */
package com.pelnedor.android.xmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Builds the splash from the package's launch intent, first asserting that the launcher entry
     * point is SplashActivity.
     */
    private Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pelnedor.android.xmen");
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    @Test
    public void splashOpensMainActivityAfterTwoSecondsAndBackDoesNotAbort() throws Exception {
        Activity splash = launch();
        assertTrue(((ImageView) splash.findViewById(com.pelnedor.android.xmen.lib.R.id.imageView)).getDrawable() != null);
        // Back during the wait must not finish the splash, and idling right after shows that
        // nothing has been started yet.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());

        // 2300 ms clears the two-second delay with a margin; idling then runs the pending start,
        // and the splash is finishing.
        Thread.sleep(2300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tappingTheSplashOpensMainActivityAtOnceAndOnlyOnce() throws Exception {
        Activity splash = launch();
        ImageView image = splash.findViewById(com.pelnedor.android.xmen.lib.R.id.imageView);
        long now = SystemClock.uptimeMillis();
        // A down and up pair is a tap; MainActivity is asserted right away, without idling, so the
        // tap starts it synchronously.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        Thread.sleep(2300);
        shadowOf(Looper.getMainLooper()).idle();
        // After the delay no second start is queued, so the delayed launch does nothing once a tap
        // has opened MainActivity.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void leavingTheSplashBeforeTheTickOpensNothing() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Pausing and stopping finishes the splash; after destroy and the full delay, nothing is
        // started.
        splash.pause().stop();
        assertTrue(splash.get().isFinishing());
        splash.destroy();
        Thread.sleep(2300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
