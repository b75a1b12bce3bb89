/*
 * Wraps a SkinLoader and a Task2 as a no-argument Kotlin function. Its invocation reports the task
 * to onTaskDone and returns null.
 */
package yo.host.skin;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.task.Task2;

public final class TaskDoneCallback implements Function0 {
    public final SkinLoader target;
    public final Task2 arg;

    public TaskDoneCallback(SkinLoader target, Task2 arg) {
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final Object invoke() {
        this.target.onTaskDone(this.arg);
        return null;
    }
}
