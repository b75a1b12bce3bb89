package yo.host.ui.landscape.category2

/**
 * Placeholder (starred) items that hold a category's places while its landscapes load.
 */
object PlaceholderItemFactory {
    fun createPlaceholder(category: String, id: String): LandscapeViewItem {
        val item = LandscapeViewItem(category, id)
        item.starred = true
        item.isReady = false
        return item
    }
}
