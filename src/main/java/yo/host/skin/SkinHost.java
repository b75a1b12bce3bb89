package yo.host.skin;

import app.event.Signal;
import rs.lib.mp.task.Task2;

/**
 * A skin as its host drives it: the host starts it, hands it the tasks to watch, and hears when
 * its content changes or it needs a frame drawn.
 */
public abstract class SkinHost extends SkinController {
    public Signal onContentChange = new Signal();
    public Signal onRenderRequest = new Signal();

    public abstract void start();

    /**
     * Shows the skin while the task runs, starting the task if it has not started yet. With
     * fromRun the task runs behind what is on screen and no wait screen is shown.
     */
    public abstract void watchTask(Task2 task, boolean fromRun);
}
