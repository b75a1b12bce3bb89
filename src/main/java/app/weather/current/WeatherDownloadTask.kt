package app.weather.current

import app.core.lib.model.server.ServerConfig
import app.weather.model.WeatherCacheRecord
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.time.Clock
import rs.lib.mp.download.UrlEncoder
import yo.lib.mp.model.weather.cache.WeatherCache

/**
 * Downloads the weather of a request from the weather server and stores it in the weather cache:
 * the answer's weather (under "weather") on success; on an error, the error, beside the weather the record already
 * held. The record's download time is set either way, the successful one on success only.
 */
class WeatherDownloadTask(val request: WeatherRequest) : JsonDownloadTask(buildUrl(request)) {
    /**
     * The record stored, once the task has finished.
     */
    var record: WeatherCacheRecord? = null
        private set

    override fun onLoaded() {
        val json = jsonObject
        val record = obtainRecord()
        val now = Clock.now()
        record.error = null
        record.readWeather(rs.lib.mp.json.JsonValues.getObject(json, "weather"))
        record.hasWeather = true
        record.stationId = request.stationId
        record.expireAgeSec = rs.lib.mp.json.JsonValues.getIntOr(json, "expireAgeSec", -1)
        record.setDownloadTimeMillis(now)
        record.setSuccessfulDownloadTimeMillis(now)
        store(record)
        done()
    }

    override fun errorFinish(error: RsError) {
        if (!isCancelled) {
            val record = obtainRecord()
            record.error = error
            record.stationId = request.stationId
            record.setDownloadTimeMillis(Clock.now())
            store(record)
        }
        super.errorFinish(error)
    }

    /**
     * A copy of the cached record, so that readers of the old one do not see it change.
     */
    private fun obtainRecord(): WeatherCacheRecord {
        val cached = WeatherServices.cache.getRecord(request, false)
        return WeatherCacheRecord.copyRecord(cached) ?: WeatherCache.createRecord(request)
    }

    private fun store(record: WeatherCacheRecord) {
        this.record = record
        WeatherServices.cache.putRecord(request, record)
    }

    companion object {
        const val PATH = "/cgi-bin/weather/index.pl"

        /**
         * The weather server's URL of a request: request, location, provider and station, then the
         * parameters common to the app's requests.
         */
        @JvmStatic
        fun buildUrl(request: WeatherRequest): String {
            val sb = StringBuilder(ServerConfig.serverUrl).append(PATH)
            sb.append("?request=").append(request.type)
            sb.append("&location=").append(UrlEncoder.instance.encode(request.locationId))
            request.providerId?.let { sb.append("&provider=").append(UrlEncoder.instance.encode(it)) }
            request.stationId?.let { sb.append("&station=").append(UrlEncoder.instance.encode(it)) }
            request.clientItem?.let { sb.append("&client=").append(UrlEncoder.instance.encode(it)) }
            sb.append(ServerConfig.instance.suffix())
            return sb.toString()
        }
    }
}
