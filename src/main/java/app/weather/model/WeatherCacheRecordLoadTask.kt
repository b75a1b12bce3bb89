package app.weather.model

import app.weather.current.WeatherRequest
import app.weather.current.WeatherServices
import rs.lib.mp.task.Task2

/**
 * Reads the cached record of a request; cacheRecord stays null when none is stored.
 */
class WeatherCacheRecordLoadTask(val request: WeatherRequest) : Task2() {
    var cacheRecord: WeatherCacheRecord? = null
        private set

    override fun doStart() {
        WeatherServices.cache.loadRecord(request) { record ->
            if (isCancelled) return@loadRecord
            cacheRecord = record
            done()
        }
    }
}
