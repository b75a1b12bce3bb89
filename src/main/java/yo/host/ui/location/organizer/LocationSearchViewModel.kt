/*
 * Search text goes through onSearchQuery. An empty query rebuilds the recents list, a short one
 * starts no request, and a longer one starts a single JsonDownloadTask whose cities are sent out
 * through searchResults. Tapping a city whose info is not yet known starts a
 * LocationInfoDownloadTask, and onLocationSelected fires only after it succeeds. The recents live
 * in one mutable ArrayList inside items. Delete, undo and move change that list in place, report
 * the change through range signals and update the location manager. At most one search task and
 * one info task run at a time, and onViewDestroyed cancels both.
 */
package yo.host.ui.location.organizer

import android.os.Bundle
import app.core.lib.model.server.ServerConfig
import app.event.ObservableProperty
import app.event.Signal
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonValues
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import yo.host.ui.landscape.permission.NullPermissionChecker
import yo.host.ui.landscape.permission.PermissionChecker
import yo.host.ui.landscape.state.model.LaunchRequest
import yo.host.ui.location.organizer.view.LocationListItem
import yo.lib.model.server.LocationServer
import yo.lib.mp.model.location.Location3
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationIds
import yo.lib.mp.model.location.LocationManager2

/**
 * State of the location search: the home entry and the recent locations, or the cities that the
 * location server finds for the query. A found city is loaded before it is reported as selected.
 *
 * Search states: 0 results shown, 1 loading, 2 network error, 3 nothing found.
 * Menu commands (indexes of [LocationMenuController]): 0 change, 1 delete, 2 properties, 3 home.
 */
class LocationSearchViewModel(private val locationProvider: () -> LocationManager2 = CurrentLocationProvider) {
    val gpsState = Signal<Boolean>()
    /**
     * The list getter casts this value to ArrayList, so it must always hold one. showRecents
     * replaces it with a new list, while the edit methods change it in place without setting it
     * again.
     */
    val items = ObservableProperty<List<LocationListItem>>(ArrayList())
    /**
     * Set to -1 when no row is the selected location, because the value comes from indexOfFirst.
     */
    val selectedIndex = ObservableProperty<Int?>(null)
    val searchViewState = ObservableProperty<Int?>(null)
    val highlight = ObservableProperty<Int?>(null)
    /**
     * Carries a pair of [position, count]; the count here is always 1.
     */
    val removedRange = Signal<IntArray>()
    val insertedRange = Signal<IntArray>()
    val searchState = ObservableProperty(0)
    val query = ObservableProperty<String?>(null)
    /**
     * Found cities are only sent out through this signal and never stored in items.
     */
    val searchResults = Signal<List<LocationListItem>>()
    val hint = ObservableProperty<String?>(null)
    val filter = ObservableProperty<String?>(null)
    val clearCommand = Signal<Any?>()
    val hideKeyboard = Signal<Any?>()
    val refresh = Signal<Any?>()
    /** Requests the screen handles itself (11: location settings). */
    val launchRequest = Signal<LaunchRequest>()
    /** Requests for the host activity (13: voice input; 14: a location's properties). */
    @JvmField val onLaunchRequest = Signal<LaunchRequest>()
    val permissionRequests = Signal<Any?>()
    val textChanges = Signal<String>()
    val menuState = Signal<List<Int>>()
    @JvmField val onLocationSelected = Signal<LocationSelection>()

    private var permissionChecker: PermissionChecker = NullPermissionChecker()
    /**
     * When true, the home entry is left out of the recents and the home's own id is not skipped,
     * so it can appear as an ordinary row.
     */
    private var initialHomeSearch = false
    private var pickerMode = false
    private var adsAllowed = false
    /**
     * Each new query cancels and replaces this task, so a late result from an older query is
     * dropped.
     */
    private var searchTask: JsonDownloadTask? = null
    /**
     * Non-null while a tapped city's info loads; any other tap on a city is ignored until it
     * finishes.
     */
    private var infoTask: LocationInfoDownloadTask? = null
    /**
     * Receives the same position and item that onUndoDelete later takes back.
     */
    private var onDelete: ((Int, LocationListItem) -> Unit)? = null

