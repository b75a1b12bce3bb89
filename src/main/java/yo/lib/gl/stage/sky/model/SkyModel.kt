/*
 * Holds the sky's size, position and visual state for one stage, and turns the sun's and moon's
 * astronomical positions into sky coordinates, sizes and colors. Property changes and stage model
 * changes are merged into one pending SkyModelDelta through requestDelta(); a ScheduledTask later
 * hands that delta to onChange listeners and clears it, so a burst of changes produces a single
 * event. apply() drives the same task directly. The sky gradient is built lazily from the sun
 * elevation plus the mist cover's alpha gradient and cached until a stage change with the all,
 * astro, weather or air flags drops it. dispose() detaches the model from the stage model's
 * signal.
 */
package yo.lib.gl.stage.sky.model

import java.util.ArrayList

import kotlin.math.max

import app.core.DebugLog
import rs.lib.animator.PropertyAnimator
import app.color.ColorAlpha
import app.color.ColorUtil
import app.color.gradient.GradientPoint
import app.color.gradient.GradientUtil
import rs.lib.mp.Flags
import rs.lib.mp.Task2
import rs.lib.mp.deferred.ScheduledTask
import rs.lib.mp.display.Point2
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.event.Signal
import rs.lib.mp.time.Clock
import rs.lib.mp.time.IsoDateFormat

import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.model.location.moment.MomentModel
import yo.lib.mp.model.location.LocationFlags

class SkyModel(stageModel: YoStageModel) {
    var minimalOvercastSheetLight = 0.0F
        set(value) {
            // Setting an equal value is a no-op; any real change marks the whole delta, and the
            // other setters below follow the same pattern with their own flag.
            if (field == value) return
            field = value

            requestDelta().all = true
        }

    @JvmField
    var stageModel: YoStageModel

    @JvmField
    var momentModel: MomentModel

    @JvmField
    var onChange = Signal<DeltaEvent>()

    /**
     * sky width
     */
    var width: Float =  400f
        private set
    /**
     * sky height
     */
    var height: Float = 400f
        private set

    /**
     * The pending change set: null while nothing is queued, created by requestDelta() and cleared
     * by validate just before dispatch.
     */
    private var delta: SkyModelDelta? = null

    var name: String? = null

    var x = 0f
        private set

    var y = 0f
        private set

    /**
     * When set, the moon is placed at this point instead of its astronomical position.
     */
    @JvmField
    var screenshotMoonPoint: Point2? = null

    @JvmField
    var useHackScreenGap = true


    var whiteAlpha = 1f
        set(value) {
            if (field == value) return
            field = value

            requestDelta().all = true
        }

    /**
     * Targets the whiteAlpha property by name, so each animated step goes through its setter and
     * queues a full delta; dispose() cancels it if it is still running.
     */
    var whiteAlphaAnimator: PropertyAnimator = PropertyAnimator.create(this, "whiteAlpha")

    /**
     * NaN means unset, in which case getSunXForAzimuth spreads the sun over the full sky width.
     */
    private var sunAzimuthWidth: Float = Float.NaN

    /**
     * Only stores the value; getSunXForAzimuth reads it on its next call.
     */
    fun setSunAzimuthWidth(sunAzimuthWidth: Float) {
        if (this.sunAzimuthWidth == sunAzimuthWidth) {
            return
        }
        this.sunAzimuthWidth = sunAzimuthWidth
    }

    /**
     * getCopy() returns a list that the gradient getter then changes in place for mist, and that
     * list becomes the cached gradient.
     */
    private val sunLevelToSkyGradientInterpolator = SunLevelToSkyGradientInterpolator()

    var scale: Float = 1f
        set(value) {
            if (field == value) {
                return
            }
            field = value
            // Scale divides screenTopY into sky units and multiplies sky points into stage points,
            // so a change counts as a size change.
            requestDelta().size = true
        }

    var isCloudsVisible: Boolean = true
        set(value) {
            if (field == value) {
                return
            }
            field = value
            requestDelta().all = true
        }

