package yo.lib.mp.model.weather.cache

import yo.lib.mp.model.location.LocationIds
import app.event.Signal
import app.res.db.local.access.DatabaseHolder
import app.weather.current.WeatherRequest
import app.weather.model.CurrentWeather
import app.weather.model.ForecastWeather
import app.weather.model.WeatherCacheRecord
import rs.lib.mp.PlatformUtils
import rs.lib.mp.json.JsonValues
import rs.lib.mp.x.Event

/**
 * The weather records of the app, one per location, request and provider: kept in memory and in
 * the database (the json_map table, one row per record, its id "weather:location/request/provider").
 * Every change of a record is told through onChange.
 */
class WeatherCache {
    @JvmField
    val onChange = Signal<Event>()
    private val records = HashMap<String, WeatherCacheRecord>()

    /**
     * The record of the request, from memory or the database; null when none is stored and
     * [create] is false.
     */
    fun getRecord(request: WeatherRequest, create: Boolean): WeatherCacheRecord? {
        val key = keyOf(request)
        synchronized(records) { records[key] }?.let { return it }
        val row = DatabaseHolder.getDatabase().jsonMapQueries.get(ROW_PREFIX + key).executeAsOneOrNull()
        if (row != null) {
            val record = createRecord(request)
            record.readJson(JsonValues.parseObject(row.json))
            return synchronized(records) { records.getOrPut(key) { record } }
        }
        if (!create) return null
        val record = createRecord(request)
        return synchronized(records) { records.getOrPut(key) { record } }
    }

    /**
     * Hands the record of the request (null when none is stored) to the listener, on the shared
     * thread.
     */
    fun loadRecord(request: WeatherRequest, listener: WeatherCacheRecord.Listener) {
        PlatformUtils.getSharedFactory().post {
            listener.onLoaded(getRecord(request, false))
        }
    }

    /**
     * Stores the record, in memory and in the database, and tells the change.
     */
    fun putRecord(request: WeatherRequest, record: WeatherCacheRecord) {
        val key = keyOf(request)
        synchronized(records) { records[key] = record }
        DatabaseHolder.getDatabase().jsonMapQueries.insert(ROW_PREFIX + key, JsonValues.toJsonString(record.toJson()))
        onChange.dispatch(WeatherChangeEvent(record.getLocationId(), record.getRequestId()))
    }

    /**
     * Forgets the records kept in memory; the database keeps them.
     */
    fun clearMemory() {
        synchronized(records) { records.clear() }
    }

    class WeatherChangeEvent(@JvmField val locationId: String, @JvmField val type: String) : Event(Event.Companion.change)

    companion object {
        private const val ROW_PREFIX = "weather:"

        /** A location's records are one whichever form its id is written in ("123" or "gn:123"). */
        private fun locationIdOf(request: WeatherRequest): String = LocationIds.normalizeId(request.locationId)

        private fun keyOf(request: WeatherRequest): String =
            locationIdOf(request) + "/" + request.type + "/" + (request.providerId ?: "")

        fun createRecord(request: WeatherRequest): WeatherCacheRecord {
            val providerId = request.providerId ?: ""
            return if ("current" == request.type) {
                CurrentWeather(locationIdOf(request), request.type, providerId)
            } else {
                ForecastWeather(locationIdOf(request), request.type, providerId)
            }
        }
    }
}
