/*
 * Drives a WaitScreenController with ListenerTasks that the test ends by hand, and counts
 * readyEvent to see when each wait ends. The first test gives it a task through startTask. It then
 * watches tasks with the flag true, which leave the screen hidden, and only the end of the latest
 * watched task counts. The second test watches a task that had already ended.
 */
package yo.host.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import rs.lib.gl.AppGlRenderer;
import rs.lib.mp.task.ListenerTask;

/**
 * The wait screen skin's rules: it covers the stage while the task it watches runs (not for a task
 * run from a gesture), it is ready again when that task ends, and a task it no longer watches ends
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class WaitScreenControllerTest {
    @Test
    public void coversTheStageWhileItsTaskRunsAndOnlyItsLatestTaskEndsTheWait() {
        if (SystemContext.getInstance() == null) {
            SystemContext.initialize(RuntimeEnvironment.getApplication());
        }
        WaitScreenController skin = new WaitScreenController(new AppGlRenderer(new GLSurfaceView(RuntimeEnvironment.getApplication()), "test"));
        skin.start();
        int[] ready = {0};
        skin.readyEvent.addListener(e -> ready[0]++);

        ListenerTask task = new ListenerTask();
        skin.startTask(task, false);
        assertTrue(task.isRunning());
        // While the task runs, isReady reads true; it turns false once the task ends, as the
        // checks after done() show.
        assertTrue(skin.isReady());
        assertTrue(skin.getScreen().isVisible());
        assertSame(task, skin.getScreen().getTask());
        task.done();
        assertFalse(skin.isReady());
        assertEquals(1, ready[0]);

        // Hides the screen at once, so the next check shows whether watching the swipe task brings
        // it back.
        skin.getScreen().instantFadeOut();
        ListenerTask swipe = new ListenerTask();
        skin.watchTask(swipe, true);
        assertFalse(skin.getScreen().isVisible());

        ListenerTask latest = new ListenerTask();
        skin.watchTask(latest, true);
        // Watching latest replaced swipe, so the end of swipe fires no readyEvent and the count
        // stays at 1.
        swipe.done();
        assertTrue(skin.isReady());
        assertEquals(1, ready[0]);
        latest.done();
        assertFalse(skin.isReady());
        assertEquals(2, ready[0]);
    }

    @Test
    public void aTaskThatEndedBeforeItIsWatchedEndsTheWait() {
        if (SystemContext.getInstance() == null) {
            SystemContext.initialize(RuntimeEnvironment.getApplication());
        }
        WaitScreenController skin = new WaitScreenController(new AppGlRenderer(new GLSurfaceView(RuntimeEnvironment.getApplication()), "test"));
        skin.start();
        int[] ready = {0};
        skin.readyEvent.addListener(e -> ready[0]++);

        ListenerTask task = new ListenerTask();
        task.start();
        task.done();
        // The task ended before it was watched, so watchTask itself has to end the wait and fire
        // readyEvent once.
        skin.watchTask(task, true);
        assertFalse(skin.isReady());
        assertEquals(1, ready[0]);
    }
}
