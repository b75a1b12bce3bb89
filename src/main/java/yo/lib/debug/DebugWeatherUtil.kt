/*
 * Shifts the timestamps in current-weather and forecast JSON by a computed offset so that recorded
 * data looks fresh. Both functions parse each time string with Clock.parseTime, add one offset in
 * milliseconds, and write the result with Clock.formatTime into copies of the maps they change.
 * The current-weather offset comes from the observation time and a given clock value. The forecast
 * offset comes from the first interval's start and an hour shift, and it is applied to every
 * interval and to the top-level times.
 */
package yo.lib.debug

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues
import rs.lib.mp.time.Clock

object DebugWeatherUtil {
    /**
     * Returns a copy of the current weather JSON with its download and update times shifted
     * by the difference between [clockNow] and the observation time.
     */
    @JvmStatic
    fun adjustCurrentDomStartTime(json: JsonObject, clockNow: Long): JsonObject {
        val newDom = json.toMutableMap()

        // The observation time is the anchor for the offset. For example, an observation at 10:00
        // with clockNow at 12:30 gives an offset of 2.5 hours, so a downloadTime of 10:05 becomes
        // 12:35.
        val osm = Clock.parseTime(JsonValues.getString(JsonValues.getObject(json, "observationTime"), "value"))

        val offsetMs = clockNow - osm

        var value = Clock.parseTime(JsonValues.getString(json, "downloadTime")) + offsetMs
        JsonValues.putString(newDom, "downloadTime", Clock.formatTime(value))

        value = Clock.parseTime(JsonValues.getString(JsonValues.getObject(json, "updateTime"), "value")) + offsetMs
        // updateTime is a nested object, so it is copied, edited and put back as a whole into the
        // new map.
        val updateTimeDom = checkNotNull(JsonValues.getObject(json, "updateTime")).toMutableMap()
        JsonValues.putString(updateTimeDom, "value", Clock.formatTime(value))
        newDom.put("updateTime", JsonObject(updateTimeDom))

        return JsonObject(newDom)
    }

    /**
     * Returns a copy of the forecast JSON with its interval, download and update times shifted
     * by one offset derived from [shiftHours] and the start of the first interval.
     */
    @JvmStatic
    fun adjustForecastDomStartTime(forecastDom: JsonObject?, shiftHours: Float): JsonObject? {
        // A null forecast is returned as null. Any other missing required object or array fails in
        // checkNotNull with IllegalStateException.
        if (forecastDom == null) return null
        val newDom = forecastDom.toMutableMap()

        val intervalsString = checkNotNull(JsonValues.getObject(forecastDom, "intervals"))
        val newIntervalsDom = intervalsString.toMutableMap()
        newDom.put("intervals", JsonObject(newIntervalsDom))
        val originalIntervals = checkNotNull(JsonValues.getArray(intervalsString, "interval"))
        val intervals = originalIntervals.toMutableList()
        // The interval list starts empty and is filled with shifted copies in the loop below, in
        // the original order.
        intervals.clear()
        JsonValues.putArray(newIntervalsDom, "interval", JsonArray(intervals))
        var intervalIndex = 0
        // The first interval fixes the offset, so an empty interval array throws here.
        val interval0 = originalIntervals[0] as JsonObject

        val intervalStart0 = Clock.parseTime(JsonValues.getString(interval0, "start"))
        val min = Clock.roundTime(Clock.localNow(shiftHours))
        // The offset is the gap between the two rounded times minus shiftHours in milliseconds.
        // For example, if the rounded times are five hours apart and shiftHours is 1.5, every time
        // moves 3.5 hours later.
        val offsetMs = min - Clock.roundTime(intervalStart0) - (Clock.HOUR_MS * shiftHours).toLong()
        while (intervalIndex < originalIntervals.size) {
            val interval = originalIntervals[intervalIndex] as JsonObject

            val intervalStart = Clock.parseTime(JsonValues.getString(interval, "start"))
            val startNewValue = intervalStart + offsetMs
            val newInterval = interval.toMutableMap()
            JsonValues.putString(newInterval, "start", Clock.formatTime(startNewValue))
            intervals.add(JsonObject(newInterval))
            val finishString = JsonValues.getString(interval, "finish")
            // An interval without a finish time keeps only its shifted start.
            if (finishString != null) {
                val finishOriginalValue = Clock.parseTime(finishString)
                JsonValues.putString(newInterval, "finish", Clock.formatTime(finishOriginalValue + offsetMs))
            }
            intervalIndex++
        }

        // The same offset moves the download time, the intervals' finish, and the update,
        // last-update and next-update times, so their spacing against the intervals stays the
        // same.
        var propertyValue = Clock.parseTime(JsonValues.getString(forecastDom, "downloadTime")) + offsetMs
        JsonValues.putString(newDom, "downloadTime", Clock.formatTime(propertyValue))
        propertyValue = Clock.parseTime(JsonValues.getString(intervalsString, "finish")) + offsetMs
        JsonValues.putString(newIntervalsDom, "finish", Clock.formatTime(propertyValue))
        propertyValue = Clock.parseTime(JsonValues.getString(JsonValues.getObject(forecastDom, "updateTime"), "value")) + offsetMs
        val updateTimeDom = checkNotNull(JsonValues.getObject(forecastDom, "updateTime")).toMutableMap()
        JsonValues.putString(updateTimeDom, "value", Clock.formatTime(propertyValue))
        newDom.put("updateTime", JsonObject(updateTimeDom))
        propertyValue = Clock.parseTime(JsonValues.getString(JsonValues.getObject(forecastDom, "lastUpdateTime"), "value")) + offsetMs
        val lastUpdateTimeDom = checkNotNull(JsonValues.getObject(forecastDom, "lastUpdateTime")).toMutableMap()
        JsonValues.putString(lastUpdateTimeDom, "value", Clock.formatTime(propertyValue))
        newDom.put("lastUpdateTime", JsonObject(lastUpdateTimeDom))
        propertyValue = Clock.parseTime(JsonValues.getString(JsonValues.getObject(forecastDom, "nextUpdateTime"), "value")) + offsetMs
        val nextUpdateTimeDom = checkNotNull(JsonValues.getObject(forecastDom, "nextUpdateTime")).toMutableMap()
        JsonValues.putString(nextUpdateTimeDom, "value", Clock.formatTime(propertyValue))
        newDom.put("nextUpdateTime", JsonObject(nextUpdateTimeDom))
        return JsonObject(newDom)
    }
}
