/*
 * Tests the Task2 lifecycle through ManualTask, which only finishes when the test calls succeed or
 * errorFinish. The tests cover that start and finish signals fire once, that an error outlasts a
 * late done, that cancel acts only on a running task, and how CompositeTask finishes after all its
 * children or fails with one. events collects signal names from watched tasks; JUnit makes a new
 * instance for each test, so the list starts empty.
 */
package rs.lib.mp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import rs.lib.mp.RsError;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    /** A task that finishes when told to, and counts its hooks. */
    static class ManualTask extends Task2 {
        /**
         * Counts doCancel calls so tests can see whether cancel reached the hook.
         */
        int cancels;

        @Override
        protected void doStart() {
        }

        @Override
        protected void doCancel() {
            cancels++;
        }

        void succeed() {
            done();
        }
    }

    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
    }

    private ManualTask watched() {
        ManualTask task = new ManualTask();
        task.onStartSignal.addListener(e -> events.add("start"));
        task.onFinishSignal.addListener(e -> events.add("finish"));
        return task;
    }

    @Test
    public void doneFinishesOnceWithSuccess() {
        ManualTask task = watched();
        task.start();
        assertTrue(task.isRunning());
        task.succeed();
        // The second done is ignored, so finish fires only once.
        task.succeed();
        assertEquals(List.of("start", "finish"), events);
        assertTrue(task.isSuccess());
    }

    @Test
    public void errorWithoutRetryFinishesWithTheError() {
        ManualTask task = watched();
        task.start();
        RsError error = new RsError("error", "broken");
        task.errorFinish(error);
        assertEquals(List.of("start", "finish"), events);
        assertSame(error, task.getError());
        assertFalse(task.isSuccess());
    }

    @Test
    public void aLateDoneKeepsTheErrorOfAFailedTask() {
        ManualTask task = new ManualTask();
        task.start();
        RsError error = new RsError("error", "broken");
        task.errorFinish(error);
        // A done after errorFinish leaves the error in place and the task unsuccessful.
        task.succeed();
        assertSame(error, task.getError());
        assertFalse(task.isSuccess());
    }

    @Test
    public void cancelStopsARunningTaskButNotOneNotStarted() {
        ManualTask idle = watched();
        // Cancelling a task that never started calls no hook and fires no signal.
        idle.cancel();
        assertEquals(0, idle.cancels);
        assertTrue(events.isEmpty());

        ManualTask task = watched();
        task.start();
        task.cancel();
        // The second cancel is ignored, so doCancel runs once and finish fires once.
        task.cancel();
        assertEquals(1, task.cancels);
        assertEquals(List.of("start", "finish"), events);
        assertTrue(task.isCancelled());
        assertFalse(task.isSuccess());
    }

    @Test
    public void compositeFinishesAfterItsChildrenAndFailsWithAChild() {
        CompositeTask ok = new CompositeTask();
        ManualTask a = new ManualTask(), b = new ManualTask();
        ok.add(a);
        ok.add(b);
        ok.start();
        // Idling the main looper after each step lets work the composite has queued run before the
        // next check.
        shadowOf(Looper.getMainLooper()).idle();
        a.succeed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ok.isFinished());
        b.succeed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ok.isSuccess());

        CompositeTask failing = new CompositeTask();
        ManualTask c = new ManualTask(), d = new ManualTask();
        failing.add(c);
        failing.add(d);
        failing.start();
        shadowOf(Looper.getMainLooper()).idle();
        c.errorFinish(new RsError("error", "child failed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failing.isFinished());
        // The composite takes the failing child's error, whose id is error.
        assertEquals("error", failing.getError().getId());
        // The child still running is cancelled once its sibling fails.
        assertTrue(d.isCancelled());
    }
}
