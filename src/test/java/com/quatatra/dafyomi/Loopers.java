package com.quatatra.dafyomi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Volley, the app's worker threads and the stand-in server answer on other threads, and deliver on the
 * main looper, which Robolectric runs only while a test idles it.
 */
public final class Loopers {

    private Loopers() {
    }

    /** Idles the main looper until done holds, for 15 seconds at most. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // idle() runs only tasks due now and never advances the clock, so delayed posts stay
            // queued.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Once done holds, a last idle runs whatever the final delivery posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
