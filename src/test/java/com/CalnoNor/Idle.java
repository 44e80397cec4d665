package com.CalnoNor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowPausedLooper;

/** Idling helpers for Robolectric's default PAUSED looper mode. */
public final class Idle {
    private Idle() {}

    private static final long STEP_MS = 20;

    /**
     * Runs the main looper until {@code done} is true. Background threads (loopj's pool,
     * Picasso's dispatcher) post to the main looper, but in PAUSED mode nothing runs until the
     * test thread idles it. poll() blocks (really) until something is posted or the step elapses;
     * idleFor() then advances Robolectric's fake clock by the same step so that delayed messages
     * (Picasso's 200 ms batching, retry delays; on background HandlerThreads too) come due.
     */
    public static void mainLooperUntil(BooleanSupplier done, long timeoutMs) {
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        while (true) {
            main.idle();
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > deadline) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            main.poll(STEP_MS);
            main.idleFor(Duration.ofMillis(STEP_MS));
        }
    }
}
