package app.core.timeout;

import rs.lib.mp.RsError;
import rs.lib.mp.deferred.ThreadController;
import rs.lib.mp.task.Task2;

/**
 * A task whose work, doRun(), runs on a thread of its own. doRun reports a failure by setting
 * threadError and its outcome through setResult; the task then finishes on the thread that
 * started it, with the error if there is one. Made with a delay and no doRun of its own, it only waits that long.
 */
public class TimeoutTask<T> extends Task2 {
    protected volatile RsError threadError;
    private volatile T result;
    private long myDelaySec;

    public TimeoutTask() {
    }

    public TimeoutTask(long delaySec) {
        myDelaySec = delaySec;
    }

    protected void doRun() {
        try {
            Thread.sleep(myDelaySec * 1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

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
