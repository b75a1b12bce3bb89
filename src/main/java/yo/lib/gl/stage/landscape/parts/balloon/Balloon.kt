/*
 * Animates a draggable hot-air balloon that drifts with the wind, holds its altitude through a
 * simple heat-versus-gravity model and removes itself when it leaves the host's bounds. The
 * constructor sizes the actor from its measured bounds and sets speed and tilt from the wind.
 * While on stage, every stage model change re-reads the wind and recomputes the light. Each tick
 * moves it in x, optionally toward a random depth, then vertically, then checks the exit
 * conditions. Touch events set an offset that later moves drags apply.
 */
package yo.lib.gl.stage.landscape.parts.balloon

import app.core.DebugLog
import app.core.DeviceProfile
import rs.lib.gl.display.DisplayUtil
import rs.lib.mp.w.ColorMatrix
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Point2
import rs.lib.mp.display.Rect2
import rs.lib.mp.display.RsEvent
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.util.MathUtil
import yo.lib.gl.stage.landscape.LandscapeActor

class Balloon(private val myHost: BalloonsPart, dob: DisplayObject) : LandscapeActor(myHost.view, dob) {
    private var airZ: Float = 0.toFloat()
    @JvmField
    var autoHeatControl: Boolean = false
    @JvmField
    var autoZFloat: Boolean = false
    private var dragStart: Point2? = null
    @JvmField
    var fiestaLaunch: Boolean = false
    private var fireLifeSec: Float = 0.toFloat()
    private var heatA: Float = 0.toFloat()
    private var yAcceleration: Float = 0.toFloat()
    /**
     * Scratch matrix reused by updateLight, first for the fire tint and then for the light
     * transform.
     */
    private val v = ColorMatrix.identity()
    private val myTempPoint = Point2()
    /**
     * NaN means no depth target has been picked yet; the first auto-float tick only picks one.
     */
    private var targetZ = java.lang.Float.NaN
    private var lastTime = 0f
    private val onStageModelChange: EventListener<Event>

