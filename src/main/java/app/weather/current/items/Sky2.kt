package app.weather.current.items

import app.core.weather.model.current.item.SkyCover
import app.core.weather.model.current.item.SkyExtra
import app.core.weather.model.current.item.SkyItem
import app.core.weather.sky.SkyState
import app.res.data.model.Measurement
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import lib.core.weather.model.entity.sky.Precipitation
import rs.lib.mp.json.JsonValues

/**
 * The sky: {"clouds": {...}, "description": {...}, "thunderstorm": {...}, "phenomenon": {...},
 * "precipitation": {...}}. While the weather moves to another sky state, [transitionState] is that
 * state and [getRatio] how far the move has gone.
 */
class Sky2 : Measurement() {
    @JvmField
    val state = SkyState()
    @JvmField
    val transitionState = SkyState()
    @JvmField
    val cover = SkyCover()
    @JvmField
    val thunder = SkyItem()
    @JvmField
    val phenom = SkyExtra()
    @JvmField
    val precipitation = Precipitation()
    private var transitionProgress = 0f

    @JvmField
    val condition = SkyCondition(this)

    /**
     * Whether the sun is below the horizon at this sky's place and time. The weather data doesn't say it:
     * the location's forecast sets it for each interval's start (LocationSelector.isNightAt).
     */
    var isNight = false

    fun setTransitionProgress(value: Float) {
        transitionProgress = value
    }

    fun getRatio(): Float = transitionProgress

    /**
     * The cloud cover from 0 (clear) to 1 (overcast), the transition state blended in; NaN when
     * the state is unknown.
     */
    val cloudCover: Float
        get() {
            val cover = state.getCloudCover()
            if (transitionProgress == 0f || !transitionState.hasValue()) return cover
            return cover + (transitionState.getCloudCover() - cover) * transitionProgress
        }

    fun getOvercastLevel(): Float = cloudCover.let { if (it.isNaN()) 0f else it }

    fun isOvercast(): Boolean = state.value == "overcast"

    override fun hasValue(): Boolean = state.hasValue() || precipitation.hasValue() || cover.hasValue()

    override fun clear() {
        super.clear()
        state.clear()
        transitionState.clear()
        transitionProgress = 0f
        isNight = false
        cover.clear()
        thunder.clear()
        phenom.clear()
        precipitation.clear()
    }

    override fun readJson(json: JsonObject?) {
        super.readJson(json)
        state.readJson(JsonValues.getObject(json, "clouds"))
        cover.readJson(JsonValues.getObject(json, "description"))
        thunder.readJson(JsonValues.getObject(json, "thunderstorm"))
        phenom.readJson(JsonValues.getObject(json, "phenomenon"))
        precipitation.readJson(JsonValues.getObject(json, "precipitation"))
    }

    override fun writeJson(map: MutableMap<String, JsonElement>) {
        super.writeJson(map)
        if (state.hasValue()) JsonValues.putObject(map, "clouds", state.toJson())
        if (cover.hasValue()) JsonValues.putObject(map, "description", cover.toJson())
        if (thunder.hasValue()) JsonValues.putObject(map, "thunderstorm", thunder.toJson())
        if (phenom.hasValue()) JsonValues.putObject(map, "phenomenon", phenom.toJson())
        if (precipitation.hasValue()) JsonValues.putObject(map, "precipitation", precipitation.toJson())
    }

    override fun copyFrom(other: Measurement) {
        super.copyFrom(other)
        other as Sky2
        state.copyFrom(other.state)
        transitionState.copyFrom(other.transitionState)
        transitionProgress = other.transitionProgress
        isNight = other.isNight
        cover.copyFrom(other.cover)
        thunder.copyFrom(other.thunder)
        phenom.copyFrom(other.phenom)
        precipitation.copyFrom(other.precipitation)
    }

    override fun toString(): String =
        "clouds=$state, description=$cover, thunderstorm=$thunder, phenomenon=$phenom, precipitation: $precipitation"
}
