package app.core.timeout;

import rs.lib.mp.RsError;
import rs.lib.mp.deferred.ThreadController;
import rs.lib.mp.task.Task2;

/**
 * A task whose work, doRun(), runs on a thread of its own. doRun reports a failure by setting
 * threadError and its outcome through setResult; the task then finishes on the thread that
 * started it, with the error if there is one.
 */
public abstract class TimeoutTask<T> extends Task2 {
    protected volatile RsError threadError;
    private volatile T result;

    protected abstract void doRun();

    public final T getResult() {
        return result;
    }

    public final void setResult(T result) {
        this.result = result;
    }

    @Override
    protected void doStart() {
        final ThreadController controller = getThreadController();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doRun();
                } catch (RuntimeException e) {
                    RsError error = new RsError("error", "Task failed");
                    error.setInternalMessage(String.valueOf(e));
                    threadError = error;
                }
                controller.post(() -> {
                    if (isCancelled() || isFinished()) {
                        return null;
                    }
                    if (threadError != null) {
                        errorFinish(threadError);
                    } else {
                        done();
                    }
                    return null;
                });
            }
        }, "TimeoutTask " + getName());
        thread.start();
    }
}
