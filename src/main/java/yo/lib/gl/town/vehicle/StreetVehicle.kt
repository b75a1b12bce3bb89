/*
 * Places a vehicle sprite on a street lane, moves it along x each tick and keeps its tints and
 * lights in step with the stage lighting. setStreetLocation attaches it to a lane and to
 * StreetLife's actors, choosing speed, depth and entry x. tickSpeed eases vx toward a target, and
 * tickMotion then advances screenX, spins the wheels and calls exited once the vehicle passes the
 * far border. Subclasses add the optional headlight and ground-light mask through addHeadlight and
 * setVectorGroundLightPoint. doUpdateLight recomputes the colour matrices from the vehicle's
 * depth, and doDispose undoes the lane, mask and sound attachments.
 */
package yo.lib.gl.town.vehicle

import app.core.DebugLog
import app.sound.SoundEffect
import rs.lib.gl.display.DisplayUtil
import rs.lib.mp.Direction
import rs.lib.mp.FloatRange
import rs.lib.mp.w.ColorMatrix
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Point2
import rs.lib.util.RandomUtil
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation

open class StreetVehicle(streetLife: StreetLife, symbolName: String, symbolScale: Float = 1f) : Vehicle(streetLife.view, streetLife.actorsSpriteTree.buildDob(symbolName) as DisplayObject, symbolScale) {
    @JvmField
    var tapSoundNames: Array<String>? = null
    @JvmField
    var honkSoundNames: Array<String>? = null
    @JvmField
    protected var preferredAcceleration = Float.NaN
    private var groundLightPoint: Point2? = null
    private var groundLightMask: DisplayObject? = null
    @JvmField
    var lane: StreetLane? = null
    @JvmField
    var color1 = -1
    @JvmField
    var color2 = -1
    val speedRange: FloatRange
    /**
     * Starts as the symbol's measured width; setVectorIdentityWidth can replace it, and
     * boundsWidth scales it.
     */
    private var identityWidth = Float.NaN
    private val symbolScale: Float
    /**
     * Scratch point that layoutGroundLight passes as both input and output of its coordinate
     * conversions.
     */
    private var tempPoint = Point2()
    private var headLightMc: DisplayObject? = null
    private var engineSoundLoop: SoundEffect? = null
    private var body: DisplayObject? = null
    private var front: DisplayObject? = null
    private var back: DisplayObject? = null
    private var colorLayer1: DisplayObject? = null
    private var colorLayer2: DisplayObject? = null
    @JvmField
    protected var isDark = false

    @JvmField
    val streetLife: StreetLife
    /**
     * Reused scratch matrix for the colour layers, rebuilt on every doUpdateLight call.
     */
    @JvmField
    protected var v = ColorMatrix.identity()
    @JvmField
    protected var light = ColorMatrix.identity()
    @JvmField
    protected var airLight = ColorMatrix.identity()

    init {
        this.streetLife = streetLife
        this.symbolScale = symbolScale
        // The shared counter makes each vehicle's name unique, e.g. "Car-0", "Car-1".
        name = (content as DisplayObject).name + "-" + ourInstanceCounter
        ourInstanceCounter++
        identityWidth = DisplayUtil.getObjectWidth(content)
        vx = 0f
        projector = streetLife.projector
        setZOrderUpdateEnabled(true)
        val scale = landscapeView.vectorScale
        // Speeds scale with vectorScale, so a scale of 2 turns the default 0.08..0.15 into
        // 0.16..0.30.
        speedRange = FloatRange(DEFAULT_SPEED_RANGE.start * scale, DEFAULT_SPEED_RANGE.end * scale)
        preferredAcceleration = DEFAULT_ACCELERATION * scale
        soundFadeDistance = 500 * scale

        // Any of these named parts may be absent; every later use goes through a null-safe call.
        body = getContainer().getChildByNameOrNull("body")
        front = getContainer().getChildByNameOrNull("front")
        back = getContainer().getChildByNameOrNull("back")
        colorLayer1 = getContainer().getChildByNameOrNull("colorLayer")
        colorLayer2 = getContainer().getChildByNameOrNull("colorLayer2")
    }

    private fun layoutGroundLight() {
        // Does nothing unless the headlight, ground point and mask have all been set up.
        val headLightMc = this.headLightMc ?: return
        val groundLightPoint = this.groundLightPoint ?: return
        val groundLightMask = this.groundLightMask ?: return
        tempPoint.x = headLightMc.x + groundLightPoint.x
        tempPoint.y = headLightMc.y + groundLightPoint.y
        // Converts the headlight-relative point from vehicle space to global space, then into the
        // mask's parent space, so the mask follows the headlight wherever it is parented.
        val point = localToGlobal(tempPoint, tempPoint)
        val localPoint = checkNotNull(groundLightMask.parent).globalToLocal(point, point)
        groundLightMask.x = localPoint.x
        groundLightMask.y = localPoint.y
    }

    private fun tapSound() {
        // With no tap sounds it passes null, so honk falls back to the honk sounds.
        honk(if (this.tapSoundNames == null) null else RandomUtil.pickRandom(this.tapSoundNames!!))
    }

