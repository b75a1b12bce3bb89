/*
 * Adapts a Kotlin no-argument lambda so that each invocation calls queueEditAction on the captured
 * category view holder.
 */
package yo.host.ui.landscape;

import kotlin.jvm.functions.Function0;

public final class ClosableAction implements Function0 {
    public final LandscapeOrganizerFragment.CategoryViewHolder holder;

    public ClosableAction(final LandscapeOrganizerFragment.CategoryViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final Object invoke() {
        this.holder.queueEditAction();
        return null;
    }
}