    val mistCover: SkyMistCover

    private var maxSunElevation : Double = 0.0

    /**
     * Elevation in degrees that sunElevationToY maps onto the usable sky height;
     * updateMaxSunElevation replaces the default of 40.
     */
    private var sunVerticalAngleRange: Float = 40f

    fun setSunVerticalAngleRange(sunVerticalAngleRange: Float) {
        // Values outside 1..90 are logged and ignored, keeping the previous range.
        if (sunVerticalAngleRange < 1 || sunVerticalAngleRange > 90) {
            DebugLog.logSevere("ClassicSkyPart, setSunVerticalAngleRange(), the angle is invalid, angle=" + sunVerticalAngleRange)
            return
        }
        this.sunVerticalAngleRange = sunVerticalAngleRange
    }

    /**
     * Fixed at 20 degrees, half the default sun range.
     */
    private val moonVerticalAngleRange = DEFAULT_VERTICAL_ANGLE / 2


    var overcastForeground = OVERCAST_FOREGROUND
        set(value) {
            if (field == value) {
                return
            }
            field = value
            requestDelta().all = true
        }

    var overcastBackground = OVERCAST_BACKGROUND
        set(value) {
            if (field == value) {
                return
            }
            field = value
            requestDelta().all = true
        }

    /**
     * Scratch object overwritten by every gradient lookup, so its contents must be read before the
     * next lookup.
     */
    private val tempAlphaColor = ColorAlpha()

    /**
     * Cached gradient for the `gradient` property.
     */
    private var _gradient: ArrayList<GradientPoint>? = null


    private val validate = object : Task2 {
        override fun run() {
            // Nothing queued means nothing to dispatch.
            val delta = delta ?: return
            val eventDelta = DeltaEvent(Event.Companion.change, delta)
            // Cleared before dispatch so that a listener calling requestDelta() starts a fresh
            // delta and reschedules, instead of changing the one being delivered.
            this@SkyModel.delta = null
            this@SkyModel.onChange.dispatch(eventDelta)
        }
    }

    /**
     * Every caller in one cycle gets the same delta object, so flags set by several changes
     * accumulate into one event; resume() is called each time so the dispatch is scheduled.
     */
    fun requestDelta(): SkyModelDelta {
        var delta = delta
        if (delta == null) {
            delta = SkyModelDelta()
            this.delta = delta
        }
        validateAction.resume()
        return delta
    }

    val gradient: ArrayList<GradientPoint>
        get() {
            // Cached result; the stage listener sets _gradient to null to force a rebuild.
            val r = _gradient
            if (r != null) return r

            val sunMoonState = momentModel.astro.sunMoonState

            var sunVerticalLevel: Float = sunMoonState.sunPosition.elevation.toFloat()
            val points = sunLevelToSkyGradientInterpolator.getCopy(sunVerticalLevel) as ArrayList<GradientPoint>

            val alphaGradient: ArrayList<GradientPoint>? = mistCover.getAlphaGradient()
            // With mist present, each point's color is covered by the mist color and alpha sampled
            // at the same 0..255 ratio.
            if (alphaGradient != null) {
                for (pointCopy in points) {
                    GradientUtil.getLinearAlphaColor(alphaGradient, pointCopy.ratio, tempAlphaColor)
                    pointCopy.color = ColorUtil.applyAlphaCover(pointCopy.color, tempAlphaColor.alpha, tempAlphaColor.color)
                }
            }

            this._gradient = points
            return points
        }

    /**
     * Invalidate mist.
     */
    fun invalidateMist() {
        requestDelta().mist = true
    }

    private val onStageModelChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Forwards the stage delta inside the sky delta and decides which cached values are
            // stale.
            val stageModelDelta = (event as DeltaEvent).delta as YoStageModelDelta

            val delta = requestDelta()
            delta.stageDelta = stageModelDelta

            if (stageModelDelta.all) {
                this@SkyModel._gradient = null
            } else {
                val momentModelDelta = stageModelDelta.momentModelDelta
                if (momentModelDelta != null && momentModelDelta.astro) {
                    this@SkyModel._gradient = null
                }
            }

