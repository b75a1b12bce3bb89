/*
 * Keeps a three-state flag: null when unknown, otherwise true or false. hasValue tells unknown
 * apart from known, while getValue and isActive both read unknown as false.
 */
package app.core.weather.model.current.item

import app.res.data.model.Measurement
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues

/**
 * A phenomenon that is there or not, such as a thunderstorm, {"value": "true"}.
 */
class SkyItem : Measurement() {
    private var present: Boolean? = null

    fun getValue(): Boolean = present == true

    fun setValue(value: Boolean) {
        present = value
    }

    fun isActive(): Boolean = present == true

    override fun hasValue(): Boolean = present != null

    override fun clear() {
        super.clear()
        present = null
    }

    override fun readJson(json: JsonObject?) {
        super.readJson(json)
        // A string other than "true" (in any case) reads as false. A missing key leaves the flag
        // unknown.
        present = JsonValues.getString(json, "value")?.toBoolean()
    }

    override fun writeJson(map: MutableMap<String, JsonElement>) {
        super.writeJson(map)
        // An unknown flag writes no key, so it reads back as unknown.
        present?.let { JsonValues.putString(map, "value", it.toString()) }
    }

    override fun copyFrom(other: Measurement) {
        super.copyFrom(other)
        // The other measurement must be a SkyItem, or the cast throws.
        present = (other as SkyItem).present
    }

    override fun toString(): String = "$present"
}
