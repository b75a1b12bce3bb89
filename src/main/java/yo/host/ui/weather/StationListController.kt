/*
 * Builds a list of weather stations near a location read from a Bundle, downloads current weather
 * for single stations on request, and tracks which station is selected. loadStations either adds
 * only the location's own station, when coordinates are missing, or starts a JSON download. That
 * download's finish handler parses the station array into ProviderWeatherItem entries, with the
 * location's own station first. requestWeather starts one WeatherDownloadTask per station, keyed
 * by station id in downloadTasks; each finish fills in the matching item's icon and title, and
 * onLoadComplete fires once no downloads remain.
 */
package yo.host.ui.weather

import android.os.Bundle
import android.text.TextUtils
import app.core.DebugLog
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonValues
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import rs.lib.mp.time.DurationFormatter
import yo.host.ui.landscape.state.model.LoadStatus
import yo.host.ui.weather.map.StationFactory
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.Station
import app.weather.current.CurrentWeather
import app.weather.current.TemperatureFormatter
import app.weather.current.WeatherDownloadTask
import app.weather.current.WeatherRequest
import yo.widget.WidgetIconHelper

/**
 * The location id, coordinates and night flag are read from the Bundle on every access, not
 * cached; ARG_LOCATION_ID must be present or locationId throws IllegalStateException.
 */
class StationListController(private val arguments: Bundle) {
    var onLoadComplete: (() -> Unit)? = null
    var onItemSelected: ((BaseWeatherItem) -> Unit)? = null
    var statusListener: ((LoadStatus) -> Unit)? = null
    /**
     * Assigning clears every selected item and selects the item whose id matches, reporting each
     * change through onItemSelected; "" stands for the location's own station when it has no id,
     * and null means no selection. Once selectionChanged is true it stays true, so assigning the
     * same value again still reruns the reselect pass.
     */
    var selectedStationId: String? = null
        set(value) {
            if (value != field) {
                selectionChanged = true
            }
            if (selectionChanged) {
                // Selected items are collected before any is cleared, so onItemSelected sees every
                // deselection before the new selection.
                val list: MutableList<ProviderWeatherItem> = ArrayList()
                for (candidate in stations) {
                    if (candidate.selected) {
                        list.add(candidate)
                    }
                }
                for (item in list) {
                    item.selected = false
                    onItemSelected?.invoke(item)
                }
                // If no item has the new id, nothing ends up selected.
                stations.firstOrNull { it.id == value }?.let { selected ->
                    selected.selected = true
                    onItemSelected?.invoke(selected)
                }
            }
            field = value
    }

    /**
     * Each load replaces this with a new list instead of clearing it, so a reference a caller kept
     * still holds the old items.
     */
    var stations: MutableList<ProviderWeatherItem> = ArrayList()
        private set
    private var loadTask: JsonDownloadTask? = null
    private var loading = false
    private var selectionChanged = false
    private val weatherModel = CurrentWeather()

    private var skipWhileBusy = false
    private val iconPicker = WeatherIconPicker()
    /**
     * Keyed by station id, with "" for the location's own station, so at most one download runs
     * per key.
     */
    private val downloadTasks: MutableMap<String, WeatherDownloadTask> = HashMap()
    /**
     * Ids of items whose weather download has finished, checked by requestWeather so the same
     * weather is not fetched again.
     */
    private var itemInfos: MutableMap<String, WeatherIcon2> = LinkedHashMap()
    private val locationId: String
        get() {
            return checkNotNull(arguments.getString(ARG_LOCATION_ID))
        }
    private val locationInfo: LocationInfo
        get() = LocationInfoCollection.requireInfo(locationId)

    /**
     * The NaN default marks a missing coordinate, which loadStations checks for.
     */
    private val latitude: Double
        get() = arguments.getDouble(ARG_LATITUDE, Double.NaN)

    private val longitude: Double
        get() = arguments.getDouble(ARG_LONGITUDE, Double.NaN)

    private val isNight: Boolean
        get() = arguments.getBoolean(ARG_IS_NIGHT, false)

