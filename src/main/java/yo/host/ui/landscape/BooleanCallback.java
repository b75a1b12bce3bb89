package yo.host.ui.landscape;

import kotlin.z.c.l_2;

/**
 * Forwards a Boolean progress flag to the fragment; a non-Boolean argument throws
 * ClassCastException.
 */
public final class BooleanCallback implements l_2 {
    public final LandscapeOrganizerFragment fragment;

    public BooleanCallback(final LandscapeOrganizerFragment landscapeOrganizerFragment) {
        this.fragment = landscapeOrganizerFragment;
    }

    @Override
    public final Object invoke(final Object o) {
        this.fragment.onProgressChanged((Boolean) o);
        return null;
    }
}
