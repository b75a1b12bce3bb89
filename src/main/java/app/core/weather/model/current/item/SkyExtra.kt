package app.core.weather.model.current.item

import app.res.data.model.Measurement
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues

/**
 * A phenomenon that limits the view, "fog", "mist", "haze", "smoke", "dust" or "sand", with the style
 * it is drawn in, {"value": "fog", "style": "regular"}.
 */
class SkyExtra : Measurement() {
    @JvmField
    var value: String? = null
    @JvmField
    var style: String? = null

    override fun hasValue(): Boolean = value != null

    /**
     * Whether the phenomenon came with the provider's weather (a style of its own), rather than set
     * by hand.
     */
    fun isLoaded(): Boolean = value != null && style != null

    override fun clear() {
        super.clear()
        value = null
        style = null
    }

    override fun readJson(json: JsonObject?) {
        super.readJson(json)
        value = JsonValues.getString(json, "value")
        style = JsonValues.getString(json, "style")
    }

    override fun writeJson(map: MutableMap<String, JsonElement>) {
        super.writeJson(map)
        JsonValues.putString(map, "value", value)
        JsonValues.putString(map, "style", style)
    }

    override fun copyFrom(other: Measurement) {
        super.copyFrom(other)
        other as SkyExtra
        value = other.value
        style = other.style
    }

    override fun toString(): String = "$value"
}
