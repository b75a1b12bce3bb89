/*
 * Smoke is an abstract display container that runs a smoke effect from a MinuteTimer. Each tick
 * advances a private motion clock by the timer delay, steps any visibility fade, optionally steps
 * smoothed wind, and then ticks the live puffs. Finished puffs go to a pool for reuse, and new
 * ones spawn at random intervals. The windSpeed setter reconfigures a DynamicWindSpeedGenerator,
 * and every change from that generator is turned into windDx for the puffs. saturate() replays
 * past ticks so the smoke appears already full, and subclasses react to setting changes through
 * doUpdate.
 */
package yo.lib.gl.effects.smoke

import app.core.DebugLog
import app.gl.TextureFrame
import app.gl.TextureSprite
import rs.lib.mp.FloatRange
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.time.MinuteTimer
import rs.lib.util.MathUtil
import rs.lib.util.RandomUtil
import yo.lib.gl.stage.util.DynamicWindSpeedGenerator
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Base class for smoke effects.
 * Puff X speed is updated every motion tick from a dynamic wind speed generator imitating a real windspeed change.
 *
 * Optional puff container. Note: smoke itself does not get added to the container!
 */
abstract class Smoke(private val puffTextures: Array<TextureFrame>, private val puffContainer: DisplayObjectContainer? = null) : DisplayObjectContainer() {
    @JvmField
    var spreadRadius = 1f

    /**
     * Setting the temperature reruns update(), so doUpdate and every live puff see the new value
     * at once.
     */
    var temperature = 0f
        set(value) {
            field = value
            update()
        }

    @JvmField
    var topAlpha = 1f

    var windSpeed = 0f
        set(value) {
            // A NaN value is logged and ignored, so the previous speed stays in place.
            if (value.isNaN()) {
                DebugLog.logSevere("Smoke.setWindSpeed(), windSpeed instanceof Float.NaN")
                return
            }
            if (field == value) return

            field = value
            // Without smoothing, the effective speed jumps straight to the target. With smoothing,
            // tickSmoothWind walks it toward the target over later ticks.
            if (currentWindSpeed != value && !smoothWind) {
                currentWindSpeed = value
            }
            // The generator follows the effective speed, not the target.
            updateWindGenerator(currentWindSpeed)
            update()
        }

    /**
     * Currently set windSpeed goes here after smoothing
     */
    @JvmField
    protected var currentWindSpeed = 0f

    @JvmField
    var windPuffFactor = 0.34f

    /**
     * Horizontal puff drift derived from the generator wind speed
     */
    @JvmField
    var windDx = 0f

    @JvmField
    var emitterDx = 0f

    @JvmField
    var emitterDy = 0f

    @JvmField
    var scaleSpeed = 0.1f
    /**
     * When false, no puff is spawned, either on start or in tickPuffs.
     */
    var generating = true

    /**
     * Approximate time interval between puffs
     */
    @JvmField
    var spawnIntervalRange: FloatRange = FloatRange(100f, 400f)

    @JvmField
    var rotationEnabled = true

    @JvmField
    var alphaSpeed = 0.05f

    @JvmField
    var startAlpha = 0.2f

    @JvmField
    var topAlphaPhaseMs: Long = 500

    @JvmField
    var fadeAlphaPhaseMs: Long = 1000

    @JvmField
    var startScaleRange: FloatRange = FloatRange(0.1f, 0.15f)
    /**
     * myPuffs holds the live puffs. myPuffPool holds finished puffs whose sprites are kept for
     * reuse.
     */
    private val myPuffs = ArrayList<Puff>()
    private var myPuffPool = ArrayList<Puff>()

    /**
     * The tick delay is 66.666664 ms scaled by DebugLog.logScale, which at scale 1 gives about 15
     * ticks per second.
     */
    @JvmField
    protected var tickTimer = MinuteTimer((DebugLog.logScale * 66.666664f).toLong())
    private var smoothWind = false

    /**
     * Next puff expected time in motion milliseconds
     */
    private var myNextPuffMs: Long = 0
    /**
     * NaN means no visibility fade is running. Zero means a fade-in has finished and alpha stays
     * at 1.
     */
    private var visibilityAlphaStep = Float.NaN
    private var visibilityAlpha = 0f

    @JvmField
    var tempPoint: Point2 = Point2()

    /**
     * Current time in motion ms
     */
    private var currentMs: Long = 0

    /**
     * The listener is kept in a field so the same instance can be removed on disposal.
     */
    private val motionTick = EventListener<Event> { motionTick() }

    private val windGenerator: DynamicWindSpeedGenerator = DynamicWindSpeedGenerator()

    init {
        tickTimer.onTick.addListener(motionTick)
        windGenerator.setFps(5f)
        windGenerator.onChange.addListener(::onGeneratorWindSpeedChange)
        // Motion time starts at the wall clock and from then on moves only by the tick delay.
        currentMs = System.currentTimeMillis()
        update()
    }