            // Weather or air changes alter the mist, which feeds into the gradient, so both are
            // invalidated.
            if (stageModelDelta.weather || stageModelDelta.air) {
                delta.mist = true
                this@SkyModel._gradient = null
            }

            if (stageModelDelta.all) {
                this@SkyModel.updateMaxSunElevation()
            } else {
                val momentModelDelta = stageModelDelta.momentModelDelta
                var locationDelta : LocationFlags? = momentModelDelta?.location
                // Null moment or location deltas count as false; a full change, a day change or a
                // location change or switch needs a new noon elevation.
                if ((momentModelDelta?.all ?: false)
                        || stageModelDelta.day
                        || (locationDelta?.all ?: false)) {
                    this@SkyModel.updateMaxSunElevation()
                } else if ((locationDelta?.switched ?: false)) {
                    this@SkyModel.updateMaxSunElevation()
                }
            }
        }
    }

    /**
     * requestDelta() resumes it and apply() calls run2(); validate returns at once when no delta
     * is pending, so extra runs do nothing.
     */
    private val validateAction = ScheduledTask(validate, "SkyModel.validate()")

    init {
        // The models must be assigned before SkyMistCover receives this and before
        // updateMaxSunElevation reads them; the listener is added last.
        this.stageModel = stageModel
        this.momentModel = stageModel.momentModel

        this.mistCover = SkyMistCover(this)

        updateMaxSunElevation()

        this.stageModel.onChange.addListener(onStageModelChange)
    }

    fun apply() {
        validateAction.run2()
    }

    /**
     * Must be called when the sky is discarded so the stage model's signal no longer holds this
     * model.
     */
    fun dispose() {
        stageModel.onChange.removeListener(onStageModelChange)
        mistCover.dispose()
        if (whiteAlphaAnimator.isRunning()) {
            whiteAlphaAnimator.cancel()
        }
    }

    companion object {
        const val TOP_DISTANCE = 2000f


        const val HORIZON_DISTANCE = 7000f

        private var OVERCAST_GRADIENT: ArrayList<GradientPoint>? = null
        @JvmField
        var TOP_OVERCAST_COLOR = 0xACC3D6
        @JvmField
        var BOTTOM_OVERCAST_COLOR = 0x9DAAB2

        val OVERCAST_BACKGROUND = 0x9DAAB2

        const val OVERCAST_FOREGROUND = 0xE0E0E0


        const val DARK_OVERCAST_BACKGROUND = 0x4A5A65

        const val DARK_OVERCAST_FOREGROUND = 0x7F96A4

        private const val DEFAULT_VERTICAL_ANGLE = 40f


        @JvmStatic
        fun getSunCoverAlpha(elevation: Float): Float {
            val a = 0.045529f
            val b = 3.2894
            val c = -0.2

            return Math.min(1f, Math.max(0f, a * Math.exp(b * elevation + c).toFloat()))
        }

        /**
         * Below this elevation the sun and the moon are not observed.
         */
        private const val SUN_INVISIBLE_ELEVATION = -6f


        var DEFAULT_WIDTH = 1024f

        @JvmField
        var DEFAULT_SUN_DIAMETER = 66f

        @JvmField
        var DEFAULT_MOON_DIAMETER = 64f


        /**
         * Creates the overcast gradient once.
         */
        private fun initStatic(): ArrayList<GradientPoint>? {
            // Built once from the color fields; changing TOP_OVERCAST_COLOR or
            // BOTTOM_OVERCAST_COLOR afterwards does not rebuild it.
            if (OVERCAST_GRADIENT == null) {
                val list = ArrayList<GradientPoint>()
                list.add(GradientPoint(TOP_OVERCAST_COLOR, 0f))
                list.add(GradientPoint(BOTTOM_OVERCAST_COLOR, 255f))
                OVERCAST_GRADIENT = list
            }
            return OVERCAST_GRADIENT
        }

        val overcastGradient: ArrayList<GradientPoint>?
            get() {
                initStatic()
                return OVERCAST_GRADIENT
            }


    }

    /**
     * Keeps elevations below three quarters of the range as they are and squeezes everything from
     * there up to 90 into the last quarter; with range 40, elevation 60 becomes 30 + 10 * 30 / 60
     * = 35 and 90 becomes 40. Negative elevations pass through unchanged.
     */
    private fun adaptPlanetElevationForScreen(elevation: Double, verticalAngleRange: Float): Double {
        var elevationFinal = elevation
        if (elevationFinal > 90) {
            DebugLog.logSevere("elevation > 90, value=" + elevationFinal)
            elevationFinal = 90.0
        }

        val threeQuarterAngle = 3 * verticalAngleRange / 4f      //  30 for 40
        val quarterAngle = 1 * verticalAngleRange / 4f      // 10 for 40

        if (elevationFinal > threeQuarterAngle) {
            // elevations from 3/4 of the range up to 90 are squeezed into the last quarter
            return threeQuarterAngle + quarterAngle * (elevationFinal - threeQuarterAngle) / (90f - threeQuarterAngle)
        } else {
            return elevationFinal
        }
    }


    val moonScreenElevation: Float
        get() {
            val elevation: Double = momentModel.astro.sunMoonState.moonPosition.elevation
            // With the moon's range of 20 the bend starts at 15, and 90 maps to 20.
            return adaptPlanetElevationForScreen(elevation, moonVerticalAngleRange).toFloat()
        }

    private fun getMoonXForAzimuth(azimuth: Double): Float {
        // Throws when no location info is selected, unlike the sun version, which returns NaN.
        val info = checkNotNull(momentModel.location.getSelectedInfo())
        var x: Double
        // Maps azimuth 0..360 linearly onto 0..width; south of the equator it is shifted by 180.
        // With width 400 and azimuth 90, x is 100 in the north and 270 / 360 * 400 = 300 in the
        // south.
        if (info.earthPosition.latitude > 0) {
            val stageDay = 360
            val stageAngle = azimuth
            x = width.toDouble() * stageAngle / stageDay.toDouble()
        } else {
            val stageDay = 360
            val stageDayOffset = 180.0
            x = width.toDouble() * ((azimuth + stageDayOffset) % stageDay.toDouble()) / stageDay.toDouble()
        }
        return x.toFloat()
    }

    /**
     * Convert sun azimuth to screen X.
     */
    private fun getSunXForAzimuth(azimuth: Float): Float {
        // Returns NaN when the width is undefined or no location info is selected.
        if (width.isNaN()) {
            DebugLog.logSevere("getSunXForAzimuth(), getWidth() is undefined")
            return Float.NaN
        }
        val info = momentModel.location.getSelectedInfo()
        if (info == null) {
            DebugLog.logSevere("getSunXForAzimuth(), Location.info missing")
            return Float.NaN
        }
        val stageDayAdjustedAzimuth = (if (info.earthPosition.latitude > 0)
            azimuth
        else
            (azimuth + 180) % 360
            )

        val stageFraction: Float = stageDayAdjustedAzimuth.toFloat() / 360f

        var width = width
        if (!sunAzimuthWidth.isNaN()) {
            // when set, sunAzimuthWidth is used instead of the sky width, centered in the sky
            width = sunAzimuthWidth
        }
        val normalX = stageFraction * width
        // Centers the narrower span: width 400, sunAzimuthWidth 200 and azimuth 180 in the north
        // give fraction 0.5, normalX 100, baseX 100, so x is 200.
        val baseX = (this.width - width) / 2
        return baseX + normalX
    }

    /**
     * Sun elevation to y.
     */
    private fun sunElevationToY(elevation: Double): Float {
        // The usable height is at least two sun diameters; with height 400, screenTopY 100, scale
        // 1 and range 40 it is 300, so elevation 20 gives 400 - 20 / 40 * 300 = 250. Elevation 0
        // sits at the bottom edge and negative values fall below it.
        val screenTopY = stageModel.screenTopY / scale
        val skyPortionHeight = (DEFAULT_SUN_DIAMETER * 2).coerceAtLeast(height - screenTopY)
        val adaptedElevation = adaptPlanetElevationForScreen(elevation, sunVerticalAngleRange)
        val heightPart = adaptedElevation / sunVerticalAngleRange * skyPortionHeight
        return height - heightPart.toFloat()
    }

    fun moonElevationToY(elevation: Double): Float {
        val screenTopY = stageModel.screenTopY / scale
        // Applies no bending itself because callers pass moonScreenElevation, which is already
        // bent; half a sun diameter is also taken off the usable height.
        val skyPortionHeight = max(DEFAULT_SUN_DIAMETER * 2, height - (screenTopY + DEFAULT_SUN_DIAMETER / 2f))
        val heightPart = elevation / moonVerticalAngleRange * skyPortionHeight
        return height - heightPart.toFloat()
    }

    fun setLocation(x: Float, y: Float) {
        // Equal coordinates are ignored; a change sets the location flag.
        if (this.x == x && this.y == y) return
        this.x = x
        this.y = y
        requestDelta().location = true
    }

    fun setSize(width: Float, height: Float) {
        // A bad width is always rejected, but a bad height only when Flags.extraFlag is set, which
        // is why getSkyColorForY guards against zero height.
        if (width.isNaN() || width <= 0) {
            DebugLog.reportIllegalState("SkyModel.setSize(), unexpected width", "width=" + width)
            return
        }
        if ((height.isNaN() || height <= 0) && Flags.extraFlag) {
            DebugLog.reportIllegalState("SkyModel.setSize(), unexpected height", "height=" + height)
            return
        }
        if (this.width == width && this.height == height) {
            return
        }
        this.width = width
        this.height = height

        requestDelta().size = true
        // The mist cover depends on the size, so it is invalidated along with the size flag.
        mistCover.invalidate()
    }


    /**
     * Sets the computer to 12 o'clock of the moment's local day, converted to GMT, and stores the
     * elevation of the position getMoonHorizontal returns; that elevation, floored at 10, becomes
     * the sun vertical range, and values above 90 are rejected by setSunVerticalAngleRange.
     * Nothing changes when no location info is selected.
     */
    private fun updateMaxSunElevation() {
        val location = stageModel.location
        val computer = location.sunMoonStateComputer
        val moment = momentModel.moment
        val dayStart = moment.localDayStart
        val calendar = IsoDateFormat.calendar
        calendar.setTime(dayStart)
        // 12 o'clock of the moment's local day
        calendar.set(10, 12)
        computer.setTime(Clock.localToGmt(calendar.timeInMillis, moment.timeZone))

        val info = location.getSelectedInfo()
        if (info != null) {
            var horizontal = computer.getMoonHorizontal(info.earthPosition)
            this.maxSunElevation = horizontal.elevation

            setSunVerticalAngleRange(if (horizontal.elevation < 10) 10f else horizontal.elevation.toFloat())
        }
    }

    val moonDiameter: Float
        get() = (MoonElevationScaleInterpolator.instance.get(moonScreenElevation) as Float) * DEFAULT_MOON_DIAMETER

    /**
     * Samples the sky gradient at the moon's y so the dark side blends with the sky behind it.
     */
    fun createMoonDarkColor(): Int {
        val y = moonElevationToY(moonScreenElevation.toDouble())
        return getSkyColorForY(y)
    }

    fun getSkyColorForY(screenY: Float): Int {
        if (height == 0f) {
            return 0xffffff
        }
        // Y is clamped to the sky and mapped to 0..255; y 100 in a 400-high sky gives 63.75.
        var ratio = screenY / height
        if (ratio < 0) {
            ratio = 0f
        } else if (ratio > 1) {
            ratio = 1f
        }
        val currentGradientPosition = ratio * 255f
        val alphaColor = GradientUtil.getLinearAlphaColor(gradient, currentGradientPosition, tempAlphaColor)
        if (alphaColor == null) {
            DebugLog.logSevere("alphaColor is null")
            return 0xffffff
        }
        return alphaColor.color
    }


    /**
     * Find gradient color for ratio, -1 if the ratio is beyond the gradient.
     */
    fun findGradientColorForRatio(ratio: Int): Int {
        // Scans the points for the first whose ratio is at least the input; a ratio before the
        // first point takes its color, otherwise the color is interpolated from the previous
        // point. With points at 0 and 255, ratio 51 gives t = 0.2.
        if (ratio < 0 || ratio > 255) throw RuntimeException("ratio is out of range, ratio=" + ratio)

        val gradient = this.gradient
        var a: GradientPoint? = null
        var b: GradientPoint?
        val result: Int
        var i = 0
        val n = gradient.size
        while (i < n) {
            b = gradient[i]
            if (ratio.toFloat() <= b.ratio) {
                if (a == null) {
                    result = b.color
                } else {
                    val t = (ratio.toFloat() - a.ratio) / (b.ratio - a.ratio)
                    result = ColorUtil.interpolate(a.color, b.color, t)
                }
                return result
            }
            a = b
            i++
        }
        return -1
    }

    val sunDiameter: Float
        get() {
            // Uses the raw sun elevation, not the bent one used for the sun's y.
            val sunHorizontal = sunScreenElevation

            return DEFAULT_SUN_DIAMETER * (SunElevationScaleInterpolator.instance.get(sunHorizontal) as Float)
        }


    val sunColor: Int
        get() {
            val sunHorizontal = sunScreenElevation
            return SunColorInterpolator.instance.get(sunHorizontal) as Int
        }

    val sunScreenElevation: Float
        get() = momentModel.astro.sunMoonState.sunPosition.elevation.toFloat()

    /**
     * Returns null for an undefined width; x can still be NaN when location info is missing.
     */
    fun getSunPointInsideSky(p: Point2): Point2? {
        if (width.isNaN()) {
            DebugLog.logSevere("getSunLocation(), this.width instanceof NaN")
            return null
        }

        val sunHorizontal = momentModel.astro.sunMoonState.sunPosition
        val elevation = sunScreenElevation.toDouble()
        p.x = getSunXForAzimuth(sunHorizontal.azimuth.toFloat())
        p.y = sunElevationToY(elevation)
        return p
    }

    /**
     * Same point, scaled from sky units into stage units.
     */
    fun getSunPointInsideStage(p: Point2): Point2 {
        getSunPointInsideSky(p)
        p.x *= scale
        p.y *= scale
        return p
    }

    val isCoveredWithClouds: Boolean
        get() = momentModel.weather.sky.cloudCover == 1f

    /**
     * Observed only when the sky is not fully covered and the elevation is at least -6.
     */
    val isSunObserved: Boolean
        get() {
            if (isCoveredWithClouds) {
                return false
            }
            return sunScreenElevation >= SUN_INVISIBLE_ELEVATION
        }

    val isMoonObserved: Boolean
        get() {
            if (isCoveredWithClouds) {
                return false
            }
            return moonScreenElevation >= SUN_INVISIBLE_ELEVATION
        }

    fun getMoonPointInsideSky(p: Point2): Point2 {
        val screenshotMoonPoint = screenshotMoonPoint
        // The override skips azimuth and elevation entirely.
        if (screenshotMoonPoint != null) {
            p.x = screenshotMoonPoint.x
            p.y = screenshotMoonPoint.y
            return p
        }
        val astro = momentModel.astro
        val sunMoonState = astro.sunMoonState
        val moonHorizontal = sunMoonState.moonPosition
        val azimuth = moonHorizontal.azimuth
        var elevation = moonScreenElevation.toDouble()

        p.x = getMoonXForAzimuth(azimuth)
        p.y = moonElevationToY(elevation)
        return p
    }

    fun getMoonPointInsideStage(p: Point2): Point2 {
        getMoonPointInsideSky(p)
        p.x *= scale
        p.y *= scale
        return p
    }

}
