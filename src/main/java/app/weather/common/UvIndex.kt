/*
 * Holds a whole-number UV index beside Measurement's id, source and error fields, with -1, or any
 * negative number, meaning missing.
 */
package app.weather.common

import app.res.data.model.Measurement
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues

/**
 * The ultraviolet index, {"value": "5"}; -1 when not given.
 */
class UvIndex : Measurement() {
    @JvmField
    var value = -1

    override fun hasValue(): Boolean = value >= 0

    override fun clear() {
        super.clear()
        value = -1
    }

    override fun readJson(json: JsonObject?) {
        super.readJson(json)
        // The value is read as a float and truncated toward zero, "5.7" giving 5.
        value = JsonValues.getFloatOr(json, "value", -1f).toInt()
    }

    override fun writeJson(map: MutableMap<String, JsonElement>) {
        super.writeJson(map)
        if (hasValue()) JsonValues.putString(map, "value", value.toString())
    }

    override fun copyFrom(other: Measurement) {
        super.copyFrom(other)
        value = (other as UvIndex).value
    }

    /**
     * Prints -1 when missing, where NumericValue and UpdateTime print "null".
     */
    override fun toString(): String = value.toString()
}
