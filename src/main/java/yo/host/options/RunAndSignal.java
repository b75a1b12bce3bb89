/*
 * Runs an AlarmStore task on the thread that invokes it, then opens the signal that runTask is
 * blocked on.
 */
package yo.host.options;

import android.os.ConditionVariable;

import kotlin.jvm.functions.Function0;

public final class RunAndSignal implements Function0 {
	public final AlarmStore.Task task;
	public final ConditionVariable signal;

	public RunAndSignal(AlarmStore.Task task, ConditionVariable signal) {
		this.task = task;
		this.signal = signal;
	}

	public final Object invoke() {
		this.task.run();
		// Opening only after run returns ensures the result is set before the waiting caller reads
		// it.
		this.signal.open();
		return null;
	}
}