    val isSelectionChanged: Boolean
        get() = selectionChanged

    private val stationsLoadListener: EventListener<Event> = object : EventListener<Event> {
        // Passes itself so that a finish from a stale task can remove this same listener.
        override fun onEvent(event: Event?) = onStationsLoadFinish(event as TaskEvent, this)
    }

    private fun onStationsLoadFinish(e: TaskEvent, listener: EventListener<Event>) {
        DebugLog.logTagged(TAG, "onStationsLoadFinish")
        val loadTask = e.task as JsonDownloadTask
        // A task that a newer request has replaced is dropped after its listener is removed.
        if (loadTask !== this.loadTask) {
            loadTask.onFinishSignal.removeListener(listener)
            return
        }
        val error = loadTask.error
        if (loading) {
            createTestStations()
            return
        }
        stations = ArrayList()
        // On a download error the list still gets the location's own station, so it is not left
        // empty.
        if (error != null) {
            DebugLog.logTagged(TAG, ("onLoadFinish(), error..." + error.errorMessage).trimIndent())
            e.markDispatched()
            addCurrentLocation(stations)
            statusListener?.invoke(LoadStatus.ERROR)
            return
        }
        // The listener is detached before parsing, so this task's result is handled only once.
        this.loadTask?.let {
            it.onFinishSignal.removeListener(listener)
            this.loadTask = null
        }
        if (loadTask.isCancelled) return
        val parsedJson =
            checkNotNull(loadTask.parsedJson)
        val result = parsedJson.jsonObject
        val fetchedStations = HashSet<String>()
        val stationElement = JsonValues.getByPath(result, "station")

        // a single station comes as an object, wrap it into an array
        val stationArray = when (stationElement) {
            is JsonArray -> {
                stationElement
            }

            // A response with no station key is reported as ERROR below.
            null -> null
            else -> {
                val elements: MutableList<JsonElement> = ArrayList()
                elements.add(stationElement.jsonObject)
                JsonArray(elements)
            }
        }

        if (stationArray == null) {
            addCurrentLocation(stations)
            statusListener?.invoke(LoadStatus.ERROR)
            return
        }

        val jNewStations: MutableList<ProviderWeatherItem> = ArrayList()
        // The location's own station goes in first; onWeatherLoaded relies on this when it falls
        // back to the first item.
        addCurrentLocation(jNewStations)

        val selectedStationId = selectedStationId
        val selectedItem =
            jNewStations.firstOrNull { it: ProviderWeatherItem -> it.id == selectedStationId }
        // At this point jNewStations holds only the current-location entry, so selectedItem is
        // non-null only when that entry is the selected one.
        val selectedStation = if (selectedItem == null) null else selectedItem.location
        val count = stationArray.size
        for (i in 0 until count) {
            val jItem = stationArray[i] as JsonObject
            val stationId = JsonValues.getString(jItem, "id") ?: ""
            // Duplicate ids keep only their first entry, and a missing id counts as "". For
            // example, ids A, B, A give A and B.
            if (fetchedStations.contains(stationId)) continue
            fetchedStations.add(stationId)
            val item = StationFactory.createItem(jItem)
            val station = Station.fromJson(jItem)
            // An entry that Station.fromJson cannot parse is skipped, although its id has already
            // been marked as fetched.
            if (station == null) continue
            // When a downloaded station matches the selected one, the existing entry takes the
            // fresh Station instead of being listed twice.
            if (selectedItem == null || selectedStation == null || selectedStation.getId() != station.getId()) {
                item.location = station
                jNewStations.add(item)
                continue
            }
            // the selected station is already listed, only its location is updated
            selectedItem.location = station
        }
        if (selectedStationId == "") {
            stations.firstOrNull { it.id == "" }?.apply { selected = true }
        }
        stations.addAll(jNewStations)
        DebugLog.logTagged(TAG, "onStationsLoadFinish: stations " + jNewStations.size)
        statusListener?.invoke(LoadStatus.SUCCESS)
    }

