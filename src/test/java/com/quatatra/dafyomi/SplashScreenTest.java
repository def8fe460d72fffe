/*
 * Checks how the splash screen hands over to the home screen under Robolectric. One test lets the
 * settings arrive and measures the delay the splash posts on the main looper against its 3 s
 * minimum. The other makes the settings request fail. After each test, resetSettings undoes any
 * settings change made through AppStarts.
 */
package com.quatatra.dafyomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.quatatra.dafyomi.fragments.HomeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @After
    public void resetSettings() {
        AppStarts.resetSettings();
    }

    /**
     * The splash opens the home screen once the settings are in, and no sooner than 3 s after it
     * started: it posts the home screen for the rest of the 3 s.
     */
    @Test
    public void opensHomeNoSoonerThanThreeSecondsAfterItStarted() {
        // The first activity built in a run pays a one-time setup cost, and building this one
        // first keeps that cost out of elapsed.
        Robolectric.buildActivity(android.app.Activity.class).setup(); // the first screen of a run loads slowly
        long start = System.currentTimeMillis();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, AppStarts.launcherIntent())
                .setup().get();
        // Idles until the main looper holds a task scheduled later than the current uptime, which
        // is the delayed hand-over posted by the splash.
        Loopers.idleUntil(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                > SystemClock.uptimeMillis());
        long elapsed = System.currentTimeMillis() - start;
        long rest = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                - SystemClock.uptimeMillis();
        assertNull(shadowOf(splash).getNextStartedActivity());
        // rest may be at most 3000 ms and must cover whatever part of the 3 s has not passed yet.
        // For example, after 400 ms elapsed, rest must lie between 2600 and 3000.
        assertTrue(rest + " ms left after " + elapsed, rest <= 3000 && rest >= 3000 - elapsed);

        // Advancing the paused looper clock by rest - 1 ms leaves the posted task one millisecond
        // short, so no screen starts yet. The next millisecond runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest - 1));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeFragment.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void opensHomeWhenTheSettingsCannotBeFetched() {
        AppStarts.settingsUnavailable();
        Intent next = AppStarts.runSplash();
        assertEquals(HomeFragment.class.getName(), next.getComponent().getClassName());
    }
}
