/*
 * Shows a wait screen over the stage while one watched task runs, and reports when that task has
 * settled. watchTask moves the finish listener onto the new task, fades the screen in unless
 * fromRun is set or the task is already done, and starts the task. When the task finishes, the
 * finish listener fades the screen out if it is visible on a stage, and onSettled then dispatches
 * readyEvent and onContentChange and asks for a redraw. After dispose, both listeners are detached
 * and a finish no longer settles.
 */
package yo.host.skin;

import app.gl.GlRenderer;
import rs.lib.mp.task.Task2;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import yo.lib.gl.ui.screen.wait.WaitScreen;

/**
 * The skin that covers the stage with a wait screen while a landscape or location task runs, and
 * fades it out when the task is over.
 */
public class WaitScreenController extends Skin {
    private final GlRenderer renderer;
    private final WaitScreen screen = new WaitScreen();
    private Task2 task;
    private boolean started;
    private boolean disposed;

    /**
     * Each show or hide of the screen changes what the skin draws, so the host is told and a frame
     * is requested.
     */
    private final EventListener<Event> visibleListener = e -> {
        onContentChange.dispatch(null);
        requestRender();
    };

    /**
     * This is an anonymous class rather than a lambda so that onEvent can remove itself from the
     * task's signal through this.
     */
    private final EventListener<Event> finishListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            Task2 finished = task;
            if (finished == null) return;
            finished.onFinishSignal.removeListener(this);
            // the screen keeps the finished task: WaitScreen.setTask needs a task
            task = null;
            if (disposed) return;
            if (screen.isVisible() && screen.getStage() != null) {
                // The fade's argument is ignored; settling waits until the fade ends.
                screen.fadeOut(force -> onSettled());
            } else {
                onSettled();
            }
        }
    };

    public WaitScreenController(GlRenderer renderer) {
        this.renderer = renderer;
    }

    public WaitScreen getScreen() {
        return screen;
    }

    @Override
    public void start() {
        if (started) return;
        started = true;
        screen.onVisibleChange.addListener(visibleListener);
    }

    @Override
    public boolean isReady() {
        return task != null;
    }

    @Override
    public void watchTask(Task2 task, boolean fromRun) {
        if (this.task != null) {
            this.task.onFinishSignal.removeListener(finishListener);
        }
        this.task = task;
        task.onFinishSignal.addListener(finishListener);
        if (!fromRun && !task.isFinished()) {
            screen.setTask(task);
            screen.fadeIn(null);
        }
        if (!task.isStarted()) {
            task.start();
        }
        // If start() finished the task at once, the listener has already run and cleared
        // this.task, so this check keeps it from running twice; a task that was finished when
        // handed in is settled here.
        if (this.task == task && task.isFinished()) {
            finishListener.onEvent(null);
        }
        requestRender();
    }

    @Override
    public void dispose() {
        disposed = true;
        if (task != null) {
            task.onFinishSignal.removeListener(finishListener);
            task = null;
        }
        screen.onVisibleChange.removeListener(visibleListener);
    }

    private void onSettled() {
        readyEvent.dispatch(null);
        onContentChange.dispatch(null);
        requestRender();
    }

    private void requestRender() {
        renderer.requestRedraw();
        onRenderRequest.dispatch(null);
    }
}
