/*
 * Holds cached weather for one location and request kind ("current", "forecast" or "nowcasting"),
 * plus its download times, error and station id. Subclasses supply the weather itself through
 * writeModel, readModel and createCopy. toJson nests the subclass data under "weather" when
 * hasWeather is set and then adds the common fields; readJson reverses this. Times are stored as
 * GMT strings made by Clock.formatGmt, are clamped to "now" when set, and are parsed back to
 * milliseconds by the freshness checks isExpired, isValid and getExpirationTime.
 */
package app.weather.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.Crashlytics as ErrorReporter
import rs.lib.mp.RsError
import rs.lib.mp.RsErrorCodec
import rs.lib.mp.json.JsonValues
import rs.lib.mp.time.Clock

abstract class WeatherCacheRecord {
    private var locationId: String
    private var requestId: String
    private val providerId: String
    private var downloadTime: String? = null
    private var successfulDownloadTime: String? = null

    /**
     * How old downloaded data can be, in seconds, before it's considered old.
     * -1 stands for the default of 30 minutes, see [getExpireAge].
     */
    var expireAgeSec = 0
    private var label: String? = null
    var error: RsError? = null
    var stationId: String? = null
    var dirty = false

    /**
     * Decides whether toJson writes a "weather" section; readJson sets it from whether such a
     * section was found.
     */
    var hasWeather = false

    constructor(locationId: String, requestId: String, providerId: String) {
        this.locationId = locationId
        this.requestId = requestId
        this.providerId = providerId
    }

    /**
     * Null or empty input is returned as it is. A time up to 1000 ms ahead is kept: with now =
     * 1,000,000, a timestamp of 1,000,500 stays, but 1,002,000 becomes now.
     */
    private fun clampTime(timeString: String?): String? {
        val now = Clock.now()
        val timestamp = if (timeString != null && !timeString.isEmpty()) Clock.parseTime(timeString) else 0L
        return if (timestamp != 0L && timestamp > now + 1000) {
            // A time in the future is replaced with the current time.
            Clock.formatGmt(now)
        } else {
            timeString
        }
    }

    /**
     * Returns the successful download time in milliseconds, or 0 if it is not set.
     */
    private fun successfulDownloadMillis(): Long =
        successfulDownloadTime
            .takeUnless { it.isNullOrEmpty() }
            ?.let { Clock.parseTime(it) }
            ?: 0

    private fun setDownloadTime(downloadTime: String?) {
        this.downloadTime = clampTime(downloadTime)
    }

    private fun setSuccessfulDownloadTime(successfulDownloadTime: String?) {
        this.successfulDownloadTime = clampTime(successfulDownloadTime)
    }

    /**
     * The weather section is put into the LinkedHashMap before the common fields, so it comes
     * first in the output.
     */
    private fun fillWeatherSection(json: MutableMap<String, JsonElement>) {
        if (hasWeather) {
            val weatherMap = LinkedHashMap<String, JsonElement>()
            writeModel(weatherMap)
            json["weather"] = JsonObject(weatherMap)
        }
        fillCommonFields(json)
    }

    abstract fun writeModel(json: MutableMap<String, JsonElement>)

    /**
     * The "error" object is written only when error is non-null.
     */
    private fun fillCommonFields(json: MutableMap<String, JsonElement>) {
        JsonValues.putString(json, "locationId", locationId)
        JsonValues.putString(json, "requestId", requestId)
        JsonValues.putString(json, "successfulDownloadTime", successfulDownloadTime)
        JsonValues.putString(json, "downloadTime", downloadTime)
        JsonValues.putInt(json, "expireAgeSec", expireAgeSec)
        error?.let {
            val errorMap = LinkedHashMap<String, JsonElement>()
            RsErrorCodec.writeError(it, errorMap)
            json["error"] = JsonObject(errorMap)
        }
        JsonValues.putString(json, "stationId", stationId)
    }

    /**
     * Times are passed through the setters, so they are clamped again against the current clock.
     * label and dirty are not carried over to the copy.
     */
    fun clone(): Any {
        val copy = createCopy()
        copy.setDownloadTime(this.downloadTime)
        copy.setSuccessfulDownloadTime(this.successfulDownloadTime)
        copy.expireAgeSec = this.expireAgeSec
        copy.error = this.error
        copy.stationId = this.stationId
        copy.hasWeather = this.hasWeather

        return copy
    }

    protected abstract fun createCopy(): WeatherCacheRecord

    /**
     * Returns the download time string or null
     */
    fun getDownloadTime(): String? = downloadTime

    /**
     * Returns either download time timestamp or 0.
     */
    fun getDownloadTimeMillis(): Long {
        val downloadTimeString = downloadTime
        return if (downloadTimeString.isNullOrEmpty()) {
            0
        } else {
            Clock.parseTime(downloadTimeString)
        }
    }

    fun getLocationId(): String = locationId

    /**
     * Returns the time until which this data can be used, based on [successfulDownloadTime],
     * in milliseconds, or 0 if the successful download time is not set.
     */
    fun getExpirationTime(): Long {
        // Only null returns 0 here; an empty string still goes to Clock.parseTime.
        val successfulDownloadTimeString = successfulDownloadTime ?: return 0
        val downloadTime = Clock.parseTime(successfulDownloadTimeString)
        val expireAgeMillis = getExpireAge() * 1000
        return downloadTime + expireAgeMillis
    }