    protected fun addHeadlight(x: Float, y: Float) {
        // Headlight coordinates are in vector units and are scaled by both the view scale and the
        // symbol scale.
        val scale = landscapeView.vectorScale * symbolScale
        val headLightMc = streetLife.actorsSpriteTree.buildDob("HeadLight") as DisplayObject
        headLightMc.x = x * scale
        headLightMc.y = y * scale
        headLightMc.name = "head_light"
        this.headLightMc = headLightMc
        addChild(headLightMc)

        // The mask symbol is optional; when it is missing, groundLightMask stays null and
        // layoutGroundLight does nothing.
        val groundLightMask = streetLife.actorsSpriteTree.buildDob("GroundHeadLightMask")
        if (groundLightMask != null) {
            groundLightMask.name = "ground_light_mask"
            groundLightMask.alpha = 0.5f
            addChild(groundLightMask)
        }
        this.groundLightMask = groundLightMask
    }

    /**
     * Detaches the mask, leaves the lane's street and releases the engine sound before the base
     * cleanup runs.
     */
    override fun doDispose() {
        if (groundLightMask != null) {
            groundLightMask!!.parent?.removeChild(groundLightMask!!)
            groundLightMask = null
        }
        if (lane != null) {
            lane!!.street.remove(this)
            lane = null
        }
        if (engineSoundLoop != null) {
            engineSoundLoop!!.dispose()
            engineSoundLoop = null
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        readWheels(getContainer())
    }

    override fun doTapSound() {
        tapSound()
    }

    override fun doUpdateLight() {
        val stageModel = landscapeView.stageModel
        isDark = stageModel.light.isDarkForHuman

        // Depth is converted to metres so the stage model can pick the colour transform for that
        // distance.
        val z = worldZ / landscapeView.pixelsPerMeter
        stageModel.findColorTransform(light, z)
        stageModel.findColorTransform(airLight, z, "light")
        this.body?.setColorTransform(light)
        this.front?.setColorTransform(light)
        this.back?.setColorTransform(light)
        wheel1?.setColorTransform(light)
        wheel2?.setColorTransform(light)

        // Each colour layer gets its colour as an RGB offset, darkened by the same light matrix as
        // the body.
        this.colorLayer1?.let {
            ColorMatrix.setOffsetRgb(v, color1)
            ColorMatrix.multiply(v, light)
            it.setColorTransform(v)
        }
        this.colorLayer2?.let {
            ColorMatrix.setOffsetRgb(v, color2)
            ColorMatrix.multiply(v, light)
            it.setColorTransform(v)
        }

        val headLightMc = this.headLightMc
        if (headLightMc != null) {
            // Headlights show only when it is dark for humans, and then use the unshaded air
            // light.
            headLightMc.isVisible = this.isDark
            headLightMc.setColorTransform(if (this.isDark) airLight else light)
        }

        val rearLight = getContainer().getChildByNameOrNull("rear_light")
        rearLight?.setColorTransform(airLight)

        val shadow = getContainer().getChildByNameOrNull("shadow")
        shadow?.setColorTransform(light)

        val groundLightMask = this.groundLightMask
        if (groundLightMask != null) {
            groundLightMask.isVisible = this.isDark
            groundLightMask.setColorTransform(airLight)
        }
    }

    /**
     * The x at which a vehicle driving left has left the street: its whole width past the
     * landscape's left edge.
     */
    @get:JvmName("streetLeftBorderX")
    private val leftBorderX: Float
        get() = -boundsWidth

    /**
     * The x at which a vehicle driving right has left the street: its whole width past the
     * landscape's right edge.
     */
    @get:JvmName("streetRightBorderX")
    private val rightBorderX: Float
        get() = landscapeView.width + boundsWidth

    /**
     * A mirrored vehicle has a negative scaleX, so abs keeps the width positive: 80 with scaleX
     * -0.5 gives 40.
     */
    val boundsWidth: Float
        get() = identityWidth * Math.abs(scaleX)

    protected fun honk(s: String? = null) {
        honk(s, 1f)
    }

    fun honk(s: String?, volume: Float) {
        // An explicit name wins; otherwise a random honk sound is used; with neither, no sound
        // plays.
        val s = if (s != null) {
            s
        } else if (honkSoundNames != null) {
            RandomUtil.pickRandom(honkSoundNames!!)
        } else {
            return
        }

        startSound(s, volume)
    }

    open fun randomise() {
        if (preferredVx.isNaN()) {
            preferredVx = RandomUtil.randomFloatInRangeUnseeded(speedRange)
        }
    }

    /**
     * Picks a random car street, which requires at least one entry in carStreetIndices, then flips
     * a coin between its two lanes, or takes lane 0 when the street has any other number of lanes.
     */
    fun randomiseLane(): StreetLane {
        var street = streetLife.carStreetIndices
        var index = street[(Math.random() * streetLife.carStreetIndices.size).toInt()]
        val carStreet = streetLife.roads[index] as CarStreet
        val lanes = carStreet.lanes
        val leftSide = if (lanes.size == 2) (Math.random() < 0.5) else true
        return carStreet.lanes[if (leftSide) 0 else 1]
    }

    @JvmOverloads
    fun randomiseLocation(z: Boolean, lane: StreetLane? = null) {
        val loc = StreetLocation()
        loc.lane = if (lane != null) lane else randomiseLane()
        // z true puts the vehicle at a border entry through anchor 1; otherwise x is uniform over
        // the whole border range, e.g. width 1000 and bounds 50 give -50..1050.
        if (z) {
            loc.anchor = 1
        } else {
            loc.x = (leftBorderX + (rightBorderX - leftBorderX) * Math.random()).toFloat()
        }
        setStreetLocation(loc)
    }

    override var isPlay: Boolean
        get() = super.isPlay
        set(value) {
            // The engine loop follows play state, and it is re-enabled every time this is set.
            super.isPlay = value
            val sound = engineSoundLoop
            if (sound != null) {
                sound.setActive(value)
                sound.setEnabled(true)
            }
        }

    protected fun setSpeedRange(min: Float, max: Float) {
        val scale = landscapeView.vectorScale
        speedRange.setRange(min * scale, max * scale)
    }

    fun setStreetLocation(loc: StreetLocation) {
        val streetLane = loc.lane
        val x = loc.x
        val anchor = loc.anchor
        var z = loc.z
        // Re-assigning the same lane is ignored, so speed, depth and position are kept.
        if (lane === streetLane) return
        if (lane != null) {
            streetLife.removeActor(this)
            lane!!.street.remove(this)
        }
        lane = streetLane
        // A speed chosen earlier, for example by randomise, is kept.
        if (preferredVx.isNaN()) {
            preferredVx = RandomUtil.randomFloatInRangeUnseeded(speedRange)
        }
        val random = Math.random().toFloat()
        if (z.isNaN()) {
            // A NaN z is replaced by a random depth within the lane: z1 10, z2 20 and random 0.3
            // give 13.
            z = streetLane.z1 + (streetLane.z2 - streetLane.z1) * random
        }
        worldZ = z
        var direction = streetLane.direction
        // Under the shown debug flags, a traffic side of 1 reverses the lane's direction.
        if (!DebugLog.verbose && !DebugLog.errorCount && streetLife.countryTrafficSide == 1) {
            direction = Direction.getOpposite(direction)
        }
        this.direction = direction
        var scaredX = x
        // Anchors 1 and 2 start at the right border; anchor 1 with direction 2 starts at the left
        // border instead, so the vehicle enters from off-screen.
        if (anchor == 1 || anchor == 2) {
            scaredX = rightBorderX
            if (anchor == 1 && direction == 2) {
                scaredX = leftBorderX
            }
        }
        // Subclasses may shift the start x, for example to avoid overlap; the base version keeps
        // it unchanged.
        screenX = doFindVacantX(scaredX)
        layoutGroundLight()
        streetLife.addActor(this)
        streetLane.street.add(this)
        // Lighting is applied right away for the new depth, so the vehicle is tinted correctly on
        // its first frame.
        doUpdateLight()
    }

    protected fun setVectorGroundLightPoint(x: Float, y: Float) {
        val scale = landscapeView.vectorScale * symbolScale
        if (groundLightPoint == null) groundLightPoint = Point2()
        groundLightPoint!!.x = x * scale
        groundLightPoint!!.y = y * scale
    }

    protected fun setVectorIdentityWidth(w: Float) {
        val scale = landscapeView.vectorScale * symbolScale
        identityWidth = w * scale
    }

    protected fun tickMotion(delta: Float) {
        val dx = vx * delta
        val sign = getDirectionSign()
        val newX = screenX + dx * sign
        screenX = newX
        // Wheels turn in proportion to the distance travelled, not to time.
        val dAngle = dx * dxToAngleFactor
        wheel1RotatedPart?.let { it.rotation += dAngle }
        wheel2RotatedPart?.let { it.rotation += dAngle }
        layoutGroundLight()
        // Exit is checked only against the border in the direction of travel.
        if (sign > 0 && newX > rightBorderX || sign < 0 && newX < leftBorderX) {
            exited()
        }
    }

    // Moves the current speed towards vx by at most maxAcceleration * delta, without overshooting it
    protected fun tickSpeed(delta: Float, vx: Float, maxAcceleration: Float) {
        if (vx.isNaN()) return
        if (this.vx == vx) return
        val dv = maxAcceleration * if (this.vx < vx) 1 else -1
        val ddv = dv * delta
        // True while the step stops short of the target: this.vx 0.1, target 0.12 and ddv 0.0016
        // give 0.1016; from 0.119 the step would pass 0.12, so vx is set to exactly 0.12.
        val willSlip = (vx - (this.vx + ddv)) * ddv > 0
        this.vx = if (willSlip) this.vx + ddv else vx
    }

    protected open fun doFindVacantX(desiredX: Float): Float {
        return desiredX
    }

    companion object {
        protected val DEFAULT_SPEED_RANGE = FloatRange(0.08f, 0.15f)
        protected const val DEFAULT_ACCELERATION = 0.0001f
        /**
         * Shared by all instances and only ever incremented, in init.
         */
        private var ourInstanceCounter = 0
    }
}