    /**
     * Finishes for keys that are no longer tracked are ignored. The key is removed before
     * checkLoadComplete, so the last download to finish fires onLoadComplete whether it succeeded
     * or failed.
     */
    private val weatherLoadListener: EventListener<Event> = EventListener { event: Event ->
        val task = (event as TaskEvent).task
        val downloadTask = task as WeatherDownloadTask
        val request = downloadTask.request
        val id = request.stationId ?: ""
        if (!downloadTasks.containsKey(id)) return@EventListener
        downloadTasks.remove(id)
        if (!downloadTask.isSuccess) {
            checkLoadComplete()
            return@EventListener
        }
        val parsedJson = checkNotNull(downloadTask.parsedJson)
        val weather = JsonValues.getObject(parsedJson.jsonObject, "weather")
        // The "weather" object may be absent, and onWeatherLoaded then shows the unsupported icon.
        onWeatherLoaded(request.locationId, request.stationId ?: "", weather)
        checkLoadComplete()
    }

    private fun requestStations() {
        val factory = StationFactory
        val url = factory.buildUrl(latitude, longitude)
        val loadTask = JsonDownloadTask(url)
        loadTask.setForceReload(true)
        loadTask.onFinishSignal.addListener(stationsLoadListener)
        statusListener?.invoke(LoadStatus.PROGRESS)
        loadTask.start()
        // The task is stored after it starts; stationsLoadListener compares finishing tasks
        // against this field.
        this.loadTask = loadTask
    }

    /**
     * The target item is the one whose Station id equals stationId. With an empty locationId, or
     * no match, the first item (the location's own station) is used, and an empty list drops the
     * result.
     */
    private fun onWeatherLoaded(locationId: String?, stationId: String, jData: JsonObject?) {
        // assume current location is the first
        var item = stations.firstOrNull() ?: return
        if (!TextUtils.isEmpty(locationId)) {
            val old = item
            item = stations.firstOrNull { it.location?.getId() == stationId } ?: old
        }
        DebugLog.logTagged(TAG, "onWeatherLoaded: $item, success=${jData != null}")
        val info = WeatherIcon2()
        val iconRes = WidgetIconHelper.INSTANCE.defaultIconResId
        info.title = null
        // These defaults, no title and the unsupported icon, stay in place when jData is null.
        info.iconRes = iconRes + WeatherIcon.UNSUPPORTED
        if (jData != null) {
            weatherModel.parseJson(jData)
            val temperature = TemperatureFormatter.format(weatherModel, false)
            info.title = temperature
            val isNight = isNight
            // The picked icon value is added to the default resource id, the same way as the
            // unsupported fallback.
            info.iconRes = iconRes + iconPicker.pickForDayTime(weatherModel, isNight)

            var time = weatherModel.updateTime.value
            // An updateTime of 0 means unset, so the code logs an assertion and leaves the
            // subtitle and flag unchanged.
            if (time == 0L) {
                DebugLog.assertAction("StationsListActivity, updateTime is null")
            } else {
                // dt is in milliseconds, and the formatter gets seconds. For example, weather
                // updated 5,400,000 ms ago is shown from 5400 s and is flagged, since that exceeds
                // 3,600,000.
                val dt = Clock.now() - time
                val subtitle = DurationFormatter.format(dt / 1000)
                item.subtitle = subtitle
                // flag weather older than one hour
                item.flagged = dt > 3600000L
            }
        }
        item.icon = info
        // Recorded under the item id so requestWeather skips this item later.
        itemInfos[item.id] = info
    }

    private fun addCurrentLocation(stations: MutableList<ProviderWeatherItem>) {
        // Nothing is added while the selection is cleared (null) or when the location has no
        // station.
        if (selectedStationId == null) return
        val currentStation = locationInfo.getStation()
        if (currentStation == null) return
        val locationInfo = locationInfo
        // Falls back to "metar" when the location names no provider for "current".
        val provider = locationInfo.getProviderIdFor("current") ?: "metar"
        val name = currentStation.getName()
        // use display id as summary if different from name
        val summary = if (name == currentStation.getDisplayId()) "" else currentStation.getDisplayId()
        val item = ProviderWeatherItem(
            currentStation.getId() ?: "",
            name ?: "",
            provider,
            currentStation
        )
        item.summary = summary
        item.selected = true
        item.sortRank = StationFactory.rankFor(currentStation.isPwsOrMadis())
        item.distance = currentStation.getDistance()
        stations.add(item)
    }

