/*
 * Drives the scripts and the timer queue by hand with tick calls of given amounts, so time passes
 * only as each test says.
 */
package app.core.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.core.time.TickEvent;
import app.core.timer.TimerQueue;

/**
 * The scripts street life runs on: delays counted in ticks, lists one after another, sub-scripts
 * that end with their parent; and the timer queue that house lights switch by.
 */
public class ScriptTest {
    @Test
    public void aDelayFinishesOnceItsTimeHasPassedWhilePlaying() {
        DelayScript delay = new DelayScript(100);
        delay.start();
        delay.tick(60);
        assertTrue(delay.isRunning());
        delay.setPlay(false);
        // A paused tick must not count: otherwise 60 + 60 = 120 would reach the 100 and end the
        // delay.
        delay.tick(60);
        assertTrue("a paused delay waits", delay.isRunning());
        delay.setPlay(true);
        // 60 + 40 reaches exactly 100, so the delay ends as finished, not cancelled.
        delay.tick(40);
        assertFalse(delay.isRunning());
        assertFalse(delay.isCancelled());
    }

    @Test
    public void aListRunsItsScriptsInTurnAndCancelsTheRunningOne() {
        List<String> log = new ArrayList<>();
        ScriptList list = new ScriptList();
        list.add(new RunnableScript(() -> log.add("a")));
        DelayScript wait = new DelayScript(50);
        list.add(wait);
        list.add(new RunnableScript(() -> log.add("b")));
        list.start();
        // start runs the first script at once and stops at the delay.
        assertEquals(List.of("a"), log);
        // A 50 tick ends the delay, and the list goes on to "b" in the same tick and finishes.
        list.tick(50);
        assertEquals(List.of("a", "b"), log);
        assertFalse(list.isRunning());

        ScriptList second = new ScriptList();
        DelayScript longWait = new DelayScript(1000);
        second.add(longWait);
        second.start();
        // Cancelling the list must cancel its running child too.
        second.cancel();
        assertTrue(longWait.isCancelled());
        assertFalse(longWait.isRunning());
    }

    @Test
    public void timerQueueRunsDueEventsInOrderAndDropsCancelledOnes() {
        TimerQueue queue = new TimerQueue();
        List<String> log = new ArrayList<>();
        queue.schedule(event(200, "late", log));
        // Events are scheduled out of order; the queue must run them by their delay.
        queue.schedule(event(100, "early", log));
        TickEvent dropped = queue.schedule(event(150, "dropped", log));
        // At 120 only the 100 event is due; the 150 and 200 events stay queued.
        queue.tick(120);
        assertEquals(List.of("early:false"), log);
        // Cancelling runs the event at once with wasDropped true, without waiting for its time.
        queue.cancel(dropped);
        assertEquals(List.of("early:false", "dropped:true"), log);
        // 120 + 100 = 220 reaches the 200 event, which empties the queue.
        queue.tick(100);
        assertEquals(List.of("early:false", "dropped:true", "late:false"), log);
        assertTrue(queue.isEmpty());
    }

    private static TickEvent event(long delay, String name, List<String> log) {
        return new TickEvent(delay) {
            @Override
            public void run(boolean wasDropped) {
                log.add(name + ":" + wasDropped);
            }
        };
    }
}