    init {
        // The shared counter gives each balloon a distinct name.
        ourCounter += 1
        name = "balloon_$ourCounter"
        getContainer().getChildByName("fireFlash_mc").isVisible = false
        setZOrderUpdateEnabled(true)
        this.scale = myHost.vectorScale
        DisplayUtil.measureBounds(dob, myTempPoint)
        this.width = myTempPoint.x
        this.height = myTempPoint.y
        this.lastTime = java.lang.Float.valueOf(System.currentTimeMillis().toFloat())
        reflectWindSpeed()
        isInteractive = true
        onStageModelChange = object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                reflectWindSpeed()
                updateLight()
            }
        }
    }

    private fun onHorizontalOutScreen() {
        done()
    }

    private fun onTouchBegan(e: RsEvent) {
        myTempPoint.x = e.localX
        myTempPoint.y = e.localY
        parent!!.globalToLocal(myTempPoint, myTempPoint)
        // Keeps the offset from the finger to the balloon, so dragging does not snap the balloon's
        // position to the touch point.
        dragStart = Point2(this.screenX - myTempPoint.x, this.screenY - myTempPoint.y)
    }

    private fun onTouchEnd() {
        dragStart = null
    }

    private fun onTouchMoved(e: RsEvent) {
        val dragStart = this.dragStart ?: return
        myTempPoint.x = e.localX
        myTempPoint.y = e.localY
        val parent = checkNotNull(this.parent)
        parent.globalToLocal(myTempPoint, myTempPoint)
        this.screenX = myTempPoint.x + dragStart.x
        val scaledHeight = this.height * this.getDobScale()
        val draggedY = myTempPoint.y + dragStart.y
        // A drag can push the balloon down only until it sits one scaled balloon height below the
        // bottom of the host's bounds.
        val lowestY = myHost.bounds.y + myHost.bounds.height + scaledHeight
        this.screenY = if (draggedY > lowestY) lowestY else draggedY
    }

    private fun onVerticalOutScreen() {
        if (this.parent == null) {
            DebugLog.logSevere("parent is missing")
        }
        done()
    }

    private fun reflectWindSpeed() {
        var windSpeed = this.stageModel.getWindSpeed2d().toFloat()
        // Speeds under 2 in size are raised to 2 and keep their sign; exactly 0 becomes -2.
        if (Math.abs(windSpeed) < 2.0f) {
            if (windSpeed > 0) {
                windSpeed = 2.0f
            } else {
                windSpeed = -2.0f
            }
        }
        // quadratic increase of wind speed
        this.vx = Math.abs(windSpeed) + 1 * windSpeed * windSpeed
        val maxWindSpeed = 130 * landscapeView.vectorScale
        if (this.vx > maxWindSpeed) {
            this.vx = maxWindSpeed
        }
        if (windSpeed < 0) {
            this.vx = -this.vx
        }

        // tilt angle in degrees, 10 degrees max
        var a = windSpeed * windSpeed / 100
        if (a > 10) a = 10f
        if (windSpeed < 0) {
            a = -a
        }

        val degrees = a.toDouble()
        this.rotation = (degrees * Math.PI / 180).toFloat()
    }

    private fun updateLight() {
        this.airZ = this.worldZ
        val container = getContainer()
        val body = container.getChildByName("body_mc")
        val localContourLayer = container.getChildByNameOrNull("sign_mc")
        val localFire = container.getChildByName("fire_mc")
        val localFireGlow = container.getChildByNameOrNull("fireGlow_mc")
        val localFireFlash = container.getChildByName("fireFlash_mc")
        // The flash shows only while fireLifeSec is nonzero.
        localFireFlash.isVisible = this.fireLifeSec != 0f
        val bodyT = body.requestColorTransform()
        landscapeView.stageModel.findColorTransform(bodyT, this.airZ)
        val localShineF: Float

        if (this.fireLifeSec != 0f) {
            // This maps the elapsed fire time to a shine factor that rises, holds at 0.8 and
            // falls; the factor adds a warm tint to the body transform.
            var f = FIRE_PERIOD - this.fireLifeSec
            if (java.lang.Double.compare(f.toDouble(), 0.2) <= 0) {
                f = MathUtil.mapRange(f, 0.0f, 0.2f, 0.0f, 1.0f)
            } else if (java.lang.Double.compare(f.toDouble(), 0.4) <= 0) {
                f = 0.8f
            } else {
                f = MathUtil.mapRange(f, 0.8f, 1.0f, 1.0f, 0.0f)
            }
            localShineF = f
            ColorMatrix.setTintColor(v, 16105035, 0.1f * f)
            ColorMatrix.multiply(bodyT, v)
        } else {
            localShineF = 0.0f
        }
        // From here v holds the light transform. The body keeps the tint that was already
        // multiplied in, while the fire parts receive v.
        stageModel.findColorTransform(v, this.airZ, "light")
        val localFlashT = localFireFlash.requestColorTransform()
        v.copyInto(localFlashT)
        // Index 3 of the copied flash transform is replaced with the shine factor.
        localFlashT[3] = localShineF
        localFireFlash.applyColorTransform()
        localFire.setColorTransform(v)
        if (localFireGlow != null) {
            localFireGlow.setColorTransform(v)
        }
        body.applyColorTransform()
        // The optional sign layer takes the body's final transform.
        if (localContourLayer == null) return
        localContourLayer.setColorTransform(bodyT)
    }

    override fun doMotion(e: RsEvent) {
        e.isHandled = false
        // 0 - touch begin, 1 - touch end, 2 - touch move
        when (e.type2) {
            0 -> onTouchBegan(e)
            1 -> onTouchEnd()
            2 -> onTouchMoved(e)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        landscapeView.stageModel.onChange.addListener(onStageModelChange)
        updateLight()
    }

    override fun doStageRemoved() {
        landscapeView.stageModel.onChange.removeListener(onStageModelChange)
        super.doStageRemoved()
    }

    fun done() {
        dispose()
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        var rect = this.hitRect
        if (rect == null) {
            rect = Rect2()
            this.hitRect = rect
        }
        // The rectangle runs from the balloon's screen position to its far corner in global space,
        // with each corner coordinate at least half the device dpi.
        rect.x = screenX
        rect.y = screenY
        myTempPoint.x = width
        myTempPoint.y = height
        localToGlobal(myTempPoint)
        val dust = DeviceProfile.dpi * 0.5.toFloat()
        myTempPoint.x = Math.max(dust, myTempPoint.x)
        myTempPoint.y = Math.max(dust, myTempPoint.y)
        rect.width = myTempPoint.x - rect.x
        rect.height = myTempPoint.y - rect.y
        return if (rect.containsPoint(x, y)) {
            true
        } else super.hitTest(x, y)
    }

    /**
     * velocity is pixels per second
     */
    override fun tick(deltaFrameTime: Long) {
        super.tick(deltaFrameTime)
        val t = deltaFrameTime / 1000.0f
        val vectorScale = landscapeView.vectorScale
        this.lastTime = java.lang.Float.valueOf(System.currentTimeMillis().toFloat())
        // Depth speed vz moves 5 per tick toward |vx|, and worldZ moves toward targetZ. When
        // worldZ passes the target, a new random target is picked. The light is refreshed once the
        // depth drifts more than 100 from the depth it was last lit at.
        if (this.autoZFloat) {
            if (java.lang.Float.isNaN(targetZ)) {
                targetZ = myHost.randomiseTargetZ()
            } else {
                val absVX = Math.abs(this.vx)
                if (this.vz < absVX) {
                    this.vz += 5.0f
                } else if (this.vz > absVX) {
                    this.vz -= 5.0f
                }
                if (this.worldZ < targetZ) {
                    worldZ += this.vz * t
                    if (worldZ > targetZ) {
                        targetZ = myHost.randomiseTargetZ()
                    }
                } else if (this.worldZ > targetZ) {
                    worldZ -= this.vz * t
                    if (worldZ < targetZ) {
                        targetZ = myHost.randomiseTargetZ()
                    }
                }
                if (Math.abs(this.worldZ - this.airZ) > 100) {
                    this.airZ = this.worldZ
                    updateLight()
                }
            }
        }
        var dX = this.vx * t * this.getZScale()
        worldX += dX
        val bounds = myHost.bounds
        // A fiesta launch ignores heat, so vy stays constant.
        if (fiestaLaunch) {
            yAcceleration = 0f
        } else {
            // Smaller screenY is nearer the top. Rising near the top sets heat just below gravity,
            // so the net acceleration opposes the climb in proportion to vy.
            if (this.screenY < TOP_SCREEN_LIMIT_VECTOR * vectorScale && this.vy < (-0.1 * vectorScale).toDouble()) {
                heatA = GRAVITY_A_VECTOR * vectorScale + this.vy / 3.125f
            } else if (this.vy > 0.1 * vectorScale) {
                heatA += (0.1 * vectorScale * t).toFloat()
            } else if (this.vy < -1 * vectorScale) {
                heatA -= (0.1 * vectorScale * t).toFloat()
            } else if (heatA > COOLEST_HEAT) {
                heatA -= (0.1 * vectorScale * t).toFloat()
            }
            if (this.vy < -40 * vectorScale) {
                heatA = GRAVITY_A_VECTOR * vectorScale
            }
            if (this.vy > 0f && heatA < COOLEST_HEAT * vectorScale) {
                heatA = 4f * vectorScale
            }
            // Near the bottom of the bounds, when the balloon is not rising quickly, heat is
            // raised to at least 5, which is above gravity's 4.9, so vy starts to fall.
            if (bounds.y + bounds.height - this.screenY < WARNING_SCREEN_ALTITUDE_VECTOR * vectorScale && this.vy > -1 * vectorScale && heatA < 5 * vectorScale) {
                heatA = 5 * vectorScale
            }
            // Net acceleration is gravity minus heat. For example, with vectorScale 1 and heatA 5
            // it is -0.1.
            yAcceleration = -heatA + GRAVITY_A_VECTOR * vectorScale
        }
        this.vy += yAcceleration * t * this.getZScale()
        val dY = this.vy * t
        worldY += dY

        val balloonWidth = this.width * this.getDobScale()
        // The balloon is disposed only after it has fully left the bounds on the side it is moving
        // toward.
        if (dX < 0 && this.screenX + balloonWidth / 2 < bounds.x || dX > 0 && this.screenX - balloonWidth / 2 > bounds.x + bounds.width) {
            onHorizontalOutScreen()
            return
        }

        if (fiestaLaunch && this.screenY < bounds.y) {
            onVerticalOutScreen()
            return
        }

        // The fire timer counts down by frame seconds, stops at zero and redraws the light every
        // frame while it runs.
        if (this.fireLifeSec != 0f) {
            this.fireLifeSec -= t
            if (this.fireLifeSec < 0) {
                this.fireLifeSec = 0f
            }
            updateLight()
        }
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    companion object {

        @JvmField
        var SYMBOL_ID = "YoBalloon"

        private const val GRAVITY_A_VECTOR = 4.9f
        private const val TOP_SCREEN_LIMIT_VECTOR = 200
        private const val WARNING_SCREEN_ALTITUDE_VECTOR = 150f
        private const val COOLEST_HEAT = 4.0f
        var SYMBOL_SCALE = 1.0f
        private const val FIRE_PERIOD = 1000.0f
        private var ourCounter: Long = 0
    }
}
