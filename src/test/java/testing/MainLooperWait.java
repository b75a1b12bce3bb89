package testing;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * Waits for work that finishes on other threads without sleeping: runs the main looper's tasks and
 * blocks until the next one is posted (downloads, coroutines and tasks hand their results to the
 * main thread), rechecking done at least every 10 ms for results set on other threads. Fails only
 * after a minute in which nothing was posted to the main thread, so a slow machine does not fail it.
 */
public final class MainLooperWait {
    private MainLooperWait() {
    }

    public static void until(BooleanSupplier done) {
        until(done, () -> { });
    }

    /** As until(done), running eachRound (e.g. a GL frame) after the main looper's tasks each time. */
    public static void until(BooleanSupplier done, Runnable eachRound) {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        looper.idle();
        eachRound.run();
        for (int quiet = 0; !done.getAsBoolean(); ) {
            looper.poll(10);
            quiet = looper.isIdle() ? quiet + 1 : 0;
            assertTrue("nothing posted to the main thread for a minute", quiet < 6000);
            looper.idle();
            eachRound.run();
        }
    }
}
