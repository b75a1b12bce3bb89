package yo.host.ui.landscape;

import kotlin.z.c.l_2;

/**
 * Forwards an error message string to the fragment's error handler.
 */
public final class StringCallback implements l_2 {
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
