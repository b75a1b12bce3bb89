/*
 * Builds a selectable list of current-weather providers for one location and fills each entry with
 * a temperature and icon as weather arrives. The provider id list always starts with an empty id
 * for the location's own provider, and the label and item lists are built from it in the same
 * order. The secondary constructor calls initialize, which creates the items and applies the
 * starting selection. loadWeather then runs one parallel WeatherLoadTask per provider, and each
 * finished task calls updateItemWeather, which changes an item and dispatches it on itemsSignal.
 * task stays non-null until the composite task finishes, so loadWeather must not be called again
 * before that.
 */
package yo.host.ui.weather

import app.core.DebugLog
import app.event.Signal
import app.weather.current.TemperatureFormatter
import app.weather.current.WeatherLoadTask
import app.weather.current.WeatherRequest
import app.weather.current.WeatherServices
import app.weather.model.CurrentWeather as CurrentWeatherRecord
import app.weather.model.WeatherCacheRecord
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.gl.ui.weather.WeatherIconPicker
import rs.lib.mp.Flags
import rs.lib.mp.astro.AstroCalculator
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.x.ListenerFactory
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import rs.lib.util.CommonUtils
import yo.host.HostManager
import yo.host.ui.weather.label.LabelText
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.widget.WidgetIconHelper

