/*
 * Adapts a Kotlin no-argument lambda so that each invocation calls the fragment's onToolbarLaidOut
 * with the boolean fixed at construction.
 */
package yo.host.ui.landscape;

import kotlin.jvm.functions.Function0;

public final class SetFlagAction implements Function0 {
    public final LandscapeOrganizerFragment fragment;
    public final boolean flag;

    public SetFlagAction(final LandscapeOrganizerFragment landscapeOrganizerFragment, final boolean b) {
        this.fragment = landscapeOrganizerFragment;
        this.flag = b;
    }

    @Override
    public final Object invoke() {
        this.fragment.onToolbarLaidOut(this.flag);
        return null;
    }
}
