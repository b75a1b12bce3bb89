/*
 * Holds one precipitation reading: its kind, intensity, chance, amount and snow level. These
 * fields are kept in step through clear, JSON read, JSON write and copy. Whether it has a value
 * depends only on mode. The amount is kept twice, as the text read and as a float read from the
 * same path, and only the text is written back.
 */
package lib.core.weather.model.entity.sky

import app.res.data.model.Measurement
import app.weather.common.NumericValue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues

/**
 * Precipitation: {"mode": "no" | "rain" | "snow" | "hail", "intensity": "light" | "regular" | "heavy",
 * "chance": "40" (percent), "amount": {"value": "0.4"} (mm/h), "snowLevel": {"value": "12"} (cm)}.
 */
class Precipitation : Measurement() {
    @JvmField
    var mode: String? = null
    @JvmField
    var intensity: String? = null
    /**
     * Chance of precipitation in percent, NaN when not given.
     */
    @JvmField
    var chance = Float.NaN
    /**
     * The amount as the text shown, null when not given.
     */
    @JvmField
    var amount: String? = null
    @JvmField
    var amountValue = Float.NaN
    @JvmField
    val snowLevel = NumericValue()

    /**
     * A reading with a chance or an amount but no mode counts as having no value.
     */
    override fun hasValue(): Boolean = mode != null

    fun hasChance(): Boolean = !chance.isNaN()

    /**
     * "no" counts as a value for hasValue but not as active precipitation.
     */
    fun isActive(): Boolean = mode != null && mode != "no"

    fun isRain(): Boolean = mode == "rain"

    fun isSnow(): Boolean = mode == "snow"

    fun isHail(): Boolean = mode == "hail"

    override fun clear() {
        super.clear()
        mode = null
        intensity = null
        chance = Float.NaN
        amount = null
        amountValue = Float.NaN
        snowLevel.clear()
    }

    override fun readJson(json: JsonObject?) {
        super.readJson(json)
        mode = JsonValues.getString(json, "mode")
        intensity = JsonValues.getString(json, "intensity")
        chance = JsonValues.getFloat(json, "chance")
        // The "amount/value" path reaches into the nested amount object, and amountValue is read
        // from the same place.
        amount = JsonValues.getString(json, "amount/value")
        amountValue = JsonValues.getFloat(json, "amount/value")
        snowLevel.readJson(JsonValues.getObject(json, "snowLevel"))
    }

    override fun writeJson(map: MutableMap<String, JsonElement>) {
        super.writeJson(map)
        JsonValues.putString(map, "mode", mode)
        JsonValues.putString(map, "intensity", intensity)
        // Float.toString writes 40f as "40.0", and NaN leaves the key out.
        if (hasChance()) JsonValues.putString(map, "chance", chance.toString())
        // Only the text amount is written, so amountValue after a read-back comes from that text
        // again.
        if (amount != null) {
            val amountMap = LinkedHashMap<String, JsonElement>()
            JsonValues.putString(amountMap, "value", amount)
            JsonValues.putObject(map, "amount", JsonObject(amountMap))
        }
        // snowLevel is left out when it has no value.
        if (snowLevel.hasValue()) JsonValues.putObject(map, "snowLevel", snowLevel.toJson())
    }

    override fun copyFrom(other: Measurement) {
        super.copyFrom(other)
        // This cast throws ClassCastException for any other Measurement type, after the base part
        // has already been copied.
        other as Precipitation
        mode = other.mode
        intensity = other.intensity
        chance = other.chance
        amount = other.amount
        amountValue = other.amountValue
        // snowLevel is a val, so the other reading's level is copied into the existing object.
        snowLevel.copyFrom(other.snowLevel)
    }

    /**
     * amountValue and snowLevel are not part of this text.
     */
    override fun toString(): String = "mode=$mode, intensity=$intensity, chance=$chance, amount=$amount"
}
