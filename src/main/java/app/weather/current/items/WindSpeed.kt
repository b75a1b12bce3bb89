/*
 * Adds a calm flag and an extra text to a numeric measurement, and keeps both in step with the
 * base value. Each override (clear, JSON read, JSON write and copy) first lets the base class
 * handle its own value, then deals with these two fields.
 */
package app.weather.current.items

import app.res.data.model.Measurement
import app.weather.common.NumericValue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues

/**
 * Wind speed in m/s, {"value": "3.5", "calm": "true", "extra": "..."}; calm when the air is still.
 */
class WindSpeed : NumericValue() {
    @JvmField
    var calm = false
    @JvmField
    var extra: String? = null

    override fun clear() {
        super.clear()
        calm = false
        extra = null
    }

    override fun readJson(json: JsonObject?) {
        super.readJson(json)
        calm = JsonValues.getBooleanOr(json, "calm", false)
        extra = JsonValues.getString(json, "extra")
    }

    override fun writeJson(map: MutableMap<String, JsonElement>) {
        super.writeJson(map)
        // calm is written only when true, so a stored reading without "calm" reads back as false
        // through the default of getBooleanOr.
        if (calm) JsonValues.putString(map, "calm", "true")
        JsonValues.putString(map, "extra", extra)
    }

    override fun copyFrom(other: Measurement) {
        super.copyFrom(other)
        // When copying from another kind of Measurement, only the base part is copied, and calm
        // and extra keep their current values.
        if (other is WindSpeed) {
            calm = other.calm
            extra = other.extra
        }
    }
}
