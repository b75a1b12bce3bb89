/*
 * Task base class bound to a shared executor; execute wraps a Runnable in a
 * RunnableBackgroundTask, starts it and returns the started task.
 */
package rs.lib.mp.support;

import rs.lib.mp.task.ExecutorTask;

public abstract class BackgroundTask<T> extends ExecutorTask<T> {

  public final static BackgroundTaskFactory Companion = new BackgroundTaskFactory();

  public BackgroundTask() {
    // Every instance runs on the one executor taken from the holder singleton at construction.
    super(ExecutorHolder.COMPANION.getInstance().getExecutor());
  }

  public static final <T> BackgroundTask<T> execute(Runnable r) {
    return Companion.startTask(r);
  }

  public static final class BackgroundTaskFactory {

    private BackgroundTaskFactory() {
    }

    public final <T> BackgroundTask<T> startTask(Runnable r) {
      RunnableBackgroundTask task = new RunnableBackgroundTask(r);
      task.start();
      return task;
    }
  }
}
