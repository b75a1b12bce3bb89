/*
 * Groups the wind's speed, gust and direction under one measurement. Each JSON sub-object goes to
 * its own item for reading and writing, and copying goes item by item. Clearing, reading, writing
 * and copying all run the parent's step first.
 */
package app.weather.current.items

import app.core.weather.data.current.wind.WindDirection
import app.res.data.model.Measurement
import app.weather.common.NumericValue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues

/**
 * Wind: {"speed": {...}, "gust": {...}, "direction": {...}}, speeds in m/s.
 */
class Wind : Measurement() {
    @JvmField
    val speed = WindSpeed()
    @JvmField
    val gust = NumericValue()
    @JvmField
    val direction = WindDirection()

    /**
     * Error of the speed, e.g. "notProvided", null when there is none.
     */
    val errorId: String?
        get() = speed.errorStatus

    /**
     * A calm wind counts as having a value even when it has no speed number.
     */
    override fun hasValue(): Boolean = speed.hasValue() || speed.calm

    override fun clear() {
        super.clear()
        speed.clear()
        gust.clear()
        direction.clear()
    }

    override fun readJson(json: JsonObject?) {
        super.readJson(json)
        speed.readJson(JsonValues.getObject(json, "speed"))
        gust.readJson(JsonValues.getObject(json, "gust"))
        direction.readJson(JsonValues.getObject(json, "direction"))
    }

    override fun writeJson(map: MutableMap<String, JsonElement>) {
        super.writeJson(map)
        // Speed is written on every call. Gust and direction are left out when empty, but a
        // variable direction is written even without a bearing.
        JsonValues.putObject(map, "speed", speed.toJson())
        if (gust.hasValue()) JsonValues.putObject(map, "gust", gust.toJson())
        if (direction.hasValue() || direction.variable) JsonValues.putObject(map, "direction", direction.toJson())
    }

    override fun copyFrom(other: Measurement) {
        super.copyFrom(other)
        // The cast throws when other is not a Wind, after the parent's copy has already run.
        other as Wind
        speed.copyFrom(other.speed)
        gust.copyFrom(other.gust)
        direction.copyFrom(other.direction)
    }

    override fun toString(): String = "speed=$speed, gust=$gust, direction=$direction"
}
