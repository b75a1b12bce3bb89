/*
 * Turns raw stage touches into time swipes, landscape pan and zoom, and single or double touch
 * signals. start() creates the inertia helper and a timer set to the double-tap timeout, then
 * subscribes to stage motion, GL scroll and GL scale events; stop() and dispose() use those
 * objects, so start() must run first. Motion events record a drag point on touch down, and the
 * first one-finger move past the touch slop fixes the drag as horizontal (shifts the moment time)
 * or vertical (progress signals). Multi-pointer scrolls pan and scale events zoom, each dropping a
 * live drag, and the view transform is stored when both have ended. The timer, restarted on each
 * down, separates single detouch from double touch.
 */
package yo.lib.gl.stage

import android.annotation.SuppressLint
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.sqrt
import app.core.DebugLog
import app.core.DeviceProfile
import app.event.Signal
import rs.lib.gl.display.DisplayUtil
import rs.lib.mp.Crashlytics
import rs.lib.mp.Flags
import rs.lib.mp.Log2
import rs.lib.mp.PlatformUtils
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Point2
import rs.lib.mp.display.RsEvent
import rs.lib.mp.display.Stage
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.locale.LocaleStrings
import android.view.MotionEvent
import app.gl.GlStage
import app.gl.TouchDispatcher
import rs.lib.mp.input.touch.gesture.scroll.ScaleEvent
import rs.lib.mp.scroll.ScrollEvent
import rs.lib.mp.time.MinuteTimer
import rs.lib.ui.InertiaScrollHelper
import yo.lib.gl.stage.landscape.LandscapeTransform

/**
 * The Android touch behind a stage event.
 */
private val RsEvent.motion: MotionEvent
    get() = nativeEvent as MotionEvent

/**
 * Handles touch, scroll and scale gestures on the stage: time swipes, landscape pan and zoom,
 * single and double touch.
 */
class YoStageTouchController(private val yostage: YoStage) {
    /**
     * The cast gives access to onGlScroll and onGlScale, which start() subscribes to.
     */
    val glView: YoGLSurfaceView = yostage.renderer.glSurfaceView as YoGLSurfaceView
    @JvmField
    val onHorizontalSwipeStart = Signal<Any>()
    @JvmField
    val onHorizontalSwipeEnd = Signal<Any>()
    @JvmField
    val onVerticalSwipeStart = Signal<Any>()
    @JvmField
    val onVerticalSwipeProgress = Signal<RsEvent>()
    @JvmField
    val onVerticalSwipeEnd = Signal<Any>()
    /**
     * Dispatched when panning or zooming of the landscape starts or ends.
     */
    @JvmField
    val onLandscapeTransformingChange = Signal<Any>()
    @JvmField
    val onSingleDetouch = Signal<Event>()
    @JvmField
    val onDoubleTouch = Signal<Event>()
    /**
     * Display object hit by the last touch down.
     */
    private var touchedDob: DisplayObject? = null
    private var isDisposed = false
    private var isMainStarted = false
    /**
     * Consumed events are skipped and the rest are routed by masked action. If reading the action
     * throws IllegalArgumentException, the event is reported to Crashlytics and dropped.
     */
    private val onStageMotion = object : EventListener<RsEvent> {
        override fun onEvent(value: RsEvent?) {
            if (isDisposed) return
            val e = checkNotNull(value)
            if (e.consumed) return

            val actionType = try {
                e.motion.actionMasked
            }
            catch (ex: IllegalArgumentException) {
                Crashlytics.setString("e", e.toString())
                Crashlytics.recordException(ex)
                return
            }

            when (actionType) {
                MotionEvent.ACTION_DOWN -> onActionDown(e)
                MotionEvent.ACTION_UP -> onActionUp()
                MotionEvent.ACTION_CANCEL -> onActionCancel()
                MotionEvent.ACTION_MOVE -> onActionMove(e)
                MotionEvent.ACTION_POINTER_DOWN -> onActionPointerDown(e)
                MotionEvent.ACTION_POINTER_UP -> onActionPointerUp(e)
            }
        }
    }
    /**
     * Last drag position; null when no drag is live or the touch began outside the yostage.
     * Horizontal steps advance only its x.
     */
    var dragTouchPoint : Point2? = null
    /**
     * Pointer whose coordinates drive the drag; set on down and handed to the remaining pointer
     * when it lifts.
     */
    private var activePointerId = 0
    /**
     * Set when a down arrives during a double touch or a drag; the next timer tick clears it
     * instead of dispatching a single detouch.
     */
    private var isTooManyTouches = false
    private lateinit var inertiaScrollHelper: InertiaScrollHelper
    private var isHorizontalDragged = false
    var isVerticalDragged = false
    private var isDoubleTouch = false
    /**
     * Created in start() with the platform double-tap timeout as its delay, and reset and
     * restarted on every down.
     */
    private lateinit var detouchTimer: MinuteTimer
    private var isPanning = false
    private var isZooming = false
    var isLandscapeTransforming = false

