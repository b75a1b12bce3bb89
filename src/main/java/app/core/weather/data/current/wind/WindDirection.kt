/*
 * Adds two fields to a numeric wind direction: a flag for a direction that keeps changing, and an
 * extra string. Both fields follow the inherited value through clearing, JSON reading and writing,
 * and copying.
 */
package app.core.weather.data.current.wind

import app.res.data.model.Measurement
import app.weather.common.NumericValue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues

/**
 * Where the wind blows from, in degrees, {"value": "250", "variable": "true"}; variable when it keeps
 * changing.
 */
class WindDirection : NumericValue() {
    @JvmField
    var variable = false
    @JvmField
    var extra: String? = null

    override fun clear() {
        super.clear()
        variable = false
        extra = null
    }

    override fun readJson(json: JsonObject?) {
        super.readJson(json)
        // A missing "variable" key reads as false.
        variable = JsonValues.getBooleanOr(json, "variable", false)
        extra = JsonValues.getString(json, "extra")
    }

    override fun writeJson(map: MutableMap<String, JsonElement>) {
        super.writeJson(map)
        // The flag is written only when true, as the string "true". A false flag leaves no key,
        // which reads back as false.
        if (variable) JsonValues.putString(map, "variable", "true")
        JsonValues.putString(map, "extra", extra)
    }

    override fun copyFrom(other: Measurement) {
        super.copyFrom(other)
        // When the source is another kind of measurement, only the base copy runs and both fields
        // keep their current values.
        if (other is WindDirection) {
            variable = other.variable
            extra = other.extra
        }
    }
}
