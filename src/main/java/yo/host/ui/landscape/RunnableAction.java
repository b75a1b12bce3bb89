/*
 * Adapts a Kotlin no-argument lambda so that each invocation hands the captured Runnable to
 * LandscapeOrganizerFragment.runTask.
 */
package yo.host.ui.landscape;

import kotlin.jvm.functions.Function0;

public final class RunnableAction implements Function0 {
    public final Runnable runnable;

    public RunnableAction(final Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final Object invoke() {
        LandscapeOrganizerFragment.runTask(this.runnable);
        return null;
    }
}
