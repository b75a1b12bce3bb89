package app.core.weather.sky

import app.res.data.model.Measurement
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues

/**
 * How much of the sky the clouds cover: "clear", "partlyCloudy", "mostlyCloudy" or "overcast",
 * {"value": "overcast"}.
 */
class SkyState : Measurement() {
    var value: String? = null

    override fun hasValue(): Boolean = value != null
    /**
     * 0 for a clear sky up to 1 for an overcast one, NaN when unknown.
     */
    fun getCloudCover(): Float = when (value) {
        "clear" -> 0f
        "partlyCloudy" -> 0.4f
        "mostlyCloudy" -> 0.75f
        "overcast" -> 1f
        else -> Float.NaN
    }

    override fun clear() {
        super.clear()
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
        value = (other as SkyState).value
    }

    override fun toString(): String = "$value"
}
