/*
 * Parses a forecast JSON payload into an ordered, linked list of ForecastInterval objects for one
 * location, request and provider, and writes the same shape back out as a cache record. readModel,
 * update and updateFromJson all go through applyJson. applyJson reads provider, link and update
 * time from the main object and the intervals from a possibly separate object. Each interval ends
 * where the next starts, and odd data is reported to Crashlytics rather than stopping the parse.
 * Interval objects come from a reusable pool, and writeModel emits the keys applyJson reads.
 */
package app.weather.model

import app.weather.current.ForecastInterval
import app.weather.current.TemperatureFormatter
import app.weather.current.items.Link
import app.res.data.model.Measurement
import app.res.data.model.ProviderId
import app.res.data.model.UpdateTime

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

import rs.lib.mp.Crashlytics
import rs.lib.mp.Log2
import rs.lib.mp.json.JsonValues
import rs.lib.mp.time.Clock
import rs.lib.mp.time.DateRange

class ForecastWeather(
    locationId: String, requestId: String, providerId: String
) : WeatherCacheRecord(locationId, requestId, providerId) {
    var intervals: List<ForecastInterval> = mutableListOf()
        private set
    private var period: DateRange? = null
    private var updateTime: UpdateTime? = null
    var link: Link? = null
        private set
    /**
     * Parsed from the intervals object's finish string; stays 0 until a parse reaches the end of
     * applyJson.
     */
    private var finishTime0: Long = 0
    private var finishValue: String? = null
    private var url: String? = null
    /**
     * Pool of interval objects handed out by obtainIntervalCache; entries below intervalCacheTail
     * have already been handed out.
     */
    private var intervalCache: ArrayList<ForecastInterval> = ArrayList()
    private var intervalCacheTail = 0

    // Writes every interval as a json object, the last one also gets the finish time
    private fun writeIntervals(list: MutableList<JsonElement>) {
        val size = intervals.size
        for (i in 0..<size) {
            val interval = intervals[i]
            val weather = mutableMapOf<String, JsonElement>()
            JsonValues.putString(weather, "start", Clock.formatGmt(interval.start))
            interval.weather.writeTo(weather)
            // Only the last entry carries finishValue, because applyJson reads the finish of the
            // last array item to end the final interval.
            if (i == size - 1) JsonValues.putString(weather, "finish", finishValue)
            list.add(JsonObject(weather))
        }
    }

    /**
     * json supplies url, label, link and update time, and intervalJson supplies the intervals
     * object. Without an interval array the method returns after replacing link and update time,
     * and keeps the previous intervals, period and hasWeather.
     */
    private fun applyJson(json: JsonObject?, intervalJson: JsonObject?) {
        if (json == null) return
        url = json["url"]?.jsonPrimitive?.content
        setLabel(JsonValues.getString(JsonValues.getObject(json, "provider"), "id"))
        val jsonm = JsonValues.getObject(json, "link")
        link = Link()
        link!!.readJson(jsonm)
        updateTime = UpdateTime()
        updateTime!!.readJson(JsonValues.getObject(json, "updateTime"))
        val intervalsm = JsonValues.getObject(intervalJson, "intervals")
        val intervalsJson = JsonValues.getArray(intervalsm, "interval")
        if (intervalsJson == null) {
            return
        }
        var itemJson: JsonObject? = null
        var prevInterval: ForecastInterval? = null
        var isFirst = true
        val intervals = mutableListOf<ForecastInterval>()
        val n = intervalsJson.size
        for (i in 0..<n) {
            // Every array element must be an object, or the cast throws.
            itemJson = intervalsJson[i] as JsonObject
            if (JsonValues.getString(itemJson, "unknown") != null) continue  // Entries marked "unknown" are skipped
            val interval = parseInterval(itemJson)
            interval.requestId = this.getRequestId()
            interval.updateTime = updateTime?.value ?: 0
            if (Clock.isUnset(interval.start)) continue  // Intervals without a start time are skipped
            // Each interval closes the previous one: starts at 00:00, 03:00 and 06:00 end the
            // first two at 03:00 and 06:00. The last interval gets its end after the loop.
            if (prevInterval != null) {
                val gap: Long = interval.start - prevInterval.start
                // Gap between interval starts longer than one day
                if (gap > Clock.DAY_MS && getProviderId() != "owm") {
                    Crashlytics.setString("url", url)
                    Crashlytics.setString("interval.start", Clock.formatTime(interval.start))
                    Crashlytics.setString(
                        "prevInterval.start", Clock.formatTime(
                            prevInterval.start
                        )
                    )
                    Crashlytics.setString("location", getLocationId())
                    Crashlytics.setString("provider", getProviderId())
                    Crashlytics.recordException(IllegalStateException("unexpectedly long interval"))
                }
                prevInterval.setEndTime(interval.start)
                // A start earlier than the previous start gives a negative span. That previous
                // interval is dropped from the list and reported, but it still gets its next link
                // below.
                if (prevInterval.end < prevInterval.start) {
                    intervals.remove(prevInterval)
                    Crashlytics.setString("url", url)
                    Crashlytics.setString("json", JsonValues.toJsonString(json))
                    Crashlytics.setInt("index", i)
                    Crashlytics.setString("provider", getProviderId())
                    Crashlytics.setString("from", Clock.formatTime(prevInterval.start))
                    Crashlytics.setString("to", Clock.formatTime(prevInterval.end))
                    Crashlytics.recordException(IllegalStateException("ForecastWeatherRecord interval, from > to"))
                }
                prevInterval.next = interval
                if (isFirst) isFirst = false
            }
            intervals.add(interval)
            prevInterval = interval
        }
        // itemJson is null only for an empty array. If every item was skipped, the list is empty.
        // In both cases the current intervals are kept.
        if (itemJson == null || intervals.isEmpty()) return
        val firstInterval = intervals[0]
        // The last added interval takes its end from the finish field of the last array element,
        // even if that element was skipped.
        val lastInterval = if (prevInterval != null) {
            prevInterval.setEndTime(Clock.parseTime(JsonValues.getString(itemJson, "finish")))
            prevInterval
        } else {
            firstInterval
        }
        this.intervals = intervals
        // Intervals are already replaced here, so a missing bound keeps period, finish values and
        // hasWeather from before.
        if (Clock.isUnset(firstInterval.start) || Clock.isUnset(lastInterval.end)) {
            Log2.logSevere("ForecastWeather.update(), start or end time is missing")
            return
        }
        this.period = DateRange(firstInterval.start, lastInterval.end)
        this.finishValue = JsonValues.getString(intervalsm, "finish")
        this.finishTime0 = Clock.parseTime(finishValue)
        this.hasWeather =true
    }

    /**
     * Reuses a cached interval or creates and caches a new one.
     */
    private fun obtainIntervalCache(): ForecastInterval {
        // With three cached objects and tail 1, the object at index 1 is reused and its next link
        // cleared. With tail 3, a new object is appended. Either way the tail moves on by one.
        val j: Int = intervalCacheTail
        val interval: ForecastInterval
        if (j < intervalCache.size) {
            interval = intervalCache[j]
            interval.next = null
        } else {
            interval = ForecastInterval()
            intervalCache.add(interval)
        }
        intervalCacheTail += 1
        return interval
    }

    private fun parseInterval(json: JsonObject?): ForecastInterval {
        val interval: ForecastInterval = obtainIntervalCache()
        // A missing start aborts the whole parse with a RuntimeException carrying the item's JSON.
        val startString = JsonValues.getString(json, "start")
            ?: throw RuntimeException("start missing, n...\n" + JsonValues.toJsonString(json))
        interval.setStartTime(Clock.parseTime(startString))
        interval.weather.parseJson(json)
        val precip = JsonValues.getObject(json, "sky/precipitation")
        if (precip != null) {
            val precipitation = interval.weather.sky.precipitation
            val amount = JsonValues.getObject(precip, "amount")
            // The amount is read only when a value string exists and parses to a number other than
            // NaN. An amount already set by parseJson is kept, while amountValue is always
            // overwritten.
            if (amount != null && JsonValues.getString(amount, "value") != null) {
                val amountValue = JsonValues.getFloat(amount, "value")
                if (!amountValue.isNaN()) {
                    if (precipitation.amount == null) precipitation.amount =
                        TemperatureFormatter.fromFloat(amountValue)
                    precipitation.amountValue = amountValue
                }
            }
        }
        // Listeners are notified once every field, including the precipitation amount, is set.
        interval.weather.dispatchChange()
        return interval
    }

    fun getUpdateTime(): Long {
        // 0 when no update time has been read.
        return updateTime?.value ?: 0.toLong()
    }

    override fun readModel(json: JsonObject?) {
        update(json)
    }

    /**
     * @param json weather json to process
     */
    fun update(json: JsonObject?) {
        applyJson(json, json)
    }

    /**
     * @param json weather json to process
     * @param intervalsJson json holding the intervals, [json] is used when null
     */
    fun updateFromJson(json: JsonObject?, intervalsJson: JsonObject?) {
        // Passing null for intervalsJson behaves like update.
        applyJson(json, intervalsJson ?: json)
    }

    fun setUrl(url: String?) {
        this.url = url
    }

    /**
     * The copy gets new lists and a new period. The ForecastInterval objects, link and update time
     * are the same instances as in this record.
     */
    override fun createCopy(): WeatherCacheRecord {
        val result = ForecastWeather(getLocationId(), getRequestId(), getProviderId())
        result.intervals = intervals.toMutableList()
        result.setLabel(getLabel())
        result.link = link
        result.updateTime = updateTime
        result.finishTime0 = finishTime0
        if (period != null) result.period = DateRange(period!!.start, period!!.end)
        result.intervalCacheTail = intervalCacheTail
        result.intervalCache = ArrayList(intervalCache)
        result.finishValue = finishValue
        result.url = url
        return result
    }

    override fun toString(): String {
        // Reports whether any interval exists, not the hasWeather field.
        return super.toString() + ": location=" + getLocationId() + ", request=" + getRequestId() + ", provider=" + getProviderId() + ", hasWeather=" + intervals.isNotEmpty()
    }

    fun getFinishTime(): Long {
        return finishTime0
    }

    /**
     * Nests the interval array and finish under intervals, matching what applyJson reads, so the
     * map can go back through update.
     */
    override fun writeModel(map: MutableMap<String, JsonElement>) {
        JsonValues.putObject(map, "provider", ProviderId(getProviderId(), "id").toJson())
        if (link != null) {
            JsonValues.putObject(map, "link", link!!.toJson())
        }
        // The update time is left out when none was read.
        var s: Measurement? = updateTime
        if (s != null) JsonValues.putObject(map, "updateTime", s.toJson())
        JsonValues.putString(map, "format", "intervals")
        val listm = mutableListOf<JsonElement>()
        writeIntervals(listm)

        val intervalsm = mutableMapOf<String, JsonElement>()
        JsonValues.putArray(intervalsm, "interval", JsonArray(listm))
        JsonValues.putString(intervalsm, "finish", finishValue)
        JsonValues.putObject(map, "intervals", JsonObject(intervalsm))
        JsonValues.putString(map, "url", url)
    }

}
