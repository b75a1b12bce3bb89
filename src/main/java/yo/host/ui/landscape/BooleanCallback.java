/*
 * Adapts a Kotlin one-argument lambda to the fragment: each invocation casts its argument to
 * Boolean and passes it to onProgressCallback.
 */
package yo.host.ui.landscape;

import kotlin.jvm.functions.Function1;

public final class BooleanCallback implements Function1 {
    public final LandscapeOrganizerFragment fragment;

    public BooleanCallback(final LandscapeOrganizerFragment landscapeOrganizerFragment) {
        this.fragment = landscapeOrganizerFragment;
    }

    @Override
    public final Object invoke(final Object o) {
        this.fragment.onProgressCallback((Boolean) o);
        return null;
    }
}
