/*
 * Drives a DynamicWindSpeedGenerator ticking at 5 fps from a YoStageModel's weather. Whenever the
 * model reports an all or weather delta, the 2D wind speed becomes the generator's base value, and
 * the fluctuation radius and period are recomputed. Each generator tick is re-dispatched through
 * onChange, and speed reads the generator's current value. A model must be attached with
 * setStageModel before any update happens.
 */
package yo.lib.gl.stage.util

import app.core.DebugLog
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.event.Signal
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * Change event is fired when dynamic wind generator puts out next wind speed value
 */
class DynamicWindModel {
    private var stageModel: YoStageModel? = null
    @JvmField
    var onChange = Signal<Any?>()
    private var generator = DynamicWindSpeedGenerator()

    /**
     * Ignores deltas that arrive after the model was detached; other deltas, such as light only,
     * leave the generator untouched.
     */
    private val onStageModelChange = EventListener<Event> { e ->
        val event = e as DeltaEvent
        if (stageModel == null) return@EventListener
        val d = event.delta as YoStageModelDelta
        if (d.all || d.weather) {
            update()
        }
    }

    private val onWindGeneratorChange = EventListener<Any> {
        onChange.dispatch(null)
    }

    init {
        generator.setFps(5f)
        generator.onChange.addListener(onWindGeneratorChange)
    }

    private fun update() {
        val sm = stageModel
        if (sm != null) {
            var windSpeed = sm.getWindSpeed2d()
            if (windSpeed.isNaN()) windSpeed = 0f
            var baseSpeed: Float = sm.momentModel.weather.wind.speed.value
            if (baseSpeed.isNaN()) baseSpeed = 0f
            // fluctuations magnitude
            var radius = Math.abs(0.2f * windSpeed)
            // Radius is 20% of the 2D speed unless the weather base speed is larger in magnitude,
            // in which case the gap is used: windSpeed 5 and baseSpeed 8 give 1 first, then 3.
            if (Math.abs(baseSpeed) > Math.abs(windSpeed)) radius = Math.abs(baseSpeed) - Math.abs(windSpeed)
            var period = 1f
            // fluctuations period
            period = Math.abs(windSpeed / period)
            var trend = 0f
            var interpolation = DynamicWindSpeedGenerator.SimpleInterpolationFunctor(trend * period, period)
            generator.setRadius(radius)
            generator.interpolationFunctor = interpolation
            generator.baseValue = windSpeed
        }
    }

    fun dispose() {
        generator.onChange.removeListener(onWindGeneratorChange)
        generator.dispose()
        stageModel?.let { stageModel ->
            stageModel.onChange.removeListener(onStageModelChange)
            this.stageModel = null
        }
    }

    fun getPlay(): Boolean {
        return generator.isPlay
    }

    fun setPlay(b: Boolean) {
        generator.isPlay = b
    }

    val speed: Float
        get() {
            return generator.value
        }

    fun setStageModel(stageModel: YoStageModel?) {
        // Swapping one model directly for another is refused. The caller must pass null first,
        // which detaches the listener and skips update.
        if (this.stageModel != null && stageModel != null) {
            DebugLog.logSevere("DynamicWindModel, stageModel is already set")
            return
        }
        if (this.stageModel == stageModel) return
        this.stageModel?.let { it.onChange.removeListener(onStageModelChange) }
        this.stageModel = stageModel
        stageModel?.let { it.onChange.addListener(onStageModelChange) }
        if (stageModel == null) return
        update()
    }
}
