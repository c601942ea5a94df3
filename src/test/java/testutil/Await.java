/*
 * A polling helper for tests. Each step runs what is due on the main looper, sleeps 20 ms of real
 * time so background threads can answer, then moves the looper clock on by 20 ms and runs what
 * came due.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets main-looper work (Volley answers, posted callbacks) run in Robolectric's paused looper mode.
 * Each round also moves the looper's clock on by the 20 ms it sleeps, so delayed posts come due.
 */
public final class Await {
    private Await() {
    }

    /** Idles the main looper until cond holds; fails after 10 s. */
    public static void until(BooleanSupplier cond) {
        // The deadline is wall-clock time, so the 10 s covers real waiting, not the looper's own
        // clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            step();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
        }
    }

    /** Idles the main looper a few rounds with short sleeps. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
