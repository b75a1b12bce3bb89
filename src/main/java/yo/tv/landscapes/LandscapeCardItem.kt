package yo.tv.landscapes

import yo.host.ui.landscape.category2.CategoryViewItem
import yo.host.ui.landscape.category2.LandscapeViewItem

/**
 * One card of a category row: the landscape, its category and its index in the row.
 */
class LandscapeCardItem(val index: Int, val category: CategoryViewItem, val landscapeItem: LandscapeViewItem)
