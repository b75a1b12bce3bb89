/*
 * Background task whose whole work is one Runnable, run on the shared executor.
 */
package rs.lib.mp.support;

public final class RunnableBackgroundTask extends BackgroundTask {

  final Runnable runnable;

  RunnableBackgroundTask(Runnable runnable) {
    super();
    this.runnable = runnable;
  }

  @Override
  protected void doRun() {
      runnable.run();
  }
}
