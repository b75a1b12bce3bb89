/*
 * Runs a task's work on a supplied Executor. Starting hands a prebuilt Runnable to the executor.
 * That Runnable skips everything if the task was cancelled, otherwise calls doRun and posts
 * completion back through the task's thread controller. Subclasses keep their output with
 * setResult.
 */
package rs.lib.mp.task;

import java.util.concurrent.Executor;


public abstract class ExecutorTask<T extends Object> extends Task2 {
    private final Executor executor;
    private Runnable onExecute;
    private T result;


    protected abstract void doRun();

    protected void doStart() {
        this.executor.execute(this.onExecute);
    }

    public ExecutorTask(Executor executor) {
        super();
        this.executor = executor;
        this.onExecute = new Runnable() {
            public final void run() {
                if (!ExecutorTask.this.isCancelled()) {
                    ExecutorTask.this.doRun();
                    ExecutorTask.this.getThreadController().post(new rs.lib.mp.Task2() {
                        public void run() {
                            // Guards against calling done on a task that already finished in the
                            // meantime, for example through cancel, which done would record as an
                            // error.
                            if (!ExecutorTask.this.isFinished()) {
                                ExecutorTask.this.done();
                            }

                        }
                    });
                }

            }

        };
    }

    public final Executor getExecutor() {
        return this.executor;
    }

    public final T getResult() {
        return this.result;
    }

    public final void setResult(T result) {
        this.result = result;
    }
}