    /**
     * Returns how old downloaded data can be, in seconds, before it's considered old:
     * 30 minutes if [expireAgeSec] is -1, otherwise [expireAgeSec] plus 65 seconds.
     */
    fun getExpireAge(): Long {
        val age = expireAgeSec
        if (age == -1) {
            return 1800
        }
        // For example, expireAgeSec = 600 gives 665 seconds, and the default 0 gives 65 seconds.
        return age + 65L
    }

    fun getProviderId(): String = providerId

    fun getRequestId(): String = requestId

    fun getLabel(): String? = label

    /**
     * @return true if the weather record is already too old to display or false otherwise
     */
    fun isExpired(): Boolean {
        val now = Clock.now()
        val downloadTime = successfulDownloadMillis()

        if (downloadTime == 0L) {
            // no data means expired
            return true
        }

        // For example, a "current" record downloaded 61 minutes ago is expired. A "nowcasting"
        // record with expireAgeSec = -1 allows 1,800,000 ms. Any other requestId throws.
        val requestId = this.requestId
        // 1 hour for current weather, 8 hours for forecast
        val expirePeriod = when (requestId) {
            "current" -> 60 * 60 * 1000

            "forecast" -> 8 * 60 * 60 * 1000

            "nowcasting" -> (getExpireAge() * 1000).toInt()

            else -> throw IllegalStateException("Unexpected requestId=$requestId")
        }

        return now - downloadTime > expirePeriod
    }

    /**
     * @return true if the expiration time of this record is not earlier than now
     */
    fun isValid(): Boolean {

        val expirationTime = getExpirationTime()

        // The record is not valid when Clock.isUnset reports the computed expiration time as
        // unset.
        val isNaN = Clock.isUnset(expirationTime)

        if (isNaN) {
            return false
        }
        val now = Clock.now()

        return now <= expirationTime
    }

    companion object {
        /**
         * A null record yields null; otherwise the copy is the one made by clone.
         */
        fun copyRecord(record: WeatherCacheRecord?): WeatherCacheRecord? =
            record?.clone() as WeatherCacheRecord?

        fun formatTime(time: Long): String = Clock.formatGmt(time)
    }

    /**
     * Reads the data of the subclass
     */
    protected abstract fun readModel(json: JsonObject?)

    /**
     * locationId and requestId are assigned before requestId is checked. If requestId is
     * unexpected, the method returns with those two changed and every other field left as it was.
     */
    fun readJson(json: JsonObject?) {
        JsonValues.getStringOr(json, "locationId", "")?.let { this.locationId = it }
            ?: run {
                ErrorReporter.recordException(IllegalStateException("locationId missing in weatherJson"))
                return
            }

        val requestId = JsonValues.getStringOr(json, "requestId", "")?.also { this.requestId = it }
            ?: run {
                ErrorReporter.recordException(IllegalStateException("requestId missing in weatherJson"))
                return
            }


        val isCurrent = "current" == requestId
        if (!isCurrent && this.requestId != "forecast" && this.requestId != "nowcasting") {
            ErrorReporter.setString("requestId", this.requestId)
            ErrorReporter.recordException(IllegalStateException("unexpected requestId"))
            return
        }

        // "weatherModel" is read only when there is no "weather" object.
        var weather = json?.get("weather")?.jsonObject
        if (weather == null) {
            weather = json?.get("weatherModel")?.jsonObject
        }

        hasWeather = weather != null
        weather?.let { readModel(it) }
        setSuccessfulDownloadTime(JsonValues.getString(json, "successfulDownloadTime"))
        setDownloadTime(JsonValues.getString(json, "downloadTime"))

        // A missing value becomes 0, which getExpireAge turns into 65 seconds.
        this.expireAgeSec = JsonValues.getIntOr(json, "expireAgeSec", 0)

        // error is replaced only when the JSON has one, so an earlier error survives a read
        // without an "error" object. stationId is always overwritten, even with null.
        JsonValues.getObject(json, "error")?.let {
            error = RsErrorCodec.fromJson(it)
        }
        stationId = JsonValues.getString(json, "stationId")
    }

    /**
     * Reads only the subclass data; hasWeather and the common fields are left untouched.
     */
    fun readWeather(json: JsonObject?) {
        readModel(json)
    }

    /**
     * The milliseconds are formatted as a GMT string and then clamped like any other download
     * time.
     */
    fun setDownloadTimeMillis(downloadTime: Long) {
        setDownloadTime(formatTime(downloadTime))
    }

    fun setLabel(label: String?) {
        this.label = label
    }

    fun setSuccessfulDownloadTimeMillis(successfulDownloadTime: Long) {
        setSuccessfulDownloadTime(formatTime(successfulDownloadTime))
    }

    fun toJson(): JsonObject {
        val record = LinkedHashMap<String, JsonElement>()
        fillWeatherSection(record)
        return JsonObject(record)
    }

    fun interface Listener {
        fun onLoaded(record: WeatherCacheRecord?)
    }

}
