package app.weather.current

import app.core.weather.model.current.UserWeather
import app.event.Signal
import app.res.db.local.access.DatabaseHolder
import app.weather.model.WeatherCacheRecord
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import yo.lib.mp.model.weather.cache.WeatherCache

/**
 * The app's weather service: its cache of weather records, the load tasks that run (one for a
 * location, request and provider at a time), the weather providers, the default ones and those
 * the user chose (kept in the database), and the weather the user reported.
 */
object WeatherServices {
    @JvmField
    val cache = WeatherCache()
    @JvmField
    val loadTasks = LoadTasks()
    /**
     * Asks every location's weather to reload now.
     */
    @JvmField
    val onRefreshRequest = Signal<Event>()
    /**
     * The user weather changed.
     */
    @JvmField
    val onChange = Signal<Event>()
    /**
     * A load task started, as a NewTaskEvent.
     */
    @JvmField
    val onTaskLaunch = loadTasks.onNewTask
    /**
     * A registered load task finished, as its TaskEvent (WeatherLoadMonitor listens).
     */
    @JvmField
    val onTaskFinished = Signal<Event>()
    /**
     * The chosen providers changed.
     */
    @JvmField
    val providerEvents = Signal<Event>()
    @JvmField
    val userWeather = UserWeather()
    /**
     * The weather the user reported last, which puts [userWeather] in force for its interval.
     */
    @JvmField
    val currentReport = WeatherRequest()
    @JvmField
    val forecastHelper = ForecastHelper()
    @JvmField
    var firstHomeProviderIsDefault = false

    @JvmField
    val currentProviderIds = arrayOf("metar", "owm", "yrno", "aeris")
    @JvmField
    val defaultProviderIds = arrayOf("yrno", "owm", "aeris")
    @JvmField
    val extendedProviderIds = arrayOf("yrno", "owm", "aeris", "rallelix")

    private const val SETTINGS_ROW = "weather"
    private val defaultIds = mapOf("current" to "metar", "forecast" to "yrno", "nowcasting" to "rallelix-nowcasting")
    private val providerNames = mapOf(
        "metar" to "METAR", "yrno" to "yr.no", "owm" to "OpenWeatherMap", "aeris" to "Aeris", "nws" to "NWS",
        "rallelix" to "Rallelix", "rallelix-nowcasting" to "Rallelix", "pws" to "Personal weather station", "madis" to "MADIS"
    )
    private var selected: HashMap<String, String>? = null
    private const val HOME_RECORD_ROW = "weather/firstHome"

    /**
     * The app's first home and the providers the server chose for it (WeatherLoadMonitor keeps
     * them); null until a home is recorded. With [firstHomeProviderIsDefault] they are the defaults.
     */
    var homeRecord: HomeRecord? = null
        get() {
            if (field == null) {
                val row = DatabaseHolder.getDatabase().jsonMapQueries.get(HOME_RECORD_ROW).executeAsOneOrNull()
                field = JsonValues.parseObjectOrNull(row?.json)?.let { HomeRecord.fromJson(it) }
            }
            return field
        }
        private set

    fun createRecord(homeId: String): HomeRecord {
        val record = HomeRecord(homeId)
        homeRecord = record
        return record
    }

    @JvmStatic
    fun getCache(): WeatherCache = cache

    // load tasks

    /**
     * Registers a started load task, so that later tasks of its request wait for it.
     */
    fun registerTask(task: WeatherLoadTask) = loadTasks.add(task)

    fun onTaskFinish(e: TaskEvent) {
        loadTasks.remove(e.getTask() as WeatherLoadTask)
        onTaskFinished.dispatch(e)
    }

    fun addTaskListener(listener: EventListener<Event>) = onTaskFinished.addListener(listener)

    fun removeTaskListener(listener: EventListener<Event>) = onTaskFinished.removeListener(listener)

    fun findPendingTask(stationId: String?, locationId: String, providerId: String?): WeatherLoadTask? =
        loadTasks.tasks.firstOrNull {
            it.request.locationId == locationId && it.request.providerId == providerId && it.request.stationId == stationId
        }

    fun findLoadTask(locationId: String, requestId: String, taskKey: String): WeatherLoadTask? =
        loadTasks.tasks.firstOrNull { it.request.locationId == locationId && it.request.type == requestId && it.request.taskKey == taskKey }

    @JvmStatic
    fun isLoading(locationId: String, requestId: String, providerId: String?): Boolean =
        loadTasks.findTask(locationId, requestId, providerId) != null

    // records

    fun loadRecord(request: WeatherRequest, create: Boolean): WeatherCacheRecord? = cache.getRecord(request, create)

    @JvmStatic
    fun hasRecord(locationId: String, requestId: String, providerId: String?): Boolean =
        cache.getRecord(WeatherRequest(locationId, requestId, providerId), false) != null