class CurrentWeatherProviderListController
private constructor(private val locationInfo: LocationInfo) {
    // Set by initialize from isNightAt and passed to the icon picker when a weather icon is
    // chosen.
    private var needsRefresh = false
    var selectedProviderId: String? = null
        private set(value) {
            field = value
        }
    // Non-null only while a load started by loadWeather is still running.
    private var task: CompositeTask? = null
    // Same order as providers, so a position in providerIds also finds that provider's label.
    private var providerIds: List<String> = listOf()
    private var providers = listOf<LabelText>()
    // Becomes true when a user selection or clearSelection changes the selection; nothing here
    // sets it back to false.
    var selectionChanged = false
        private set
    var items: List<ProviderItem> = emptyList()
        private set
    @JvmField
    var itemsSignal: Signal<ProviderItem> = Signal<ProviderItem>()
    private val iconPicker: WeatherIconPicker = WeatherIconPicker()
    // Keyed by label title, which is the provider id; the default provider's entry is also stored
    // under the empty key.
    private var weatherById: MutableMap<String, WeatherIcon2> = LinkedHashMap()
    private var defaultProviderId: String? = null

    // Runs when the composite task finishes: removes its finish listeners and clears task so
    // loadWeather can start a new load.
    private val providersFinishListener: EventListener<Event> = ListenerFactory.fromLambda<Event> { value ->
        DebugLog.logTagged("CurrentWeatherProviderListController", "onProvidersWeatherTaskFinish")
        val task = task
        if (task != null) {
            task.onFinishSignal.removeAll()
            this.task = null
        }
    }

    // Runs once for each provider's WeatherLoadTask when it finishes, whether it succeeded or
    // failed.
    private val taskFinishListener: EventListener<Event> = ListenerFactory.fromLambda<Event> { event ->
        val taskEvent: TaskEvent = checkNotNull(event as TaskEvent?)
        applyTaskResult(taskEvent)
    }

    private val helperLazy: Lazy<AstroCalculator> = lazy { AstroCalculator() }

    /**
     * Creates list of providers for display.
     * @param defaultProviderId id of default item.
     * @param selectedId id of the item to select.
     */
    constructor(locationInfo: LocationInfo, defaultProviderId: String?, selectedId: String?) : this(locationInfo) {
        this.defaultProviderId = defaultProviderId
        DebugLog.logTagged("CurrentWeatherProviderListController", "init: default=$defaultProviderId, selected=$selectedId")
        initialize(selectedId)
    }

    // The check runs only when Flags.extraFlag is set; otherwise this does nothing.
    private fun checkSingleSelection() {
        // fails when more than one item is selected
        if (Flags.extraFlag) check(this.items.filter { it.selected }.size < 2)
    }

    // A failed task passes a null record, so its item falls back to the unsupported icon with no
    // title.
    private fun applyTaskResult(taskEvent: TaskEvent) {
        val task = taskEvent.task as WeatherLoadTask
        task.onFinishSignal.removeListener(taskFinishListener)
        val request = task.request
        val cache = WeatherServices.getCache()
        var weather: WeatherCacheRecord? = null
        if (task.isSuccess) {
            weather = cache.getRecord(request, false)
        }
        updateItemWeather(request.getExplicitProviderId(), weather)
    }

    private fun selectItem(i: Int) {
        // Picking the provider that is already selected leaves selectionChanged and the items
        // unchanged.
        if (selectedProviderId == items[i].providerId) {
            return
        }
        selectionChanged = true
        setSelectedProvider(items[i].providerId)
    }

    // Example: with "a" selected, selecting "b" clears "a" and dispatches it, then marks "b" and
    // dispatches it. A null or unknown id only clears the old item.
    private fun setSelectedProvider(providerId: String?) {
        selectedProviderId = providerId
        val newItem = items.firstOrNull { it.providerId == selectedProviderId }
        if (newItem?.selected == true) {
            checkSingleSelection()
            return
        }
        val old = items.firstOrNull { it.selected }
        if (old != null) {
            old.selected = false
            itemsSignal.dispatch(old)
        }
        if (selectedProviderId != null && newItem != null) {
            newItem.selected = true
            itemsSignal.dispatch(newItem)
        }
        checkSingleSelection()
    }

    // A null provider id is treated as the empty id, and an id not in providerIds falls back to
    // index 0, the entry for the location's own provider.
    private fun updateItemWeather(providerId: String?, e: WeatherCacheRecord?) {
        val safeId = providerId ?: ""
        val index = providerIds.indexOf(safeId).let { if (it == -1) 0 else it }
        val label: LabelText = providers[index]
        val w = WeatherIcon2()
        val folder = WidgetIconHelper.INSTANCE.defaultIconResId
        w.title = null
        w.iconRes = WeatherIcon.UNSUPPORTED + folder
        if (e != null && e.hasWeather) {
            var weather = (e as CurrentWeatherRecord).momentWeather
            w.title = TemperatureFormatter.format(weather, false, false)
            w.iconRes = folder + iconPicker.pickForDayTime(weather, needsRefresh)
            // Only the entry for the location's own provider gets its label text replaced with the
            // name of that location's current provider.
            if (safeId == "") {
                val location = LocationInfoCollection.findInfo(e.getLocationId())
                if (location != null) {
                    val serverInfo = location.serverInfo
                    if (serverInfo.getProviderId("current") != null) {
                        label.text = WeatherServices.getProviderName("current", serverInfo.getProviderId("current"))
                    }
                }
            }
        }
        weatherById[label.title] = w
        // Also stores the result under the empty key when this provider is the default one.
        if (CommonUtils.safeEquals(defaultProviderId, providerId)) {
            weatherById[""] = w
        }
        DebugLog.logFormat("CurrentWeatherProviderListController", "updateItemWithWeather: $safeId, w=$w")
        // An item is changed and dispatched only if one has a matching id, so results that arrive
        // before initialize have no item to update.
        val item = items.firstOrNull { it.providerId == safeId }
        if (item != null) {
            item.icon = w
            itemsSignal.dispatch(item)
        }
    }

    /**
     * Removes all listeners from [itemsSignal].
     */
    fun clearItems() {
        itemsSignal.removeAll()
    }

    // Rebuilds the night flag, the ids, the labels and a fresh item list. Every new item starts
    // unselected, so setSelectedProvider then marks the item for selectedId, if there is one.
    fun initialize(selectedId: String?) {
        needsRefresh = isNightAt(Clock.now(), locationInfo)
        providerIds = getProviderIds()
        providers = getProviderList()
        weatherById = HashMap()
        val items = ArrayList<ProviderItem>()
        for (provider: LabelText in providers) {
            val item = ProviderItem(0, provider.title, provider.subtitle, provider.text)
            items.add(item)
            if (weatherById.containsKey(provider.title)) {
                item.icon = weatherById[provider.title]
            }
        }
        this.items = items
        setSelectedProvider(selectedId)
        DebugLog.logFormattedTagged("CurrentWeatherProviderListController", "init: items count=%d", items.size)
    }

    // Returns true when the moon's altitude over the location is below zero at the given time.
    fun isNightAt(time: Long, locationInfo: LocationInfo): Boolean {
        getHelper().setTime(time)
        val moon = getHelper().getMoonHorizontal(locationInfo.earthPosition)
        return moon.altitude < 0
    }

    // One calculator is created on first use and reused by every isNightAt call.
    private fun getHelper() = helperLazy.value


    /**
     * Loads weather for all supported providers for the location.
     */
    fun loadWeather() {
        DebugLog.logTagged("CurrentWeatherProviderListController", "loadWeatherAsync")
        // Throws if a previous load is still running.
        check(task == null)

        val locationManager = HostManager.getInstance().model.locationModel
        val task = CompositeTask()
        this.task = task
        for (providerId_ in providerIds) {
            // Throws if the location's landscape id cannot be resolved.
            val landscapeId = checkNotNull(locationManager.resolveId(locationInfo.serverLandscapeIdRaw))
            // an empty id stands for the location's own current weather provider
            var providerId: String? = providerId_
            var explicitProviderId: String? = null
            // For ids ["", "x"], the first request asks for the landscape's "current" provider and
            // keeps a null explicit id, which updateItemWeather maps to the empty entry. The
            // second request sets "x" as its explicit id.
            if ("" == providerId) {
                providerId = locationManager.getWeatherValue(landscapeId, "current")
            } else {
                explicitProviderId = providerId
            }

            val request = WeatherRequest(landscapeId, "current", providerId)
            request.setExplicitProviderId(explicitProviderId)
            // Before network requests check cached value only!
            val cached = WeatherServices.getCache().getRecord(request, false)
            if (cached?.isValid() == true) {
                updateItemWeather(request.getExplicitProviderId(), cached)
            }

            // Set only after the cache read above, so the load task itself skips the local cache.
            request.isIgnoreLocalCache = true
            request.clientItem = "currentProviders"
            val loadTask = WeatherLoadTask(request)
            loadTask.onFinishSignal.addListener(taskFinishListener)
            DebugLog.logFormat("CurrentWeatherProviderListController", "loadWeatherAsync: provider=$explicitProviderId")
            task.add(loadTask, true, "parallel")
        }
        task.onFinishSignal.addListener(providersFinishListener)
        task.start()
    }

    fun onProviderSelected(item: ProviderItem) {
        DebugLog.logTagged("CurrentWeatherProviderListController", "onProviderSelected: $item")
        // Looks up the item by provider id in the current items list.
        val i = items.indexOfFirst { it.providerId == item.providerId }
        selectItem(i)
    }

    fun clearSelection() {
        // Does nothing when no provider is selected, so selectionChanged is left as it is.
        if (selectedProviderId == null) return
        selectionChanged = true
        setSelectedProvider(null)
    }

    companion object {

        @JvmStatic
        fun getProviderList(): List<LabelText> {
            val providerIds = getProviderIds()
            val providers = ArrayList<LabelText>(providerIds.size)
            for (i in providerIds.indices) {
                val id = providerIds[i]
                var name = WeatherServices.getProviderName(id)
                if (name == null) name = ""
                val provider = LabelText()
                if (CommonUtils.safeEquals(id, "rallelix-nowcasting")) {
                    provider.text = "By Rallelix"
                }
                provider.title = id
                provider.subtitle = name
                if (i == 0) {
                    provider.subtitle = LocaleStrings.translate("Default")
                }
                providers.add(provider)
            }
            return providers
        }

        /**
         * The empty id always comes first, followed by WeatherServices.currentProviderIds in their
         * own order. Duplicates are not removed.
         */
        fun getProviderIds(): List<String> {
            val ids = WeatherServices.currentProviderIds
            val providerIds = ArrayList<String>()
            providerIds.add("")
            providerIds.addAll(ids.toList())
            return providerIds
        }
    }
}
