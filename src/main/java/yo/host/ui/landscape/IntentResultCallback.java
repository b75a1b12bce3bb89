/*
 * Adapts a Kotlin one-argument lambda to the fragment: the argument is cast to Intent and passed
 * to onIntentCallback.
 */
package yo.host.ui.landscape;

import android.content.Intent;

import kotlin.jvm.functions.Function1;

public final class IntentResultCallback implements Function1 {
    public final LandscapeOrganizerFragment fragment;

    public IntentResultCallback(final LandscapeOrganizerFragment landscapeOrganizerFragment) {
        this.fragment = landscapeOrganizerFragment;
    }

    @Override
    public final Object invoke(final Object o) {
        this.fragment.onIntentCallback((Intent) o);
        return null;
    }
}
