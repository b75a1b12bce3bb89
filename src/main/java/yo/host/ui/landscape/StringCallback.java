/*
 * Adapts a Kotlin one-argument lambda to the fragment: the argument is cast to String and passed
 * to onErrorCallback.
 */
package yo.host.ui.landscape;

import kotlin.jvm.functions.Function1;

public final class StringCallback implements Function1 {
    public final LandscapeOrganizerFragment fragment;

    public StringCallback(final LandscapeOrganizerFragment landscapeOrganizerFragment) {
        this.fragment = landscapeOrganizerFragment;
    }

    @Override
    public final Object invoke(final Object o) {
        this.fragment.onErrorCallback((String) o);
        return null;
    }
}