    private fun computeSaturationTimeMs(): Long {
        // With the defaults, this is 1000 + (1 - 0.2) / 0.05 * 1000 = 17000 ms.
        return (fadeAlphaPhaseMs + (topAlpha - startAlpha) / alphaSpeed * 1000f).toLong()
    }

    private fun disposePuffs() {
        val n = myPuffs.size
        for (i in 0 until n) {
            val puff = myPuffs[i]
            puff.dispose()
        }
        myPuffs.clear()
    }

    override fun doBeforeChildrenDispose() {
        disposePuffs()
        tickTimer.stop()
        tickTimer.onTick.removeListener(motionTick)
        windGenerator.onChange.removeListener(::onGeneratorWindSpeedChange)
        windGenerator.dispose()
    }

    /**
     * A -1 clock is only logged; the tick still goes ahead.
     */
    private fun motionTick() {
        if (currentMs == -1L) {
            DebugLog.logSevere("motionTick(), myCurrentMs instanceof undefined")
        }
        currentMs += tickTimer.delay
        if (!visibilityAlphaStep.isNaN()) {
            val done = tickVisibilityAlpha()
            // Once a fade-out reaches zero, play has been turned off and the puffs are not ticked.
            if (done) return
        }
        if (smoothWind) {
            tickSmoothWind()
        }
        tickPuffs(currentMs)
    }

    var play: Boolean
        get() = tickTimer.isRunning
        set(value) {
            // Repeating the same value does nothing, so starting twice spawns no extra puff.
            if (tickTimer.isRunning == value) {
                return
            }
            tickTimer.isRunning = value
            windGenerator.isPlay = value
            if (!value) return

            if (generating) {
                spawnPuff(currentMs)
            }
        }

    val tickDelay: Float
        get() = tickTimer.delay.toFloat()

    val ticksPerSecond: Float
        get() {
            // For example, a 66 ms delay gives about 15.15 ticks per second.
            return 1000 / tickDelay
        }

    val generatorWindSpeed: Float
        get() = windGenerator.value


    fun resolvePuffContainer(): DisplayObjectContainer {
        return puffContainer ?: this
    }

    private fun onGeneratorWindSpeedChange(value: Any?) {
        reflectGeneratorWindSpeed()
    }

    private fun reflectGeneratorWindSpeed() {
        val windDy = windGenerator.value
        // This is a signed square. A generator value of 2 gives 2 * 2 * 0.34 = 1.36, and -2 gives
        // -1.36.
        windDx = windDy * abs(windDy) * windPuffFactor
    }

    private fun requestPuff(): Puff {
        var puff: Puff
        // An empty pool means a new sprite with a random texture and a centred pivot. Only new
        // sprites are added to the container; pooled puffs already have theirs there.
        if (myPuffPool.size == 0) {
            val textureFrame = puffTextures[RandomUtil.randomIntBetween(0, puffTextures.size - 1)]
            val puffSprite = TextureSprite(textureFrame)
            puffSprite.pivotX = puffSprite.width / 2
            puffSprite.pivotY = puffSprite.height / 2
            puff = Puff(puffSprite, this)
            resolvePuffContainer().addChild(puffSprite)
            return puff
        }
        puff = myPuffPool.removeAt(myPuffPool.size - 1)
        // A reused puff must be marked unfinished before tickPuffs sees it again.
        puff.finished = false
        return puff
    }

    private fun spawnPuff(timeMs: Long = -1) {
        var timeMs = timeMs
        // -1 stands for the current wall-clock time.
        if (timeMs == -1L) timeMs = System.currentTimeMillis()
        val puff = requestPuff()
        myPuffs.add(puff)
        puff.start(timeMs)
    }

    private fun tickPuffs(timeMs: Long) {
        var n = myPuffs.size
        var i = 0
        // A removed puff leaves i unchanged, because the next puff shifts into slot i.
        while (i < n) {
            val puff = myPuffs[i]
            puff.motionTick(timeMs)
            if (puff.finished) {
                myPuffs.removeAt(i)
                myPuffPool.add(puff)
                n--
            } else {
                i++
            }
        }
        // -1, set by saturate, forces a spawn on the first tick. After that the next spawn is 100
        // to 400 ms away with the default range.
        if (generating && (myNextPuffMs == -1L || myNextPuffMs <= timeMs)) {
            myNextPuffMs = timeMs + spawnIntervalRange.randomValue().toLong()
            spawnPuff(timeMs)
        }
    }

    private fun tickSmoothWind() {
        val delta = 1f
        // Only ticks whose count is not a multiple of 5 take a step. For example, going from 0
        // toward 2.5 gives 1, 2, then a clamp to 2.5.
        if (tickTimer.currentCount % 5 != 0) {
            if (currentWindSpeed < windSpeed) {
                currentWindSpeed += delta
                if (currentWindSpeed > windSpeed) {
                    currentWindSpeed = windSpeed
                }
                updateWindGenerator(currentWindSpeed)
            } else {
                currentWindSpeed -= delta
                if (currentWindSpeed < windSpeed) {
                    currentWindSpeed = windSpeed
                }
                updateWindGenerator(currentWindSpeed)
            }
            update()
        }
    }

