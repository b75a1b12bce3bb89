/*
 * Supplies a "Random" category holding one item with the id "#random". Its preview shows the
 * landscape the random scheduler is on, or the one it is about to switch to. filter builds the
 * category fresh on each call, and updateThumbnail refreshes the preview of a category that filter
 * built.
 */
package yo.host.ui.landscape.repository;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import storage.res.landscape.remote.paths.ShortIdCodec;
import rs.lib.mp.locale.LocaleStrings;
import yo.host.HostManager;
import yo.host.RandomLandscapeScheduler;
import yo.host.ui.landscape.category2.CategoryViewItem;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.host.ui.landscape.filter.LandscapeItemFilter;

public final class RandomLandscapeRepository implements LandscapeItemFilter {
    public static final Companion companion = new Companion();

    /**
     * Only decides whether the category shows the new badge.
     */
    private boolean enabled;

    private final String getThumbnailUrl() {
        String currentId = getCurrentLandscapeId();
        // The preview address of the id's short id. Null when the scheduler has no current id.
        return currentId != null ? ShortIdCodec.toPreviewUrl(ShortIdCodec.toShortId(currentId)) : null;
    }

    @Override
    public List<CategoryViewItem> filter(List<CategoryViewItem> list) {
        CategoryViewItem viewItem = new CategoryViewItem("random", LocaleStrings.translate("Random"));
        if (this.enabled) {
            viewItem.showNewBadge = true;
        }
        LandscapeViewItem landscapeViewItem = new LandscapeViewItem("random", "#random");
        landscapeViewItem.previewUrl = getThumbnailUrl();
        ArrayList<LandscapeViewItem> items = new ArrayList<>(1);
        items.add(landscapeViewItem);
        viewItem.items = items;
        // Returns a new list with the category appended; the given list is left unchanged.
        return CollectionsKt.plus(list, viewItem);
    }

    public final String getCurrentLandscapeId() {
        RandomLandscapeScheduler it = HostManager.getInstance().getSessionHelper().getRandomLocations();
        String currentId = it.getCurrentId();
        String nextId = it.getNextId();
        // Once the switch time is reached and a next id exists, the next id is returned; otherwise
        // the current id is returned, which may be null.
        if (!it.isSwitchTimeReached() || nextId == null) {
            return currentId;
        }
        return nextId;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void updateThumbnail(CategoryViewItem categoryViewItem) {
        // Expects the category built by filter, whose item list holds the random item at index 0.
        categoryViewItem.items.get(0).previewUrl = getThumbnailUrl();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
