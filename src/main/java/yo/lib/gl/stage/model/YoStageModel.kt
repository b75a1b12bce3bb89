/*
 * Derives stage state (thunder, light, air, wind, play state) from a moment model and batches
 * changes to it into one delta event. Setters and moment-model change handlers call requestDelta,
 * which creates a YoStageModelDelta if none is pending and resumes a scheduled validate task. When
 * that task runs, it attaches this model to the delta, clears it and dispatches it through
 * onChange, so several changes made before it runs reach listeners as a single event. apply()
 * applies the moment model and then triggers the same validate action. findColorTransform combines
 * air cover, thunder flash and ambient light into an eight-float vector for rendering.
 */
package yo.lib.gl.stage.model

import app.core.DebugLog
import app.color.ColorSpace
import app.color.ColorUtil
import app.color.HslColor
import app.sound.SoundManager
import app.core.time.Ticker
import rs.lib.mp.Task2
import rs.lib.mp.deferred.ScheduledTask
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.event.Signal
import rs.lib.mp.time.Moment
import app.weather.current.CurrentWeather
import yo.lib.gl.effects.eggHunt.EggHuntModel
import yo.lib.gl.stage.landscape.monitors.NewYearMonitor
import yo.lib.model.location.moment.MomentAstro
import yo.lib.model.location.moment.MomentDay
import yo.lib.model.location.moment.MomentModel
import yo.lib.model.location.moment.MomentModelDelta
import yo.lib.mp.model.location.LocationSelector