    private fun tickVisibilityAlpha(): Boolean {
        visibilityAlpha += visibilityAlphaStep
        // Alpha is clamped at 1 and the step set to 0, so alpha then holds at 1. This returns true
        // only when the fade-out hits zero.
        if (visibilityAlpha > 1) {
            visibilityAlpha = 1f
            visibilityAlphaStep = 0f
        } else if (visibilityAlpha <= 0) {
            play = false
            return true
        }
        alpha = visibilityAlpha
        return false
    }

    protected open fun doUpdate() {}
    private fun update() {
        // doUpdate runs before the puffs are notified, so they see the subclass's refreshed state.
        doUpdate()
        if (currentMs == -1L) {
            DebugLog.logSevere("updatePuffs(), currentMs instanceof undefined")
        }

        var n = myPuffs.size
        for (i in 0 until n) {
            val puff = myPuffs[i]
            puff.onSmokeChange(currentMs)
        }
    }

    /**
     * Configures the dynamic wind speed generator for the given wind speed
     * @param windSpeed
     */
    private fun updateWindGenerator(windSpeed: Float) {
        val windSpeedf = windSpeed
        /*
		 * Make radius depend on wind speed value, the more noticeable wind is, the less random it can be.
		 */
        val radius = MathUtil.mapRange(abs(windSpeedf), 0f, 5f, 2f, 0f)

        /*
		 * Make interFactor (interpolation time modifier factor) depend on half-way from current windSpeed
		 * towards 5 (strong) or -5 (strong from the other side). The closer to the desired value, the more
		 * smooth (slow changing) wind speed becomes, it is stuck to the desired value. On the other hand,
		 * in the beginning, when far away, it is dynamic. 
		 */
        val desiredSpeed = 5 + windSpeedf
        val halfWay = abs(desiredSpeed / 2)
        val interFactor = halfWay
        val interFactor2 = halfWay / 4
        val interpolationFunctor = DynamicWindSpeedGenerator.SimpleInterpolationFunctor(interFactor2, interFactor)
        windGenerator.baseValue = windSpeedf
        windGenerator.setRadius(radius)
        windGenerator.interpolationFunctor = interpolationFunctor
        // windDx is refreshed right away rather than waiting for the generator's next change
        // event.
        reflectGeneratorWindSpeed()
    }

    /**
     * Puffs are finished and pooled, not disposed, so requestPuff can reuse them.
     */
    fun clearPuffs() {
        val n = myPuffs.size
        for (i in 0 until n) {
            val puff = myPuffs[i]
            puff.finish()
            myPuffPool.add(puff)
        }
        myPuffs.clear()
    }

    fun saturate() {
        clearPuffs()
        // Wind smoothing is skipped, so the replay runs at the target speed.
        currentWindSpeed = windSpeed
        visibilityAlpha = 1f
        visibilityAlphaStep = 0f
        myNextPuffMs = -1
        update()
        val saturationMs = computeSaturationTimeMs()
        val interval = tickTimer.delay
        var ticks = (saturationMs.toFloat() / interval).roundToInt()
        val maxTicks = 200
        // The replay starts one saturation period in the past and ends at currentMs. With the
        // defaults, 17000 ms over about 66.7 ms per tick gives about 255 ticks.
        var timeMs = currentMs - saturationMs
        // A count above 500 is cut to 200.
        if (ticks > 500) {
            ticks = maxTicks
            DebugLog.logSevere("Smoke.saturate(), too many ticks, n=" + maxTicks)
        }
        for (i in 0 until ticks) {
            timeMs += interval
            tickPuffs(timeMs)
        }
        if (myPuffs.size > 50) {
            DebugLog.logSevere("Smoke.saturate(), too many puffs, n=" + myPuffs.size)
        }
    }

    fun smoothStart() {
        play = true
        // The step is sized so a fade-in from zero spans about the saturation time in unscaled
        // ticks. With the defaults, that is about 1/255 per tick.
        visibilityAlphaStep = 1 / (computeSaturationTimeMs() / (tickTimer.delay / DebugLog.logScale))
    }

    fun smoothStop() {
        if (!play) {
            return
        }
        // Alpha falls by 0.005 per tick, so going from 1 to zero takes about 200 ticks. Then play
        // is turned off.
        visibilityAlphaStep = -VISIBILITY_DELTA
    }

    companion object {
        /**
         * Smooth transient wind speed by float steps of this value
         */
        private const val SMOOTH_WIND_DELTA = 1f

        /**
         * Smooth transient alpha
         */
        private const val VISIBILITY_DELTA = 0.005f
    }
}
