/*
 * Base for vehicles placed in a landscape. It turns raw pointer events into tap callbacks,
 * recolors its content from the stage model's light, and tracks a numeric state that it reports
 * through onStateChange. doStageAdded subscribes to stage-model changes and to motion, runs the
 * doStageAddedBeforeLight hook, then applies light; doStageRemoved undoes those subscriptions.
 * Subclasses supply wheels, a wheel radius and sounds: wheel rotation is derived from
 * dxToAngleFactor, and startSound pans and scales volume by the vehicle's screen position.
 */
package yo.lib.gl.town.vehicle

import app.core.DeviceProfile
import app.event.Signal
import rs.lib.gl.actor.NamedActorLink
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.mp.display.RsEvent
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta
import kotlin.math.abs

/**
 * Base class for vehicles.
 */
abstract class Vehicle(landscapeView: LandscapeView, dob: DisplayObject, private val symbolScale: Float = 1f) : LandscapeActor(landscapeView, dob) {
    /**
     * Distance beyond each edge of the land that getLeftBorderX and getRightBorderX add; only
     * subclasses can set it.
     */
    var soundFadeDistance = 0f
        protected set

    private var dragStartPoint: Point2? = null
    private var dragged = false

    @JvmField
    var onStateChange = Signal<NamedActorLink>()

    @JvmField
    protected var wheel1: DisplayObject? = null

    protected var wheel1RotatedPart: DisplayObject? = null

    @JvmField
    protected var wheel2: DisplayObject? = null

    protected var wheel2RotatedPart: DisplayObject? = null

    protected var dxToAngleFactor = 0f

    @JvmField
    var preferredVx = Float.NaN

    var preferredAx = Float.NaN

    /**
     * The setter stores the radius scaled by landscapeView.vectorScale times symbolScale and puts
     * its reciprocal in dxToAngleFactor. For example, 10 with vectorScale 2 and symbolScale 1
     * gives 20 and 0.05. NaN clears both.
     */
    protected var wheelRadius = Float.NaN
        set(value) {
            if (value.isNaN()) {
                field = Float.NaN
                dxToAngleFactor = Float.NaN
                return
            }
            field = value * (landscapeView.vectorScale * symbolScale)
            dxToAngleFactor = 1 / field
        }

    /**
     * stopped - 1
     * started - 0
     * exited - 2
     */
    open var state = 1
        set(value) {
            // Every assignment dispatches, even when the value is unchanged, passing the new and
            // old values.
            val oldValue = field
            field = value
            onStateChange.dispatch(VehicleStateChangeEvent(this, value, oldValue))
        }

    protected var pressed = false

    private var disposeOnExit = true

    private val volumeSpaceFactor = 1f