    /**
     * Hands the request's record to the listener: the cached one while it is valid, else the one a
     * load task brings (with its error when the load failed).
     */
    fun requestWeather(request: WeatherRequest, listener: WeatherCacheRecord.Listener?) {
        val record = cache.getRecord(request, false)
        if (record != null && record.isValid() && record.error == null) {
            listener?.onLoaded(record)
            return
        }
        val task = loadTasks.findTask(request.locationId, request.type, request.providerId) ?: WeatherLoadTask(request)
        if (listener != null) {
            task.onFinishSignal.addOnceListener(object : EventListener<Event> {
                override fun onEvent(event: Event) {
                    listener.onLoaded(cache.getRecord(request, false))
                }
            })
        }
        if (!task.isStarted) task.start()
    }

    // providers

    @JvmStatic
    fun getDefaultProviderId(requestId: String): String? {
        if (firstHomeProviderIsDefault) homeRecord?.getProviderId(requestId)?.let { return it }
        return defaultIds[requestId]
    }

    /**
     * The provider of a location that has none of its own: the one the user chose for all
     * locations, else the default one.
     */
    @JvmStatic
    fun getDefaultValue(requestId: String): String? = getSelectedProviderId(requestId) ?: getDefaultProviderId(requestId)

    /**
     * The provider the user chose for all locations, null for the default one.
     */
    @JvmStatic
    fun getSelectedProviderId(requestId: String): String? = selectedIds()[requestId]

    @JvmStatic
    fun setSelectedProviderId(requestId: String, providerId: String?) {
        val ids = selectedIds()
        if (ids[requestId] == providerId) return
        if (providerId.isNullOrEmpty()) ids.remove(requestId) else ids[requestId] = providerId
        save()
        providerEvents.dispatch(Event(Event.Companion.change))
    }

    /**
     * Writes the chosen providers to the database.
     */
    fun save() {
        val map = LinkedHashMap<String, JsonElement>()
        selectedIds().forEach { (k, v) -> JsonValues.putString(map, k, v) }
        DatabaseHolder.getDatabase().jsonMapQueries.insert(SETTINGS_ROW, JsonValues.toJsonString(JsonObject(map)))
        homeRecord?.let { DatabaseHolder.getDatabase().jsonMapQueries.insert(HOME_RECORD_ROW, JsonValues.toJsonString(it.toJson())) }
    }

    /**
     * The first home location's id and, by request, the provider the server chose for it.
     */
    class HomeRecord(private val firstHomeId: String) {
        private val providerIds = HashMap<String, String>()

        fun getFirstHomeId(): String = firstHomeId

        fun getProviderId(requestId: String): String? = providerIds[requestId]

        fun setProviderId(requestId: String, providerId: String?) {
            if (providerId == null) providerIds.remove(requestId) else providerIds[requestId] = providerId
        }

        fun toJson(): JsonObject {
            val map = LinkedHashMap<String, JsonElement>()
            JsonValues.putString(map, "id", firstHomeId)
            providerIds.forEach { (k, v) -> JsonValues.putString(map, k, v) }
            return JsonObject(map)
        }

        companion object {
            fun fromJson(json: JsonObject): HomeRecord? {
                val record = HomeRecord(JsonValues.getString(json, "id") ?: return null)
                json.keys.filter { it != "id" }.forEach { k -> JsonValues.getString(json, k)?.let { record.providerIds[k] = it } }
                return record
            }
        }
    }

    private fun selectedIds(): HashMap<String, String> {
        selected?.let { return it }
        val result = HashMap<String, String>()
        val row = DatabaseHolder.getDatabase().jsonMapQueries.get(SETTINGS_ROW).executeAsOneOrNull()
        val json = JsonValues.parseObjectOrNull(row?.json)
        json?.keys?.forEach { k -> JsonValues.getString(json, k)?.let { result[k] = it } }
        selected = result
        return result
    }

    @JvmStatic
    fun getProviderName(providerId: String?): String {
        if (providerId.isNullOrEmpty()) return LocaleStrings.translate("Default")
        return providerNames[providerId] ?: providerId
    }

    @JvmStatic
    fun getProviderName(requestId: String, providerId: String?): String =
        getProviderName(providerId ?: getDefaultProviderId(requestId))

    /**
     * The provider's name, with "(default)" after the default one.
     */
    @JvmStatic
    fun formatProviderTitle(requestId: String, providerId: String?): String {
        val name = getProviderName(requestId, providerId)
        return if (providerId == null || providerId == getDefaultProviderId(requestId)) name + " (" + LocaleStrings.translate("Default") + ")" else name
    }

    /**
     * The running load tasks, at most one for a location, request and provider.
     */
    class LoadTasks {
        @JvmField
        val onNewTask = Signal<Event>()
        internal val tasks = ArrayList<WeatherLoadTask>()

        fun add(task: WeatherLoadTask) {
            tasks.add(task)
            onNewTask.dispatch(NewTaskEvent(task))
        }

        fun remove(task: WeatherLoadTask) {
            tasks.remove(task)
        }

        fun findTask(locationId: String?, requestId: String?, providerId: String?): WeatherLoadTask? =
            tasks.firstOrNull { it.request.locationId == locationId && it.request.type == requestId && it.request.providerId == providerId }
    }

    class ForecastHelper {
        fun hasDefaultProvider(requestId: String): Boolean = defaultIds.containsKey(requestId)

        val defaultForecastValue: String?
            get() = defaultIds["forecast"]
    }
}