    private fun createTestStations() {
        val newStations = ArrayList<BaseWeatherItem>()
        for (i in 1..10) {
            val id = "id-$i"
            val name = "name-$i"
            val provider = "provider-$i"
            // Each dummy item wraps a Station parsed from an empty JSON object; checkNotNull
            // throws if that parse returns null.
            val item = ProviderWeatherItem(id, name, provider, checkNotNull(Station.fromJson(JsonObject(emptyMap()))))
            item.summary = "summary-$i"
            newStations.add(item)
        }
        this.statusListener?.invoke(LoadStatus.SUCCESS)
    }

    private fun loadWeather(item: ProviderWeatherItem) {
        DebugLog.logTagged(TAG, "loadWeather: item=$item")
        // The own station's empty id becomes null, so the request carries no stationId, but the
        // task is still tracked under the key "".
        val stationId = if (item.id == "") null else item.id
        val downloadTaskKey: String = stationId ?: ""
        // A request already running for this key is not started twice.
        if (downloadTasks.containsKey(downloadTaskKey)) return
        val providerId = item.providerId
        val request = WeatherRequest(locationId, "current", providerId)
        request.providerId = providerId
        request.clientItem = "stationsList"
        request.isIgnoreLocalCache = true
        if (!TextUtils.isEmpty(stationId)) {
            request.stationId = stationId
        }
        val loadTask = WeatherDownloadTask(request)
        loadTask.onFinishSignal.addListener(weatherLoadListener)
        downloadTasks[downloadTaskKey] = loadTask
        loadTask.start()
    }

    private fun checkLoadComplete() {
        // onLoadComplete can fire more than once, each time the map becomes empty.
        if (downloadTasks.isEmpty()) {
            onLoadComplete?.invoke()
        }
    }

    fun clearSelection() {
        if (selectedStationId == null) return
        selectedStationId = null
    }

    fun clearListeners() {
        statusListener = null
        onItemSelected = null
        onLoadComplete = null
    }

    fun requestWeather(item: ProviderWeatherItem) {
        if (itemInfos.containsKey(item.id)) return
        if (downloadTasks.containsKey(item.id)) return
        // With skipWhileBusy on, any finished or running weather download blocks every later
        // request.
        if (skipWhileBusy && (itemInfos.isNotEmpty() || downloadTasks.isNotEmpty())) return
        loadWeather(item)
    }

    fun loadStations() {
        DebugLog.logTagged(TAG, "loadStationsAsync")
        // Any running station download is cancelled before the list is reset.
        loadTask?.cancel()
        stations = ArrayList()
        // Without both coordinates nothing is downloaded; the list holds only the own station and
        // SUCCESS is reported.
        if (latitude.isNaN() || longitude.isNaN()) {
            DebugLog.logTagged(TAG, "loadStationsAsync: invalid lat and lan")
            addCurrentLocation(stations)
            statusListener?.invoke(LoadStatus.SUCCESS)
            return
        }
        requestStations()
    }

    companion object {
        private const val TAG = "StationListController"
        const val ARG_LOCATION_ID = "extraLocationId"
        const val ARG_LATITUDE = "extraLatitudeId"
        const val ARG_LONGITUDE = "extraLongitudeId"
        const val ARG_IS_NIGHT = "extraIsNight"
    }

    init {
        // Selects the location's own station, or "" when its Station has no id; the first list
        // built then marks it selected.
        selectedStationId = locationInfo.getStation()?.getId() ?: ""
        DebugLog.logTagged(TAG, "init: selectedStationId=$selectedStationId")
    }
}
