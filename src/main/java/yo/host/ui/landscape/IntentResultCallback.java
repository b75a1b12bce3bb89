package yo.host.ui.landscape;

import android.content.Intent;

import kotlin.z.c.l_2;

/**
 * Adapts a one-argument Kotlin function to the fragment's intent handler; the return value is
 * always null.
 */
public final class IntentResultCallback implements l_2 {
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
