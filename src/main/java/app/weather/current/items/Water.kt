/*
 * Holds the water temperature as one measurement nested under "temperature". Clearing, reading
 * JSON, writing JSON and copying each run the parent's step first and then pass on to the nested
 * value, so the two stay in step.
 */
package app.weather.current.items

import app.res.data.model.Measurement
import app.weather.common.NumericValue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues

/**
 * Water near the location: {"temperature": {"value": "14"}}.
 */
class Water : Measurement() {
    @JvmField
    val temperature = NumericValue()

    override fun hasValue(): Boolean = temperature.hasValue()

    override fun clear() {
        super.clear()
        temperature.clear()
    }

    override fun readJson(json: JsonObject?) {
        super.readJson(json)
        temperature.readJson(JsonValues.getObject(json, "temperature"))
    }

    override fun writeJson(map: MutableMap<String, JsonElement>) {
        super.writeJson(map)
        // The key is left out when there is no temperature, so an empty Water writes no nested
        // object.
        if (temperature.hasValue()) JsonValues.putObject(map, "temperature", temperature.toJson())
    }

    override fun copyFrom(other: Measurement) {
        super.copyFrom(other)
        // The cast throws ClassCastException when other is not a Water, and by then the parent's
        // part has already been copied.
        temperature.copyFrom((other as Water).temperature)
    }

    override fun toString(): String = temperature.toString()
}
