/*
 * Sorts category view items so that groups showing the new badge come first and, among badged or
 * among unbadged ones, by ascending count.
 */
package yo.host.ui.landscape.repository;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

import yo.host.ui.landscape.category2.CategoryViewItem;

final class ItemOrderComparator<T> implements Comparator<CategoryViewItem> {
    public static final ItemOrderComparator instance = new ItemOrderComparator();

    ItemOrderComparator() {
    }

    public int compare(CategoryViewItem first, CategoryViewItem second) {
        Intrinsics.checkNotNullParameter(first, "first");
        Intrinsics.checkNotNullParameter(second, "second");
        if (first.showNewBadge && !second.showNewBadge) {
            return -1;
        }
        // Reached when both or neither carry the badge; counts 2 and 5 give -3, so the lower count
        // comes first.
        if (first.showNewBadge || !second.showNewBadge) {
            return first.count - second.count;
        }
        return 1;
    }
}
