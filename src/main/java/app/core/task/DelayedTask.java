package app.core.task;

import kotlin.Unit;
import rs.lib.mp.task.Task2;

/**
 * A task whose work is one synchronous step, doRun: started, it posts the step to its thread
 * controller, runs it there and finishes unless the step finished it already. T is the type of its
 * result, for subclasses that keep one.
 */
public abstract class DelayedTask<T> extends Task2 {
    protected abstract void doRun();

    @Override
    protected void doStart() {
        getThreadController().post(() -> {
            if (isCancelled() || isFinished()) return Unit.INSTANCE;
            doRun();
            if (!isFinished()) {
                done();
            }
            return Unit.INSTANCE;
        });
    }
}
