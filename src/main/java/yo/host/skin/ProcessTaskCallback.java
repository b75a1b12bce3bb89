/*
 * Wraps a SkinLoader.Runner and a Task2 as a no-argument Kotlin function. Invoking it hands the
 * task to the runner's processTask and returns null.
 */
package yo.host.skin;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.task.Task2;

public final class ProcessTaskCallback implements Function0 {
    public final SkinLoader.Runner target;
    public final Task2 arg;

    public ProcessTaskCallback(SkinLoader.Runner target, Task2 arg) {
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final Object invoke() {
        this.target.processTask(this.arg);
        return null;
    }
}
