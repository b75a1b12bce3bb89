/*
 * Holds the provider's sky description as one nullable string. It counts as a value only when set,
 * and goes through JSON under the "value" key.
 */
package app.core.weather.model.current.item

import app.res.data.model.Measurement
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues

/**
 * The sky in words, as the provider says it, e.g. "Light Rain Showers", {"value": "..."}.
 */
class SkyCover : Measurement() {
    var value: String? = null

    override fun hasValue(): Boolean = value != null

    override fun clear() {
        super.clear()
        // After clearing, hasValue is false.
        value = null
    }

    override fun readJson(json: JsonObject?) {
        super.readJson(json)
        value = JsonValues.getString(json, "value")
    }

    override fun writeJson(map: MutableMap<String, JsonElement>) {
        super.writeJson(map)
        JsonValues.putString(map, "value", value)
    }

    override fun copyFrom(other: Measurement) {
        super.copyFrom(other)
        // The other measurement must be a SkyCover, or the cast throws.
        value = (other as SkyCover).value
    }

    override fun toString(): String = "$value"
}