    /**
     * After a horizontal drag is released, inertia steps go through the same time stepping as
     * finger moves, so the time keeps moving.
     */
    private val onInertiaScrollStep = object:EventListener<InertiaScrollHelper.InertiaEvent> {
        override fun onEvent(value: InertiaScrollHelper.InertiaEvent?) {
            val e = value as InertiaScrollHelper.InertiaEvent
            onHorizontalStep(e.getDelta())
        }
    }

    /**
     * Events from other stages are ignored. Panning starts only when the scroll carries more than
     * one pointer, so single-finger scrolls return here and are left to onOneFingerMove. A drag
     * already fixed as horizontal or vertical blocks the pan; otherwise the live drag is dropped
     * and the deltas are passed negated.
     */
    private val onGlScroll = object:EventListener<ScrollEvent> {
        override fun onEvent(value: ScrollEvent?) {
            val e = value as ScrollEvent
            if (e.sourceEvent.target?.stage != getStage()) return
            if (isDisposed) return

            if (e.event2.motion.pointerCount > 1 && !isPanning) {
                setPanning(true)
            }

            if (!isPanning) return

            if (isVerticalDragged || isHorizontalDragged) return
            if (!isPanning) {
                setPanning(true)
            }

            if (dragTouchPoint !== null) {
                cancelDrag()
            }

            glPan(-e.change, -e.deltaY)

        }
    }

    /**
     * State 1 turns zooming on and state 2 turns it off, before any drag check, so the transform
     * state stays correct even when a drag blocks the zoom step itself.
     */
    private val onGlScale: EventListener<ScaleEvent> = object : EventListener<ScaleEvent> {
        override fun onEvent(value: ScaleEvent?) {
            if (isDisposed) return
            val e = value as ScaleEvent
            if (e.source.target?.stage != getStage()) return
            when (e.getState()) {
                1 -> setZooming(true)
                2 -> setZooming(false)
            }

            if (isVerticalDragged || isHorizontalDragged) return

            if (dragTouchPoint !== null) {
                cancelDrag()
            }

            val factor = computeZoomScaleFactor(e.getScaleFactor())
            glZoom(factor, e.getFocusX(), e.getFocusY())
        }
    }

