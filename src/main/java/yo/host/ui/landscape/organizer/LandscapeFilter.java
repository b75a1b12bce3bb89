/*
 * Item predicate that picks one LandscapeViewItem by its id and its selection flag, for use where
 * an ItemTest is expected.
 */
package yo.host.ui.landscape.organizer;

import app.collect.ItemTest;

import kotlin.jvm.internal.Intrinsics;

import yo.host.ui.landscape.category2.LandscapeViewItem;

final class LandscapeFilter<T> implements ItemTest<LandscapeViewItem> {
    final String landscapeId;
    final boolean notSelected;

    // Matches the landscape with the given id whose selection is the expected one.
    @Override
    public final boolean test(LandscapeViewItem landscape) {
        // areEqual treats two nulls as equal; with notSelected false only a selected item with
        // this id passes, with true only an unselected one.
        return Intrinsics.areEqual(landscape.landscapeId, LandscapeFilter.this.landscapeId) && landscape.selected == !notSelected;
    }

    LandscapeFilter(String landscapeId, boolean notSelected) {
        this.landscapeId = landscapeId;
        this.notSelected = notSelected;
    }
}