    /**
     * The manager is fetched from the provider on every access and never cached.
     */
    private val locationManager: LocationManager2
        get() = locationProvider()

    private val list: ArrayList<LocationListItem>
        get() = items.value as ArrayList<LocationListItem>

    fun setPermissionChecker(checker: PermissionChecker) {
        permissionChecker = checker
    }

    fun setInitialHomeSearch(value: Boolean) {
        initialHomeSearch = value
    }

    fun setPickerMode(value: Boolean) {
        pickerMode = value
    }

    fun setAdsAllowed(value: Boolean) {
        adsAllowed = value
    }

    fun onDeleteRequested(callback: (Int, LocationListItem) -> Unit) {
        onDelete = callback
    }

    /**
     * Reads initialHomeSearch, so the setters must be called first. A query restored by
     * restoreState runs its search again here.
     */
    fun start() {
        searchViewState.value = 1
        hint.value = if (initialHomeSearch) LocaleStrings.translate("Find your city") else null
        gpsState.dispatch(locationManager.isEnabled())
        val text = query.value
        if (text.isNullOrEmpty()) showRecents() else onSearchQuery(text)
    }

    /**
     * The list is rebuilt only when no search is shown, so a results list on screen stays as it
     * is.
     */
    fun onResume() {
        gpsState.dispatch(locationManager.isEnabled())
        // back from a location's properties: its name or the home may have changed
        if (query.value.isNullOrEmpty()) showRecents()
    }

    /** The home entry first (unless the home is being chosen), then the other recents. */
    private fun showRecents() {
        val manager = locationManager
        val result = ArrayList<LocationListItem>()
        if (!initialHomeSearch) {
            val homeId = manager.resolveId(HOME_ID)
            if (homeId != null) result.add(LocationListItem(HOME_ID, nameOf(homeId), LocaleStrings.translate("Home"), isHome = true))
        }
        val selectedId = manager.resolveId(manager.selectedId)
        for (id in manager.recentLocations) {
            if (!initialHomeSearch && id == manager.resolveId(HOME_ID)) continue
            result.add(LocationListItem(id, nameOf(id), isSelected = id == selectedId, isFavorite = manager.isFavorite(id)))
        }
        items.value = result
        // A row counts as selected when its id matches the resolved selected id, or when it is the
        // home row and the selected id is the home alias itself. Example: home resolves to A,
        // recents are [A, B, C] and C is selected; the rows become [home(A), B, C] and the index
        // is 2.
        val selected = result.indexOfFirst { it.isSelected || (it.isHome && manager.selectedId == HOME_ID) }
        selectedIndex.value = selected
        searchState.value = 0
    }

    private fun nameOf(id: String): String {
        // With no known info, the name falls back to the id with its prefix stripped, and then to
        // the raw id.
        val info = LocationInfoCollection.findInfo(id) ?: return LocationIds.stripIdPrefix(id) ?: id
        return info.getFullDisplayName() ?: info.nameOrServerName
    }