    private val onStageModelChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val delta = (e as DeltaEvent).delta as YoStageModelDelta
            doStageModelChange(delta)
        }
    }

    private val onMotionSignal = object : EventListener<RsEvent> {
        override fun onEvent(e: RsEvent?) {
            onMotion(e as RsEvent)
        }
    }

    init {
        isInteractive = true
    }

    /**
     * type2 0 is press, 1 is release and 2 is move; each event is marked handled.
     */
    private fun onMotion(e: RsEvent) {
        e.isHandled = true
        val type = e.type2
            when (type) {
                // down
                0 -> {
                    // The press point is kept so later moves can be measured against it.
                    dragStartPoint = Point2(e.localX, e.localY)
                    dragged = false
                    pressed = true
                    doTapDown()
                }

                // up
                1 -> {
                    dragStartPoint = null
                    pressed = false
                    doTapUp()
                    // doTap runs on every release, whether or not the pointer was dragged.
                    doTap(e)
                    if (dragged) {

                    }
                }

                // drag
                2 -> {
                    // A drag is counted once the pointer moves beyond DeviceProfile.touchSlop on
                    // either axis from the press point; moves with no recorded press are ignored.
                    val s = dragStartPoint
                    if (s != null) {
                        val slop = DeviceProfile.touchSlop
                        val dx = abs(s.x - e.localX)
                        val dy = abs(s.y - e.localY)
                        if (dx > slop || dy > slop) {
                            dragged = true
                        }
                    }
                }
            }
        }

    /**
     * Listeners are registered before the hook and the first updateLight, so subclasses can
     * prepare their content before color is applied.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        stageModel.onChange.addListener(onStageModelChange)
        onMotion.addListener(onMotionSignal)
        doStageAddedBeforeLight()
        updateLight()
    }

    /**
     * Override if you need to know when vehicle is added to stage but before updateLight() called
     */
    protected open fun doStageAddedBeforeLight() {

    }

    /**
     * Only full or light changes trigger a recolor.
     */
    protected open fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.light) {
            doUpdateLight()
        }
    }

    /**
     * Removes the listeners added in doStageAdded before calling super.
     */
    override fun doStageRemoved() {
        stageModel.onChange.removeListener(onStageModelChange)
        onMotion.removeListener(onMotionSignal)
        super.doStageRemoved()
    }

    protected open fun doTap(e: RsEvent) {
        doTapSound()
    }

    protected open fun doTapDown() {

    }

    protected open fun doTapUp() {

    }

    protected open fun doTapSound() {

    }

    open fun start() {
        // The early return keeps a repeated start from dispatching another onStateChange.
        if (state == 0) return
        state = 0
    }

    protected open fun stop() {
        // Speed is zeroed before the state change, so listeners already see vx at 0.
        vx = 0f
        state = 1
    }

    protected open fun doUpdateLight() {
        // Depth in pixels is converted to meters; the stage model fills the color transform for
        // that depth before it is applied to content.
        val dz = worldZ / landscapeView.pixelsPerMeter
        val transform = content.requestColorTransform()
        stageModel.findColorTransform(transform, dz)
        content.applyColorTransform()
    }

    protected fun updateLight() {
        doUpdateLight()
    }

    /**
     * Rotated parts are resolved only if wheelRadius was set before this call. A container wheel
     * with children uses its child named "rotatedPart" (null if absent); otherwise the wheel
     * itself is used.
     */
    protected fun readWheels(container: DisplayObjectContainer) {
        wheel1 = container.getChildByNameOrNull("wheel1")
        wheel2 = container.getChildByNameOrNull("wheel2")

        if (!wheelRadius.isNaN()){
            wheel1RotatedPart = wheel1
            if (wheel1 is DisplayObjectContainer) {
                if ((wheel1 as DisplayObjectContainer).children.size != 0) {
                    wheel1RotatedPart = (wheel1 as DisplayObjectContainer).getChildByNameOrNull("rotatedPart")
                }
            }
            wheel2RotatedPart = wheel2
            if (wheel2 is DisplayObjectContainer) {
                if ((wheel2 as DisplayObjectContainer).children.size != 0) {
                    wheel2RotatedPart = (wheel2 as DisplayObjectContainer).getChildByNameOrNull("rotatedPart")
                }
            }
        }
    }

    fun exited() {
        // State 2 is dispatched before dispose runs.
        state = 2
        if (disposeOnExit) {
            dispose()
        }
    }

    fun getLeftBorderX(): Float {
        return -soundFadeDistance
    }

    fun getRightBorderX(): Float {
        // checkNotNull throws IllegalStateException when landscapeView.land is null.
        return checkNotNull(landscapeView.land).width + soundFadeDistance
    }

    fun startSound(name: String, volume: Float = 1f) {
        // Returns silently when there is no sound manager.
        if (landscapeView.yostage.model.soundManager == null) return
        var soundName = name
        // Bare names get a "yolib/" prefix, so "horn" becomes "yolib/horn"; names containing a
        // slash are kept as they are.
        if (!soundName.contains("/")) {
            soundName = "yolib/$soundName"
        }
        val sound = checkNotNull(landscapeView.yostage.soundPool).load(soundName)
        // Pan maps screenX across the view width onto -1..1, so 0 gives -1, half width gives 0 and
        // full width gives 1, then it is clamped. Volume is scaled by 0.2 and clamped to 0..1, so
        // the default of 1 plays at 0.2.
        var pan = 2 * (screenX / landscapeView.width) - 1
        var volume = volume * volumeSpaceFactor * 0.2f
        sound.pan = 1f.coerceAtMost((-1f).coerceAtLeast(pan))
        sound.volume = 1f.coerceAtMost(0f.coerceAtLeast(volume))
        sound.play()
    }

}
