/*
 * Runs one file purge task at a time and keeps a shared composite queue of other running tasks.
 * schedulePurge cancels any previous purge and records the new one as current. It starts that
 * purge at once when the queue is idle, or after the queue's finish signal otherwise. Once a purge
 * starts, a finish listener clears the current task, and createTimeout can wrap the current task
 * in a timeout that reports a stall.
 */
package app.download;

import app.core.DebugLog;
import k.a.timeout.TimeoutTask;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task2;

public final class FilePurgeManager {
    /**
     * Static, so every caller shares it; it is null when no purge is pending or running.
     */
    private static Task2 currentTask;
    public static final FilePurgeManager instance = new FilePurgeManager();
    private static final CompositeTask queue = new CompositeTask();

    private FilePurgeManager() {
    }

    static {
        queue.setWatcher(true);
    }

    public static final void purge(FilePurgeManager manager) {
        manager.startPurge();
    }

    public static final void setCurrentTask(FilePurgeManager manager, Task2 task) {
        currentTask = task;
    }

    private final void startPurge() {
        DebugLog.logDebug("FilePurgeManager.purge()");
        Task2 task = this.currentTask;
        // A start goes ahead only for a task that exists and is neither running nor finished; each
        // other case throws.
        if (task == null) {
            throw new IllegalStateException("Required value was null.");
        }
        if (!task.isRunning()) {
            if (!task.isFinished()) {
                task.onFinishSignal.addOnceListener(new PurgeFinishedListener());
                task.start();
                return;
            } else {
                throw new IllegalStateException("purge task finished");
            }
        }
        throw new IllegalStateException("purge task running");
    }

    public final TimeoutTask createTimeout() {
        Task2 task = this.currentTask;
        if (task != null) {
            // Waits 5000 ms, that is five seconds, before the timeout signal fires.
            TimeoutTask timeout = new TimeoutTask(5000L, task);
            timeout.finishIfIdle = true;
            timeout.timeoutSignal.addOnceListener(new PurgeTimeoutListener());
            return timeout;
        }
        return null;
    }

    public final void addTask(Task2 task) {
        // Only tasks that are already running may join the queue; otherwise the task's text is set
        // as a crash-report key before throwing.
        if (task.isRunning()) {
            queue.add(task);
        } else {
            Crashlytics.Companion.setKey("task", task.toString());
            throw new IllegalStateException("Task is not running");
        }
    }

    public final CompositeTask getQueue() {
        return queue;
    }

    public final void schedulePurge(Task2 purgeTask) {
        Task2 task = this.currentTask;
        if (task != null) {
            task.cancel();
        }
        this.currentTask = purgeTask;
        CompositeTask compositeTask = queue;
        if (!compositeTask.isRunning()) {
            startPurge();
        } else {
            // Each call made while the queue runs adds its own once listener for the queue's
            // finish.
            compositeTask.onFinishSignal.addOnceListener(new PurgeReplacementListener(purgeTask));
        }
    }
}