    fun onSearchQuery(text: String) {
        query.value = text
        filter.value = text
        searchTask?.cancel()
        searchTask = null
        // Trimmed text shorter than three characters starts no request; for example, "ab " trims
        // to 2. Empty text brings back the recents. Otherwise the state returns to 0, unless a
        // tapped city's info is still loading, in which case its loading state stays.
        if (text.trim().length < 3) {
            if (text.isEmpty()) showRecents() else if (infoTask == null) searchState.value = 0
            return
        }
        val url = LocationServer.geti().composeLocationSearchUrl(ServerConfig.locationServerUrl, text.trim(),
            LocaleStrings.getLanguageCode(LocaleStrings.getLanguage()), 20, "full_search") ?: return
        searchState.value = 1
        val task = JsonDownloadTask(url)
        searchTask = task
        // The listener removes itself after one event. The identity check drops a result from a
        // task that a newer query has already replaced.
        task.onFinishSignal.addListener(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                task.onFinishSignal.removeListener(this)
                if (searchTask !== task || task.isCancelled) return
                searchTask = null
                onSearchFinished(task)
            }
        })
        task.start()
    }

    private fun onSearchFinished(task: JsonDownloadTask) {
        // A failed task and a reply that is not an array both lead to the network-error state.
        val array = if (task.isSuccess) task.jsonArray else null
        if (array == null) {
            searchState.value = 2
            return
        }
        val results = array.map { element ->
            val json = element as JsonObject
            // Example: a value of "Paris, Ile-de-France, France" has its first ", " at index 5,
            // which gives the subtitle "Ile-de-France, France". The title is the "name" field, or
            // the whole value when that field is missing.
            val value = JsonValues.getString(json, "value") ?: ""
            val comma = value.indexOf(", ")
            // A result without "geoname_id" makes checkNotNull throw, and a non-object element
            // fails the cast above.
            LocationListItem(LocationIds.normalizeId(checkNotNull(JsonValues.getString(json, "geoname_id"))),
                JsonValues.getString(json, "name") ?: value, if (comma != -1) value.substring(comma + 2) else "",
                json = json.toString())
        }
        searchResults.dispatch(results)
        // Only an empty result sets state 3; a non-empty result does not change the state here.
        if (results.isEmpty()) searchState.value = 3
    }

    fun onClearSearch() {
        searchTask?.cancel()
        searchTask = null
        query.value = ""
        // The query becomes an empty string, while the filter becomes null.
        filter.value = null
        clearCommand.dispatch(null)
        showRecents()
    }

    fun onSearchCancel() {
        hideKeyboard.dispatch(null)
    }

    fun onTouchOutside() {
        hideKeyboard.dispatch(null)
    }

    fun onFocusChanged() {
        refresh.dispatch(null)
    }

    fun onOrientationChanged(orientation: Int) {
        refresh.dispatch(null)
    }

    /** True when back is used up: a search in progress is cleared first. */
    fun onBackPressed(): Boolean {
        if (!query.value.isNullOrEmpty()) {
            onClearSearch()
            return true
        }
        return false
    }

    fun onVoiceInput() {
        onLaunchRequest.dispatch(LaunchRequest(13, null))
    }

    fun onOpenSettings() {
        launchRequest.dispatch(LaunchRequest(11, null))
    }

    /**
     * Recents are selected at once. A city with known info is selected at once and marked as a
     * search result. Any other city first loads its info.
     */
    fun onItemClick(item: LocationListItem) {
        if (!item.isSearchResult) {
            onLocationSelected.dispatch(LocationSelection(item.locationId, item.isHome, false, false))
            return
        }
        if (LocationInfoCollection.findInfo(item.locationId) != null) {
            onLocationSelected.dispatch(LocationSelection(item.locationId, false, false, true))
            return
        }
        if (infoTask != null) return
        searchState.value = 1
        val task = LocationInfoDownloadTask(Location3(item.locationId))
        infoTask = task
        task.onFinishSignal.addListener(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                task.onFinishSignal.removeListener(this)
                // The task reference is cleared before the cancel check, so even a cancelled load
                // lets later taps start a new one.
                infoTask = null
                if (task.isCancelled) return
                // A missing primary info counts as a failure, just like an unsuccessful task, and
                // the city is not selected.
                if (!task.isSuccess || task.primaryInfo == null) {
                    searchState.value = 2
                    return
                }
                searchState.value = 0
                onLocationSelected.dispatch(LocationSelection(item.locationId, false, false, true))
            }
        })
        task.start()
    }

    fun onMenuOpened(item: LocationListItem) {
        val commands = ArrayList<Int>()
        // The home row offers change and properties; every other row offers delete, properties and
        // make home.
        if (item.isHome) {
            commands.add(0)
            commands.add(2)
        } else {
            commands.add(1)
            commands.add(2)
            commands.add(3)
        }
        menuState.dispatch(commands)
    }

    fun onItemCommand(command: Int, item: LocationListItem) {
        when (command) {
            // Empties the search field and shows the prompt for picking a new home.
            0 -> {
                textChanges.dispatch("")
                hint.value = LocaleStrings.translate("Find your city")
            }
            1 -> onItemDelete(item)
            2 -> {
                val extras = Bundle()
                extras.putString("extra_location_id", item.locationId)
                extras.putBoolean("extra_is_home", item.isHome)
                onLaunchRequest.dispatch(LaunchRequest(14, extras))
            }
            3 -> {
                val manager = locationManager
                // The item's resolved id becomes the fixed home and leaves the recents. The
                // manager is notified and flushed before the list is rebuilt from it.
                manager.setFixedHomeId(manager.resolveId(item.locationId))
                manager.removeRecent(item.locationId)
                manager.notifyUpdated()
                manager.flushPendingEvent()
                showRecents()
            }
        }
    }

    fun onItemDelete(item: LocationListItem) {
        // The row is found by equality; home rows and items not in the list are ignored.
        val position = list.indexOf(item)
        if (position < 0 || item.isHome) return
        list.removeAt(position)
        // The screen hears of the removal before the manager is updated, and the delete callback
        // runs last.
        removedRange.dispatch(intArrayOf(position, 1))
        val manager = locationManager
        manager.removeRecent(item.locationId)
        manager.notifyUpdated()
        manager.flushPendingEvent()
        onDelete?.invoke(position, item)
    }

    fun onItemSwiped(position: Int) {
        // Positions outside the list are ignored.
        if (position < 0 || position >= list.size) return
        onItemDelete(list[position])
    }

    fun onUndoDelete(position: Int, item: LocationListItem) {
        // Clamps the position to the end of the list; for example, position 5 with 2 rows inserts
        // at 2.
        val at = position.coerceAtMost(list.size)
        list.add(at, item)
        insertedRange.dispatch(intArrayOf(at, 1))
        highlight.value = at
        val manager = locationManager
        // The recents start after the home entry, when it is listed.
        manager.addRecent(if (list.first().isHome) at - 1 else at, item.locationId)
        manager.notifyUpdated()
        manager.flushPendingEvent()
    }

    fun onItemFavorite(item: LocationListItem) {
        // Home rows and search results have no favorite state to toggle.
        if (item.isHome || item.isSearchResult) return
        val manager = locationManager
        manager.setFavorite(item.locationId, !item.isFavorite)
        manager.notifyUpdated()
        manager.flushPendingEvent()
        showRecents()
    }

    fun onItemMoved(from: Int, to: Int) {
        val size = list.size
        // Index 0 is never moved or replaced. With 4 rows, only positions 1 to 3 are accepted for
        // both ends.
        if (from !in 1 until size || to !in 1 until size) return
        val manager = locationManager
        manager.swapRecents(list[from].locationId, list[to].locationId)
        list.add(to, list.removeAt(from))
        highlight.value = to
    }

    fun onViewDestroyed() {
        // The cancelled tasks' listeners see isCancelled and skip their results.
        searchTask?.cancel()
        searchTask = null
        infoTask?.cancel()
        infoTask = null
    }

    fun dispose() {
        listOf(gpsState, removedRange, insertedRange, searchResults, clearCommand, hideKeyboard, refresh,
            launchRequest, permissionRequests, textChanges, menuState).forEach { it.removeAll() }
        listOf(items, selectedIndex, searchViewState, highlight, searchState, query, hint, filter).forEach { it.removeAll() }
    }

    fun saveState(outState: Bundle) {
        // Only the query is kept; the list is rebuilt from it when start runs again.
        outState.putString(KEY_QUERY, query.value)
    }

    fun restoreState(state: Bundle) {
        query.value = state.getString(KEY_QUERY)
    }

    companion object {
        /**
         * An alias that the manager turns into the real home id through resolveId.
         */
        private const val HOME_ID = "#home"
        private const val KEY_QUERY = "location_search_query"
    }
}
