package rs.lib.mp.deferred;

import rs.lib.mp.PlatformUtils;
import rs.lib.mp.Task2;

/**
 * Runs a callback once on a later pass of a thread controller, however many times it was asked
 * for before that (invalidate-validate). run2() does a pending run at once.
 */
public final class ScheduledTask {
    private final Task2 runnable;
    private final String name;
    private final ThreadController controller;
    private boolean isPending;
    private boolean isExecuting;
    private boolean isDisposed;

    public ScheduledTask(Task2 runnable, String name, ThreadController controller) {
        this.runnable = runnable;
        this.name = name;
        this.controller = controller;
    }

    /**
     * Runs on the calling thread's controller, or the main one.
     */
    public ScheduledTask(Task2 runnable, String name) {
        this(runnable, name, ControllerRegistry.getController() != null ? ControllerRegistry.getController() : PlatformUtils.getSharedFactory());
    }

    /**
     * Asks for a run; requests before the run merge into one.
     */
    public void resume() {
        if (this.isDisposed || this.isPending) return;
        this.isPending = true;
        this.controller.post(() -> {
            run2();
            return null;
        });
    }

    /**
     * A run is asked for or going on.
     */
    public boolean isRunning() {
        return this.isPending || this.isExecuting;
    }

    /**
     * Runs the callback now if a run is pending; the posted run then finds nothing to do. A resume
     * during the callback asks for another run.
     */
    public void run2() {
        if (!this.isPending || this.isDisposed) return;
        this.isPending = false;
        this.isExecuting = true;
        try {
            this.runnable.run();
        } finally {
            this.isExecuting = false;
        }
    }

    public void cancel() {
        this.isPending = false;
    }

    public void dispose() {
        this.isPending = false;
        this.isDisposed = true;
    }

    @Override
    public String toString() {
        return "ScheduledTask " + this.name;
    }
}
