/*
 * Adds a trend to the numeric pressure value and carries it through clearing, JSON reading and
 * writing, and copying. Each step runs the parent's version first, so the value itself is handled
 * there and only the trend is added here.
 */
package app.weather.current.items

import app.res.data.model.Measurement
import app.weather.common.NumericValue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues

/**
 * Air pressure in hPa, {"value": "1012", "trend": "-0.5"}; the trend is the change per hour, NaN when
 * unknown.
 */
class Pressure : NumericValue() {
    @JvmField
    var trend = Float.NaN

    override fun clear() {
        super.clear()
        trend = Float.NaN
    }

    override fun readJson(json: JsonObject?) {
        super.readJson(json)
        trend = JsonValues.getFloat(json, "trend")
    }

    override fun writeJson(map: MutableMap<String, JsonElement>) {
        super.writeJson(map)
        // The trend is written as a string, and only when known, so an unknown trend leaves the
        // key out of the JSON.
        if (!trend.isNaN()) JsonValues.putString(map, "trend", trend.toString())
    }

    override fun copyFrom(other: Measurement) {
        super.copyFrom(other)
        // Copying from a measurement that is not a Pressure keeps this object's old trend.
        if (other is Pressure) trend = other.trend
    }
}
