/*
 * Tests timing on the main looper. MinuteTimer ticks at its delay up to an optional repeat count,
 * with stop and reset; ScheduledTask merges repeated resume calls into one run; and the shared
 * Deferrer runs work in passes. advance idles the main looper for a number of milliseconds so that
 * posted delays elapse.
 */
package rs.lib.mp.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.deferred.Deferrer;
import rs.lib.mp.deferred.ScheduledTask;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    @Before
    public void setUp() {
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void timerTicksItsRepeatCountThenStops() {
        // With a 100 ms delay and a repeat count of 3, ticks come at 100 and 200 ms by 250 ms, the
        // third at 300 ms, and then the timer stops.
        MinuteTimer timer = new MinuteTimer(100, 3);
        int[] ticks = {0};
        timer.onTick.addListener(e -> ticks[0]++);
        timer.start();
        advance(250);
        assertEquals(2, ticks[0]);
        advance(1000);
        assertEquals(3, ticks[0]);
        assertFalse(timer.isRunning());
    }

    @Test
    public void stoppedTimerTicksNoMoreAResetOneCountsFromNow() {
        MinuteTimer timer = new MinuteTimer(100);
        int[] ticks = {0};
        timer.onTick.addListener(e -> {
            // The listener stops the timer on its second tick, so 1000 ms yields only 2 ticks.
            if (++ticks[0] == 2) timer.stop();
        });
        timer.start();
        advance(1000);
        assertEquals(2, ticks[0]);
        timer.start();
        advance(50);
        // Reset at 50 ms restarts the delay, so there is no tick by 110 ms and the next comes at
        // 150 ms, 100 ms after the reset.
        timer.reset();
        assertEquals(0, timer.getCurrentCount());
        advance(60);
        assertEquals(2, ticks[0]);
        advance(50);
        assertEquals(3, ticks[0]);
        timer.stop();
        // After stop, reset does not start the timer again.
        timer.reset();
        advance(1000);
        assertEquals(3, ticks[0]);
    }

    @Test
    public void scheduledTaskRunsOncePerBatchOfRequests() {
        int[] runs = {0};
        ScheduledTask task = new ScheduledTask(() -> runs[0]++, "test", PlatformUtils.getSharedFactory());
        // Two resume calls before the looper runs lead to a single run.
        task.resume();
        task.resume();
        assertTrue(task.isRunning());
        advance(10);
        assertEquals(1, runs[0]);
        task.resume();
        // run2 runs the pending request at once, and the queued run is then dropped.
        task.run2();
        assertEquals(2, runs[0]);
        advance(10);
        assertEquals(2, runs[0]);
        task.resume();
        // dispose drops the pending request, so it never runs.
        task.dispose();
        advance(10);
        assertEquals(2, runs[0]);
    }

    /** Work posted by queued work runs on a later pass, unless the queue is flushed again. */
    @Test
    public void deferrerRunsChainedWorkOnLaterPasses() {
        Deferrer deferrer = PlatformUtils.getSharedFactory().getDeferrer();
        List<String> log = new ArrayList<>();
        deferrer.post(() -> {
            log.add("first");
            deferrer.post(() -> log.add("second"));
            return null;
        });
        deferrer.flush();
        assertEquals(List.of("first"), log);
        deferrer.flush();
        assertEquals(List.of("first", "second"), log);
    }
}
