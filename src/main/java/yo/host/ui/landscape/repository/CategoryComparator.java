/*
 * Orders category view items by ascending typeCode, using the difference of the two codes, so a
 * negative result puts cat1 first; both arguments are null-checked first.
 */
package yo.host.ui.landscape.repository;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

import yo.host.ui.landscape.category2.CategoryViewItem;

final class CategoryComparator<T> implements Comparator<CategoryViewItem> {
    public static final CategoryComparator instance = new CategoryComparator();

    CategoryComparator() {
    }

    public int compare(CategoryViewItem cat1, CategoryViewItem cat2) {
        Intrinsics.checkNotNullParameter(cat1, "cat1");
        Intrinsics.checkNotNullParameter(cat2, "cat2");
        return cat1.typeCode() - cat2.typeCode();
    }
}
