package app.weather.common

import app.res.data.model.Measurement
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues

/**
 * A number of the weather, {"value": "12.5"}; NaN when not given. Temperatures are in Celsius,
 * speeds in m/s, pressure in hPa, distances in metres.
 */
open class NumericValue : Measurement() {
    var value = Float.NaN

    /**
     * Text of an error that makes the value unusable, null when there is none.
     */
    @JvmField
    var error: String? = null

    override fun hasValue(): Boolean = !value.isNaN()

    /**
     * Moves the value toward [other]'s by [fraction] (0 keeps it, 1 takes the other); a missing
     * value on either side takes the other's as it is.
     */
    fun interpolate(other: NumericValue, fraction: Float) {
        if (other.value.isNaN()) return
        value = if (value.isNaN()) other.value else value + (other.value - value) * fraction
    }

    override fun clear() {
        super.clear()
        value = Float.NaN
        error = null
    }

    override fun readJson(json: JsonObject?) {
        super.readJson(json)
        value = JsonValues.getFloat(json, "value")
        error = errorStatus
    }

    override fun writeJson(map: MutableMap<String, JsonElement>) {
        super.writeJson(map)
        if (hasValue()) JsonValues.putString(map, "value", value.toString())
    }

    override fun copyFrom(other: app.res.data.model.Measurement) {
        super.copyFrom(other)
        other as NumericValue
        value = other.value
        error = other.error
    }

    override fun toString(): String = if (hasValue()) value.toString() else "null"
}
