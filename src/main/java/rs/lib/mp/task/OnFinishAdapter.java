/*
 * Adapts a Kotlin one-argument function to FinishCallback by invoking it with the finish event.
 */
package rs.lib.mp.task;

import kotlin.jvm.functions.Function1;

public final class OnFinishAdapter implements Task2.FinishCallback {
    final Function1 function;


    public void onFinish(TaskEvent event) {
        this.function.invoke(event);
    }

    OnFinishAdapter(Function1 function) {
        this.function = function;
    }
}