    /**
     * Ticks once the double-tap timeout passes after the last down. A tick while the finger is up
     * means no second touch followed, so a single detouch is dispatched. Decided drags stop the
     * timer and never reach here.
     */
    private val onDetouchTime = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            if (isTooManyTouches) {
                isTooManyTouches = false
            } else if (!isPressed) {
                handleSingleDetouch()
            }
        }
    }

    private var isOneFingerDragging = false
    /**
     * True when the touch started on an object outside the yostage, the rest of the gesture is ignored.
     */
    private var isStageMissed = false
    /**
     * True between down and up or cancel; cancelDrag also clears it.
     */
    private var isPressed = false

    /**
     * Drops the current drag, used when a pan or zoom gesture takes over.
     */
    private fun cancelDrag() {
        dragTouchPoint = null
        isPressed = false
        isVerticalDragged = false
        isHorizontalDragged = false
    }

    /**
     * The flag is set first so listener calls still queued return early. mainDispose is posted to
     * the shared factory, the same way mainStart is posted.
     */
    fun dispose() {
        isDisposed = true

        inertiaScrollHelper.getOnStep().removeListener(onInertiaScrollStep)
        inertiaScrollHelper.dispose()
        glView.onGlScroll.removeListener(onGlScroll)
        glView.onGlScale.removeListener(onGlScale)

        getStage().onMotion.removeListener(onStageMotion)
        detouchTimer.stop()

        PlatformUtils.getSharedFactory().post {
            mainDispose()
        }

    }

    /**
     * Throws IllegalStateException when the yostage has no stage.
     */
    private fun getStage(): Stage {
        return checkNotNull(yostage.stage)
    }

    fun start() {
        inertiaScrollHelper = InertiaScrollHelper()
        inertiaScrollHelper.getOnStep().addListener(onInertiaScrollStep)
        detouchTimer = MinuteTimer(ViewConfiguration.getDoubleTapTimeout().toLong(), 1)
        detouchTimer.onTick.addListener(onDetouchTime)
        getStage().onMotion.addListener(onStageMotion)
        glView.onGlScroll.addListener(onGlScroll)
        glView.onGlScale.addListener(onGlScale)

        PlatformUtils.getSharedFactory().post {
            mainStart()
        }
    }

    fun stop() {
        inertiaScrollHelper.stop()
    }

    /**
     * Does nothing until the landscape view has a default transform; throws if the yostage has no
     * landscape.
     */
    private fun glPan(x: Float, y: Float) {
        val landscape = checkNotNull(yostage.landscape)
        val landscapeView = landscape.view
        if (landscapeView.defaultTransform == null) return
        landscapeView.shiftPan(x, y)
    }

    private fun glZoom(factor: Float, x: Float, y: Float) {
        val landscape = checkNotNull(yostage.landscape)
        val landscapeView = landscape.view
        if (landscapeView.defaultTransform == null) return
        landscapeView.setZoom(landscapeView.zoom * factor, x, y)
    }

    /**
     * Runs later through the shared factory; if dispose came first it is skipped, and mainDispose
     * then returns early as well.
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun mainStart() {
        if (isDisposed) return
        isMainStarted = true

    }

    private fun mainDispose() {
        if (!isMainStarted) return



    }

    private fun onActionDown(e: RsEvent) {
        isPressed = true
        isStageMissed = false
        val me = e.motion
        val pointerIndex = me.actionIndex
        val touchX = me.getX(pointerIndex)
        val touchY = me.getY(pointerIndex)
        activePointerId = me.getPointerId(0)
        dragTouchPoint =
            Point2(touchX, touchY)
        inertiaScrollHelper.stop()
        // First tap: the timer is idle, so isDoubleTouch stays false. A second down within the
        // timeout finds the timer running and sets it true. A down during a double touch or a drag
        // sets isTooManyTouches instead.
        isDoubleTouch = if (isDoubleTouch || isHorizontalDragged || isVerticalDragged) {
            isTooManyTouches = true
            false
        } else detouchTimer.isRunning()
        inertiaScrollHelper.onTouchDown(e)
        if (isDoubleTouch) {
            stop()
        }


        // restart the double touch timer
        detouchTimer.reset()
        detouchTimer.start()
        // Hit-tests the touch; a null target still counts as a touch on the yostage, and a target
        // outside it marks the gesture as missed, so later moves, ups and cancels are ignored.
        val dispatcher = getStage().stageBound as TouchDispatcher
        touchedDob = dispatcher.findTarget(touchX, touchY)
        if (touchedDob != null) {
            if (!DisplayUtil.isDescendantOf(touchedDob!!, yostage)) {
                dragTouchPoint = null
                isStageMissed = true
                return
            }
        }
        dragTouchPoint = Point2(touchX, touchY)
    }

    /**
     * Moves during a double touch are ignored. The active pointer's index is looked up per event,
     * since indexes shift as pointers come and go; -1 means that pointer is absent.
     */
    private fun onActionMove(e: RsEvent) {
        if (isStageMissed) return
        if (isDoubleTouch) {
            return
        }
        val me = e.motion
        val index = me.findPointerIndex(activePointerId)
        if (index == -1) {
            return
        }
        if (index >= me.pointerCount) {
            DebugLog.logSevere("unexpected pointer index, index=" + index + ", pointerCount=" + me.pointerCount + ", activePointerId=" + activePointerId)
            return
        }
        var x = 0f
        var y = 0f
        try {
            x = me.getX(index)
            y = me.getY(index)
        } catch (exception: Exception) {
            // Coordinate read failures are rethrown only under Flags.extraFlag; otherwise the move
            // is dropped.
            if (Flags.extraFlag) {
                throw RuntimeException(
                    """
    2, unexpected pointer index, index=$index, pointerCount=${me.pointerCount}, e2...
    ${exception.stackTraceToString()}
    """.trimIndent())
            }
            return
        }
        // A one-finger drag needs exactly one pointer whose id is 0.
        isOneFingerDragging = me.pointerCount == 1 && me.getPointerId(0) == 0
        if (isOneFingerDragging) {
            onOneFingerMove(e, x, y)
        }
    }

    private fun onActionPointerDown(e: RsEvent) {
        if (isStageMissed) {
            return
        }


    }

    /**
     * Only the active pointer lifting matters. During ACTION_POINTER_UP the lifting pointer is
     * still counted, so the other index names a pointer that stays down.
     */
    private fun onActionPointerUp(e: RsEvent) {
        if (isStageMissed) return
        val me = e.motion
        val index = me.actionIndex
        val p = dragTouchPoint
        if (p != null) {
            val pointerID = me.getPointerId(index)
            if (activePointerId == pointerID && me.pointerCount != 0) {
                // continue the drag with the remaining pointer so that the drag point does not jump
                val remainingPointerIndex = if (index == 0) 1 else 0
                p.x = me.getX(remainingPointerIndex)
                p.y = me.getY(remainingPointerIndex)
                activePointerId = me.getPointerId(remainingPointerIndex)
            }
        }
    }

    /**
     * Unlike an up, cancel discards inertia and never fires a double touch. The end signals go out
     * after the flags are cleared, so listeners see the drag as ended.
     */
    private fun onActionCancel() {
        if (isStageMissed) return
        inertiaScrollHelper.cancel()
        setPanning(false)
        isPressed = false
        dragTouchPoint = null
        isDoubleTouch = false
        val isHorizontalDraggedEnded = isHorizontalDragged
        val isVerticalDraggedEnded = isVerticalDragged
        isHorizontalDragged = false
        isVerticalDragged = false
        if (isHorizontalDraggedEnded) onHorizontalSwipeEnd.dispatch(null)
        if (isVerticalDraggedEnded) onVerticalSwipeEnd.dispatch(null)
    }

    /**
     * Releasing a horizontal drag starts inertia. A double touch fires only if the timer restarted
     * by the second down is still running at this up.
     */
    private fun onActionUp() {
        if (isStageMissed) return
        inertiaScrollHelper.onTouchUp()
        if (isPanning) {
            setPanning(false)
        }
        isPressed = false
        dragTouchPoint = null
        val isHorizontalDraggedEnded = isHorizontalDragged
        if (isHorizontalDragged) {
            inertiaScrollHelper.startInertia()
            isHorizontalDragged = false
        }
        val isVerticalDraggedEnded = isVerticalDragged
        if (isVerticalDragged) {
            isVerticalDragged = false
        }
        if (isDoubleTouch) {
            if (detouchTimer.isRunning()) {
                detouchTimer.stop()
                handleDoubleTouch()
            }
            isDoubleTouch = false
        }
        dragTouchPoint = null

        // call dispatch() if it was drag and it's done !
        if (isHorizontalDraggedEnded) {
            onHorizontalSwipeEnd.dispatch(null)
        }
        if (isVerticalDraggedEnded) {
            isVerticalDragged = false
            onVerticalSwipeEnd.dispatch(null)
        }
    }

    private fun onOneFingerMove(e: RsEvent, x: Float, y: Float) {
        val p = dragTouchPoint
        var startVerticalDrag = false
        var startHorizontalDrag = false
        if (p != null && !isHorizontalDragged && !isVerticalDragged) {
            val dx = x - p.x
            val dy = y - p.y

            // the drag direction is decided once the pointer leaves the touch slop
            if (sqrt((dx * dx).toDouble() + dy.toDouble() * dy) > DeviceProfile.touchSlop) {
                // With slop 10: dx=5, dy=-20 gives distance about 20.6, and dy<0 makes it
                // horizontal; dx=5, dy=20 makes it vertical. Only mostly-downward pulls become
                // vertical drags.
                if (abs(dx) > abs(dy) || dy < 0) {
                    isHorizontalDragged = true
                } else {
                    isVerticalDragged = true
                }
            }
            if (isHorizontalDragged || isVerticalDragged) {
                detouchTimer.stop()
            }
            startHorizontalDrag = isHorizontalDragged
            startVerticalDrag = isVerticalDragged
        }
        if (isHorizontalDragged) {
            checkNotNull(p)
            val dx = x - p.x
            // Advancing x makes each step relative to the previous move, so a 30 px move then a 10
            // px move yields steps of 30 and 10.
            p.x = x
            onHorizontalStep(dx)
            inertiaScrollHelper.onTouchMove(e)
        }
        val pull = isVerticalDragged
        if (p == null) {
            return
        }
        // Start signals follow the first time step of the same move, and vertical progress is sent
        // for every move of a vertical drag, the first included.
        if (startHorizontalDrag) {
            onHorizontalSwipeStart.dispatch(null)
        }
        if (startVerticalDrag) {
            onVerticalSwipeStart.dispatch(null)
        }
        if (pull) {
            onVerticalSwipeProgress.dispatch(e)
        }
    }

    /**
     * Moves the time by a horizontal drag step, mirrored for right-to-left locales.
     */
    private fun onHorizontalStep(dx: Float) {
        if (isStageMissed) return
        var sign = dx
        if (LocaleStrings.isRtl) sign = -sign
        stepTime(sign)
        // Also reached from inertia steps, each of which asks for a redraw.
        yostage.renderer.requestRedraw()
    }

    /**
     * Limits each scale event to the range 0.9 to 1.1: raw 1.3 gives 1.1, and 0.95 passes
     * unchanged.
     */
    private fun computeZoomScaleFactor(rawFactor: Float): Float {
        var factor = rawFactor
        if (factor < 0.9f) {
            factor = 0.9f
        } else if (factor > 1.1f) {
            factor = 1.1f
        }
        return factor
    }

    /**
     * Repeated values return early, so updateLandscapeTransforming only runs on real changes.
     */
    private fun setPanning(value: Boolean) {
        if (isPanning == value) return
        isPanning = value
        updateLandscapeTransforming()
    }

    private fun setZooming(value: Boolean) {
        if (isZooming == value) return
        isZooming = value
        updateLandscapeTransforming()
    }

    /**
     * Shifts the moment time by the drag distance.
     */
    private fun stepTime(dx: Float) {
        var dx = dx
        val momentController = yostage.model.momentModel.momentController
        // one dpi-width of drag moves the time by 5 hours
        dx = dx / DeviceProfile.dpi * (5f * 3600000L).toLong()
        val time = momentController.getMoment().getLocalTimeMs()
        momentController.setInstantLocalTimeMs(time + dx.toLong())
    }

    /**
     * Updates the panning or zooming state; when it ends the view transform is saved into the landscape info.
     */
    private fun updateLandscapeTransforming() {
        // Transforming lasts while either gesture is active: a pan ending while a zoom continues
        // leaves the state unchanged.
        val b = isPanning || isZooming
        if (isLandscapeTransforming == b) return
        isLandscapeTransforming = b

        if (!b) {
            // Passed to getOrientationInfo as 1 when the stage is narrower than it is tall, else
            // 2; a square stage gives 2.
            val isPortrait = if (getStage().width < getStage().height) 1 else 2

            // save the current view transform for this orientation
            val landscape = checkNotNull(yostage.landscape)
            val landscapeView = landscape.view
            // When the view has no default transform, this returns with the flag already cleared,
            // before the change signal and the log.
            if (landscapeView.defaultTransform == null) return
            val info = checkNotNull(landscape.info)
            val landscapeOrientationInfo = info.getOrientationInfo(isPortrait)
            var transform = landscapeOrientationInfo.transform
            if (transform == null) {
                transform = LandscapeTransform()
                landscapeOrientationInfo.transform = transform
            }
            val vt = landscapeView.transform
            if (vt != null) transform.assign(vt)
            // The closure receives the updated landscape info and runs later on the shared
            // factory.
            PlatformUtils.getSharedFactory().post(YoStageTouchControllerUpdateLandscapeTransformingClosure(info))
        }
        onLandscapeTransformingChange.dispatch(null)

        DebugLog.logDebug("LandscapeTransforming change, b=$b")
    }

    /**
     * The event's consumed flag is not checked after dispatch.
     */
    private fun handleSingleDetouch() {
        val event = Event()
        onSingleDetouch.dispatch(event)
    }

    /**
     * A listener that consumes the event stops the moment from being set live.
     */
    private fun handleDoubleTouch() {
        if (isStageMissed) return
        val event = Event()
        onDoubleTouch.dispatch(event)
        if (event.consumed) return
        yostage.model.momentModel.momentController.goLive()
    }
}
