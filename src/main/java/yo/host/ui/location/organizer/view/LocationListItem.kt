package yo.host.ui.location.organizer.view

/**
 * One row of the location search list: the home entry, a recent location or a search result.
 * A search result carries the server's JSON of the city and is not in the recents yet.
 */
data class LocationListItem(
    val locationId: String,
    val name: String,
    val description: String? = null,
    val isHome: Boolean = false,
    val isSelected: Boolean = false,
    val isFavorite: Boolean = false,
    val json: String? = null,
) {
    val isSearchResult: Boolean
        get() = json != null
}