class YoStageModel(momentModel: MomentModel, soundManager: SoundManager?) {
    @JvmField
    var appRole: Int = 0
    private var delta: YoStageModelDelta? = null
    /**
     * Returns early on an unchanged value, so onPlayChange fires and the ticker and thunder are
     * toggled only on real transitions.
     */
    var isPlay: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            onPlayChange.dispatch(null)
            ticker.setPlay(value)
            thunder.setPlay(value)
        }

    @JvmField
    var medMaskPercent: Float = 0f

    /**
     * The stage name.
     */
    @JvmField
    var name: String? = null

    /**
     * Screen top y
     */
    var screenTopY: Float = 0.0f
        set(value) {
            if (field == value) return
            field = value
            // Any change of screen position marks the whole delta, so listeners refresh everything
            // rather than a subset.
            requestDelta().all = true
        }

    @JvmField
    val momentModel: MomentModel = momentModel
    @JvmField
    val soundManager: SoundManager? = soundManager
    @JvmField
    val onChange: Signal<Event> = Signal()
    val onPlayChange: Signal<DeltaEvent> = Signal()
    @JvmField
    var clipDir: String = "clip"
    @JvmField
    val thunder = ThunderModel(this)
    @JvmField
    val light = LightModel(this)
    @JvmField
    val air = AirModel(this)
    @JvmField
    val moment: Moment = momentModel.moment
    @JvmField
    val newYearMonitor = NewYearMonitor(this)
    @JvmField
    val eggHuntModel = EggHuntModel()
    @JvmField
    val ticker = Ticker()
    private var tempHsl = HslColor()
    @JvmField
    var debugModel = YoStageDebugModel()
    private var isFun: Boolean = true
    private var isAnimatePhotoLandscapes: Boolean = true

    /**
     * View direction angle in degrees, used for the wind speed sign
     */
    var viewDirection: Float = DEFAULT_VIEW_ANGLE
    set(value) {
        if (field == value) return
        field = value
        requestDelta().all = true
    }

    /**
     * Compute wind speed sign relative to the view direction
     */
    private fun computeWindSpeedSign(): Float {
        // Adding 360 before the modulo keeps the result in [0, 360) for angles in that range. For
        // example, a direction of 90 and a view of 180 give 270, then 90 after subtracting 180, so
        // the sign is +1. A direction of 270 gives 90, then -90, so the sign is -1. A difference
        // of exactly 180 yields +1.
        val newAngle: Float = weather.wind.direction.value
        var diffAngle = newAngle - viewDirection + 360
        diffAngle %= 360
        val deltaAngle = diffAngle - 180
        return if (deltaAngle >= 0) 1f else -1f
    }

    /**
     * Consumes the pending delta. This runs only after requestDelta has created one; otherwise it
     * logs and dispatches nothing.
     */
    private val validate = object : Task2 {
        override fun run() {

            val delta = delta
            if (delta == null) {
                DebugLog.logSevere("YoStageModel.validate(), delta is null")
                return
            }
            delta.model = this@YoStageModel
            // The field is cleared before dispatching. A listener that calls requestDelta during
            // dispatch therefore starts a fresh delta instead of changing the one being delivered.
            this@YoStageModel.delta = null
            val e = DeltaEvent(Event.Companion.change, delta)
            onChange.dispatch(e)
        }
    }

    private val validateAction = ScheduledTask(validate, "YoStageModel.validate()")

    // private events
    private val onMomentModelChange = object : EventListener<Event> { override fun onEvent(event: Event?) { this@YoStageModel?.onMomentModelChange(event as DeltaEvent) } }

    var uin: Long = 0

    /**
     * Thunder, light, air and validateAction are initialised above this block, so the synthetic
     * full change below can already update them and schedule validation. The shared counter gives
     * each instance its own uin.
     */
    init {
        ourUin++
        uin = ourUin
        momentModel.onChange.addListener(onMomentModelChange)
        val delta = MomentModelDelta()
        delta.all = true
        onMomentModelChange(DeltaEvent(Event.Companion.change, delta))
    }

    fun apply() {
        momentModel.apply()
        validateAction.run2()
    }

    /**
     * Unregisters from the moment model and cancels any pending validation, so no onChange event
     * follows disposal.
     */
    fun dispose() {
        newYearMonitor.dispose()
        momentModel.onChange.removeListener(onMomentModelChange)
        thunder.dispose()
        air.dispose()
        light.dispose()
        validateAction.cancel()
        ticker.dispose()
    }

    @JvmOverloads
    fun findColorTransform(vector: FloatArray, distance:Float, type:String? = "ground", color:Int = 0xFFffff) {
        var fillColor:Int
        // The value is 1 while snow is falling and 0 otherwise. It is used as the blend factor for
        // the "snow" type.
        val act = if (weather.sky.precipitation.isSnow()) 1f else 0f
        val isFlash = thunder.isFlash()
        // Air mist cover at the given distance
        var cover:Int = air.findDistanceAirCover(distance)
        // During a flash, the cover colour is recomputed with an alpha of at least the flash
        // alpha, and the fill becomes white regardless of type.
        if (isFlash) {
            var flashCoverAlpha = thunder.findFlashCoverAlpha()
            var alpha = ((cover shr 24) and 0xff) / 255f
            val flashColor = ColorUtil.applyAlphaCover(0xFFffff, alpha, cover and 0xFFffff)
            alpha = Math.max(alpha, flashCoverAlpha)
            cover = ColorUtil.withAlpha(flashColor, alpha)
            fillColor = 0xffffff
        } else if ("light" == type) {
            fillColor = 0xffffff
        } else {
            // A white input colour skips the multiply and uses the ambient light colour directly.
            fillColor = if (color == 0xffffff) light.getAmbientLightColor() else ColorUtil.multiply(color, light.getAmbientLightColor())
            // "air_snow" scales lightness by the reflection ratio, caps it at 1 and removes all
            // saturation. "snow" scales lightness and then blends by act with the unscaled colour.
            if ("air_snow" == type) {
                val blackAct: Float = LightModel.AIR_SNOW_REFLECTION_RATIO
                tempHsl = ColorSpace.toHsl(fillColor, tempHsl)
                tempHsl.setLightness(Math.min(1f, tempHsl.getLightness() * blackAct))
                tempHsl.setSaturation(0f)
                fillColor = ColorSpace.toRgb(tempHsl)
            } else if ("snow" == type) {
                tempHsl = ColorSpace.toHsl(fillColor, tempHsl)
                tempHsl.setLightness(Math.min(1f, tempHsl.getLightness() * LightModel.DEFAULT_SNOW_REFLECTION_RATIO))
                fillColor = ColorUtil.interpolate(ColorSpace.toRgb(tempHsl), fillColor, act)
            }
        }
        fillVectorWithLightAndCover(vector, fillColor, cover)
    }

    val astro: MomentAstro
    get() = momentModel.astro

    val day: MomentDay
    get() = momentModel.day

    val location: LocationSelector
    get() = momentModel.location

    val weather: CurrentWeather
    get() = momentModel.weather

    /**
     * Wind speed signed relative to the view direction
     */
    fun getWindSpeed2d(): Float {
        // Falls back to the gust value when the speed is NaN, and then to 0, so the result is
        // never NaN.
        var ws:Float = weather.wind.speed.value
        if (ws.isNaN()) {
            ws = weather.wind.gust.value
        }
        if (ws.isNaN()) ws=0f
        val sign:Float = computeWindSpeedSign()
        if (sign.isNaN()) {
            DebugLog.logSevere("wind sign instanceof missing")
            return ws
        }
        return ws * sign
    }

    fun haveFun(): Boolean {
        return isFun
    }

    fun onThunderChange() {
        air.updateMistColor()
        light.onThunderChange()
        air.onThunderChange()
    }

    fun requestDelta(): YoStageModelDelta {
        var d = delta
        if (d == null) {
            d = YoStageModelDelta()
            delta = d
        }
        // Resumed on every call, so each change requested before validation runs lands in the same
        // pending delta.
        validateAction.resume()
        return d!!
    }

    fun setAnimatePhotoLandscapes(value: Boolean) {
        if (isAnimatePhotoLandscapes == value) return
        isAnimatePhotoLandscapes = value
        // Sets only the animatePhotoLandscapes flag, not all, so listeners can limit their update
        // to that setting.
        requestDelta().animatePhotoLandscapes = true
    }

    fun setFun(value: Boolean) {
        if (isFun == value) return
        isFun = value
        requestDelta().all = true
    }

    override fun toString(): String {
        return super.toString() + ", name=" + name
    }

    fun toAnimatePhotoLanscapes(): Boolean {
        return isAnimatePhotoLandscapes
    }

    private fun onMomentModelChange(e: DeltaEvent) {
        // With no location selected, the subsystems are not updated and no delta is requested.
        if (momentModel.location.getSelectedInfo() == null) {
            // do not react to moment model changes when there are no location selected
            return
        }
        // Thunder is updated first, and the mist colour and overcast light are refreshed before
        // the light and air change handlers run.
        thunder.onMomentModelChange(null)
        light.invalidateOvercastSheetLight()
        air.updateMistColor()
        light.onMomentModelChange()
        air.onMomentModelChange()
        val delta = e.delta as MomentModelDelta
        val sd = requestDelta()
        // Flags are OR-ed into the pending delta, so several moment changes before validation
        // accumulate. momentModelDelta keeps only the latest one.
        if (delta.all) sd.all = true
        sd.momentModelDelta = delta
        sd.weather = sd.weather || delta.weather
        sd.day = sd.day || delta.day
    }

    companion object {
        private var ourUin = 0L // unique instance number
        var DEFAULT_VIEW_ANGLE = 180f
        var MOON_LIGHT_COLOR = 0xDBD8A2

        /**
         * The vector must hold at least eight floats. Indices 0–2 hold the fill RGB scaled by (1 -
         * alpha) * opacity / 256, index 3 holds opacity, indices 4–6 hold the cover RGB times
         * alpha / 255, and index 7 is zero. For example, a cover alpha of 0x80 gives an alpha of
         * 0.5. A fill channel of 0xFF then becomes about 0.498, and a cover channel of 0xFF
         * becomes 0.5.
         */
        private fun fillVectorWithLightAndCover(vector: FloatArray, fillColor: Int, cover: Int, opacity: Float = 1.0f) {
            val alpha = ((cover shr 24) and 0xff) / 256f * opacity
            var fillCoefficient = (1 - alpha) * opacity
            vector[0] = fillCoefficient * ((fillColor shr 16) and 0xff) / 256
            vector[1] = fillCoefficient * ((fillColor shr 8) and 0xff) / 256
            vector[2] = fillCoefficient * ((fillColor) and 0xff) / 256
            vector[3] = opacity

            fillCoefficient = alpha / 255
            vector[4] = fillCoefficient * ((cover shr 16) and 0xff)
            vector[5] = fillCoefficient * ((cover shr 8) and 0xff)
            vector[6] = fillCoefficient * ((cover) and 0xff)
            vector[7] = 0f
        }
    }
}
