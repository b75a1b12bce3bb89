/*
 * Adapts a Kotlin two-argument lambda to the fragment: the arguments are cast to View and
 * LandscapeViewItem, in that order, and passed to onCardBoundCallback.
 */
package yo.host.ui.landscape;

import android.view.View;

import kotlin.jvm.functions.Function2;

import yo.host.ui.landscape.category2.LandscapeViewItem;

public final class ViewItemActionCallback implements Function2 {
    public final LandscapeOrganizerFragment fragment;

    public ViewItemActionCallback(final LandscapeOrganizerFragment landscapeOrganizerFragment) {
        this.fragment = landscapeOrganizerFragment;
    }

    @Override
    public final Object invoke(final Object o, final Object o2) {
        this.fragment.onCardBoundCallback((View) o, (LandscapeViewItem) o2);
        return null;
    }
}
