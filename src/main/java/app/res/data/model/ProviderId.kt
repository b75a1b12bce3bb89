package app.res.data.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues

/**
 * An id written under a key of its own, like {"id": "metar"} for a provider or a station.
 */
class ProviderId(@JvmField var value: String?, private val key: String) : Measurement() {
    override fun hasValue(): Boolean = value != null

    override fun readJson(json: JsonObject?) {
        super.readJson(json)
        value = JsonValues.getString(json, key)
    }

    override fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonValues.putString(map, key, value)
    }

    override fun copyFrom(other: Measurement) {
        super.copyFrom(other)
        if (other is ProviderId) value = other.value
    }
}
