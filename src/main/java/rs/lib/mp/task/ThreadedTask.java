/*
 * Runs doRun inside a CoroutineTaskExecution. When execution completes, the task ends with done,
 * or with the base errorFinish if an error was recorded. errorFinish is overridden to only store
 * the error, so calling it from doRun defers error reporting until completion.
 */
package rs.lib.mp.task;

import rs.lib.mp.RsError;
import rs.lib.mp.util.SystemUtils;

public abstract class ThreadedTask extends Task2 {
    public CoroutineTaskExecution execution;
    private RsError pendingError;

    public abstract void doRun();

    private final void threadRun() {
        this.doRun();
    }

    protected void doCancel() {
        SystemUtils.processQueue();
        this.execution.cancel();
    }

    protected void doStart() {
        SystemUtils.processQueue();
        this.execution = new CoroutineTaskExecution(new ExecutionCallbacks() {
            protected void onExecute() {
                ThreadedTask.this.threadRun();
            }

            protected void onComplete() {
                RsError error = ThreadedTask.this.pendingError;
                if (error != null) {
                    // super is required, because this class's errorFinish only stores the error
                    // and would never finish the task.
                    ThreadedTask.super.errorFinish(error);
                } else {
                    ThreadedTask.this.done();
                }

            }
        });
        this.execution.run();
    }

    public void errorFinish(RsError error) {
        this.pendingError = error;
    }

    public final CoroutineTaskExecution getExecution() {
        return this.execution;
    }

    public final void setExecution(CoroutineTaskExecution execution) {
        this.execution = execution;
    }
}
