/*
 * Holds one time in GMT ms, parsed from the measurement's "value" text and written back with
 * Clock.formatGmt, beside Measurement's id, source and error fields.
 */
package app.res.data.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues
import rs.lib.mp.time.Clock

/**
 * When the weather was observed or computed, {"value": "2024-01-01T12:00:00Z"}; 0 when unknown.
 */
class UpdateTime : Measurement() {
    @JvmField
    var value = 0L

    override fun hasValue(): Boolean = !Clock.isUnset(value)

    override fun clear() {
        super.clear()
        value = 0L
    }

    override fun readJson(json: JsonObject?) {
        super.readJson(json)
        // The parent's readJson has already run clear(), so a missing "value" leaves the time at
        // 0.
        val text = JsonValues.getString(json, "value") ?: return
        value = Clock.parseTime(text)
    }

    override fun writeJson(map: MutableMap<String, JsonElement>) {
        super.writeJson(map)
        // An unset time writes no key, so it reads back unset.
        if (hasValue()) JsonValues.putString(map, "value", Clock.formatGmt(value))
    }

    override fun copyFrom(other: Measurement) {
        super.copyFrom(other)
        value = (other as UpdateTime).value
    }

    override fun toString(): String = if (hasValue()) Clock.formatGmt(value) else "null"
}
