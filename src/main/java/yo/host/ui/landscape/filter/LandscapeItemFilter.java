/*
 * Declares a filter that maps a list of category view items to another list.
 */
package yo.host.ui.landscape.filter;

import java.util.List;

import yo.host.ui.landscape.category2.CategoryViewItem;

public interface LandscapeItemFilter {
    List<CategoryViewItem> filter(List<CategoryViewItem> items);
}
