/*
 * Control is a base UI element that keeps a layout size, focus state, a fading alpha and
 * invalidation flags, and lays itself out lazily. Changes to size, limits, children or focus call
 * invalidate(), which clears the valid flag and, once the control is on a stage, asks the stage's
 * UiManager to schedule validate(). validate() runs doValidate() and then clears the flags that
 * subclasses read in their layout. Joining a stage runs init() once, which applies the stage's
 * ControlTheme and then doInit(). Joining also registers focusability and the key listener with
 * the stage's FocusManager, and leaving the stage undoes both.
 */
package rs.lib.gl.button

import android.view.KeyEvent
import app.core.DebugLog
import app.event.Signal
import app.gl.GlStage
import app.gl.KeyEventMessage
import rs.lib.animator.Animator
import rs.lib.animator.AnimatorListenerAdapter
import rs.lib.animator.Interpolators
import rs.lib.animator.PropertyAnimator
import rs.lib.gl.display.DisplayUtil
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Rect2
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.util.MathUtil
import kotlin.math.max
import kotlin.math.min

/**
 * Base UI control class.
 */
open class Control : DisplayObjectContainer() {
    @JvmField
    protected var myIsFocused: Boolean = false
    @JvmField
    var focusedColor: Int = 0xFFFFFF
    /**
     * Smallest touch target size, used by hitTest to widen the hit area around the center; the
     * default 0 leaves the area as the control's own bounds.
     */
    @JvmField
    var minTouchWidth: Float = 0.toFloat()
    @JvmField
    var minTouchHeight: Float = 0.toFloat()
    /**
     * Whether this control can receive focus.
     */
    var isFocusable: Boolean
        get() = myIsFocusable
        set(value) {
            // Setting the same value does nothing; off stage only the flag changes, and
            // doStageAdded reports it to the FocusManager later.
            if (myIsFocusable == value) return
            myIsFocusable = value
            if (stage != null) {
                val stage = this.stage ?: throw IllegalStateException("Required value was null.")
                (stage.displayController.hub as FocusManager).updateFocusable(this, value)
            }
        }

    @JvmField
    var supportsRtl: Boolean = false
    /**
     * Returns if the control is already initialized(). Will get true after init() call.
     */
    var isInitialized: Boolean = false
        /**
         * Only init() sets this, so subclasses can check it to skip setup work.
         */
        protected set
    /**
     * Set by invalidateAll() and cleared at the end of validate(), so doValidate() can still read
     * it and tell a full rebuild from a plain relayout.
     */
    @JvmField
    protected var myIsAllInvalid: Boolean = false
    /**
     * Indicates whether size is invalid
     */
    @JvmField
    protected var myIsSizeInvalid: Boolean = false
    @JvmField
    var afterInit = Signal<Any>()
    /**
     * Explicit width
     */
    @JvmField
    var explicitWidth: Float = java.lang.Float.NaN
    /**
     * Explicit height
     */
    @JvmField
    protected var explicitHeight: Float = java.lang.Float.NaN
    /**
     * Actual width
     */
    @JvmField
    var actualWidth: Float = 0.toFloat()
    @JvmField
    protected var actualHeight: Float = 0.toFloat()
    /**
     * Minimum width
     */
    private var myMinWidth: Float = 0.toFloat()
    /**
     * Minimum height
     */
    private var myMinHeight = 0f
    /**
     * Maximum width
     */
    @JvmField
    protected var myMaxWidth = Integer.MAX_VALUE.toFloat()
    /**
     * Maximum height
     */
    private var myMaxHeight = Integer.MAX_VALUE.toFloat()
    /**
     * Event that will be dispatched when we change visibility property.
     */
    private val myVisibleChangeEvent = ControlEvent(this)
    /**
     * Event that will be dispatched when we change height or width property.
     */
    private val myResizeEvent: Event = ControlEvent(this)
    /**
     * Backing field for isFocusable; doStageAdded and doStageRemoved read it directly to register
     * with or unregister from the FocusManager.
     */
    private var myIsFocusable: Boolean = false
    /**
     * True while onKey is registered on the stage's onKeyEvent, so the listener is never added
     * twice or removed when absent.
     */
    private var myIsFocusKeyListened: Boolean = false

    /**
     * Dispatches onVisibleChange when the visibility changes.
     */
    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            // Equal values return early, so onVisibleChange fires only on a real change.
            if (isVisible == value) return
            super.isVisible = value
            onVisibleChange.dispatch(myVisibleChangeEvent)
        }
    @JvmField
    var onResize = Signal<Event>()
    @JvmField
    var onVisibleChange = Signal<Event>()

    /**
     * False while the control waits for validation; set back by validate().
     */
    private var myIsValid = true
    /**
     * Built lazily on the first fade that needs it, then reused; doDispose cancels it and drops
     * it.
     */
    private var myAlphaAnimator: PropertyAnimator? = null
    private var myTargetAlpha: Float = 0.toFloat()
    /**
     * Fade length in milliseconds; setAlphaAnimationDuration also updates an existing animator.
     */
    private var myAlphaAnimationDuration: Long = 500

    init {
        // Construction must happen on the thread that threadController reports as current,
        // otherwise it throws.
        if (!threadController.isCurrentThread()) {
            throw RuntimeException("RsControll was created on the main thread")
        }
    }

    open var isFocused: Boolean
        get() = myIsFocused
        set(value) {
            // Same-value writes return early, so the FocusManager is not told twice and the
            // listener state does not flip.
            if (myIsFocused == value) return
            myIsFocused = value
            val stage = this.stage
            if (stage != null) {
                if (value) {
                    (stage!!.displayController.hub as FocusManager).setFocus(this)
                } else {
                    (stage!!.displayController.hub as FocusManager).setFocus(null)
                }
            }
            // Redraws the control in its new focus state and then adds or removes the key listener
            // to match.
            this.invalidateAll()
            updateFocusKeyListener()
        }

    /**
     * Listens to the stage key events while the control is focused.
     */
    private fun updateFocusKeyListener() {
        val stage = this.stage ?: return

        // The listener is wanted exactly while focused; with no stage the method returns before
        // this, and doStageAdded calls it again.
        val isFocusKeyPressEnabled = myIsFocused
        if (myIsFocusKeyListened == isFocusKeyPressEnabled) return
        myIsFocusKeyListened = isFocusKeyPressEnabled
        if (isFocusKeyPressEnabled) {
            stage.onKeyEvent.addListener(onKey)
        } else {
            stage.onKeyEvent.removeListener(onKey)
        }
    }

    open fun validate() {
        threadController.prepare()
        // The flag is set to true before doValidate(), so an invalidate() called during layout
        // marks the control invalid again and schedules another pass.
        if (myIsValid || isDisposed || this.stage == null) return
        myIsValid = true
        doValidate()
        // The flags are cleared only after doValidate(), because the layout code reads them.
        myIsAllInvalid = false
        myIsSizeInvalid = false
    }

    protected open fun doValidate() {
        doLayout()
    }

    fun getWidth(): Float {
        return actualWidth
    }

    fun getHeight(): Float {
        return actualHeight
    }

    /**
     * Will invoke rendering the control view, depending on implementation it can be rendering a symbol, for example,.
     * or update all child according to specification.
     */
    open fun invalidateAll() {
        myIsAllInvalid = true
        this.invalidate()
    }

    open fun setTargetAlpha(alpha: Float) {
        // A running fade is stopped first, so the new target starts from the current alpha.
        myAlphaAnimator?.run {
            if (isRunning()) cancel()
        }
        if (myTargetAlpha != alpha) {
            myTargetAlpha = alpha
        }

        // No animation is needed when alpha already matches; otherwise the control is made visible
        // so a fade-in can be seen.
        if (MathUtil.isEqual(myTargetAlpha, this.alpha)) return

        if (!isVisible) {
            isVisible = true
        }
        if (myAlphaAnimator == null) {
            val interpolator = Interpolators.createDefault()
            myAlphaAnimator = PropertyAnimator.create(this, "alpha")
            myAlphaAnimator?.addListener(onAlphaAnimator)
            myAlphaAnimator?.setInterpolator(interpolator)
            myAlphaAnimator?.setDuration(myAlphaAnimationDuration)
        }
        // Reuses the single animator; only the end value changes on each call.
        myAlphaAnimator?.setFloatValues(alpha)
        myAlphaAnimator?.start()
    }

    private val onKey = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val message = e as KeyEventMessage
            val change = message.change

            val action = change.action
            val keyCode = change.keyCode
            // Only key-down of center, A, right thumb or Enter counts as an action; key-up of
            // those keys and all other keys go to doKeyEvent.
            if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR || keyCode == KeyEvent.KEYCODE_ENTER)) {
                doKeyAction(message)
                return
            }
            doKeyEvent(message)
        }
    }

    open fun init() {
        if (!threadController.isCurrentThread()) {
            throw RuntimeException("RsControll was created on the main thread")
        }
        // A second call is logged and ignored, so doInit() and afterInit run at most once.
        if (isInitialized) {
            DebugLog.logSevere("RsControl.init() control is already initialized(), skipped, control=" + this)
            return
        }

        // A current GlStage is required; the theme may be missing, and then no initializer runs.
        val stage = GlStage.current() ?: throw IllegalStateException("Required value was null.")

        // A stage gets its theme once the UI atlas loads; what is added before (the wait screen,
        // the landscape's containers) stays unthemed.
        val theme = stage.displayController.theme as? ControlTheme

        theme?.initControl(this)

        // The flag is set before doInit(), so code running from doInit or afterInit already sees
        // the control as initialized.
        isInitialized = true
        this.doInit()
        afterInit.dispatch(null)
    }

    protected open fun doInit() {

    }

    /**
     * Off stage only the flag is cleared; doStageAdded calls this again so the pending validation
     * is scheduled then.
     */
    open fun invalidate() {
        myIsValid = false
        if (this.stage == null) return // validation is requested again when the control is added to the stage
        threadController.prepare()
        val stage = this.stage ?: throw IllegalStateException("Required value was null.")
        (stage.displayController as UiManager).scheduleValidation(this)
    }

    /**
     * Size changes also mark the control fully invalid through invalidate(), and doValidate() can
     * check myIsSizeInvalid.
     */
    private fun invalidateSize() {
        myIsSizeInvalid = true
        this.invalidate()
    }

    override fun doDispose() {
        // Listeners are removed before cancel(), so the cancel callback cannot reach a control
        // that is being disposed.
        val animator = myAlphaAnimator
        if (animator != null) {
            animator.removeAllListeners()
            animator.cancel()
            myAlphaAnimator = null
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        // Lazy setup: a control added to a stage without an earlier init() call is initialized
        // here.
        if (!isInitialized) this.init()
        this.invalidate()
        if (myIsFocusable) {
            val stage = this.stage ?: throw IllegalStateException("Required value was null.")
            (stage.displayController.hub as FocusManager).updateFocusable(this, true)
        }
        this.updateFocusKeyListener()
    }

    override fun doStageRemoved() {
        val stage = this.stage ?: throw IllegalStateException("Required value was null.")
        // Focus itself is kept, so if the control is added again, updateFocusKeyListener registers
        // onKey again.
        if (myIsFocusKeyListened) {
            stage!!.onKeyEvent.removeListener(onKey)
            myIsFocusKeyListened = false
        }
        if (myIsFocusable) {
            (stage!!.displayController.hub as FocusManager).updateFocusable(this, false)
        }
    }

    fun setBounds(newX: Float, newY: Float, newWidth: Float, newHeight: Float) {
        // Nothing changes, and no resize or invalidation happens, when the position and size match
        // the current ones under MathUtil.isEqual.
        if (MathUtil.isEqual(this.x, newX) && MathUtil.isEqual(this.y, newY) && MathUtil.isEqual(actualWidth, newWidth) && MathUtil.isEqual(actualHeight, newHeight)) return
        this.x = newX
        this.y = newY
        this.setSize(newWidth, newHeight)
    }

    fun setBounds2(rect: Rect2) {
        this.setBounds(rect.x, rect.y, rect.width, rect.height)
    }


    /**
     * Both sizes become explicit, so setSizeInternal uses them as given and skips the min and max
     * clamp.
     */
    fun setSize(newWidth: Float, newHeight: Float) {
        this.explicitWidth = newWidth
        this.explicitHeight = newHeight
        this.setSizeInternal(newWidth, newHeight, true)
    }

    /**
     * The limit is only stored and invalidated; it takes effect on the next setSizeInternal call
     * with no explicit size.
     */
    fun setMinWidth(value: Float) {
        if (MathUtil.isEqual(myMinWidth, value)) return
        myMinWidth = value
        invalidate()
    }

    /**
     * Sets the minimum height of the component.
     *
     * @param value The minimum height of the component.
     */
    fun setMinHeight(value: Float) {
        if (MathUtil.isEqual(myMinHeight, value)) return
        myMinHeight = value
        this.invalidate()
    }

    fun setMaxWidth(value: Float) {
        if (MathUtil.isEqual(myMaxWidth, value)) return
        myMaxWidth = value
        this.invalidate()
    }

    fun setMaxHeight(value: Float) {
        if (MathUtil.isEqual(myMaxHeight, value)) return
        myMaxHeight = value
        this.invalidate()
    }

    protected fun setSizeInternal(newWidth: Float, newHeight: Float, invalidateNow: Boolean): Boolean {
        // Clamping applies only when explicitWidth is NaN: with min 10, max 100 and newWidth 150,
        // the width becomes min(100, max(10, 150)) = 100.
        val explicitWidth =
            (if (!this.explicitWidth.isNaN()) this.explicitWidth else min(myMaxWidth, max(this.myMinWidth, newWidth))).toFloat()

        val explicitHeight =
            (if (!this.explicitHeight.isNaN()) this.explicitHeight else min(myMaxHeight, max(this.myMinHeight, newHeight))).toFloat()


        // Exact float comparison decides the resize; when nothing changed, onResize is not sent
        // and the method returns false.
        var resized = false
        if (actualWidth != explicitWidth) {
            this.actualWidth = explicitWidth
            resized = true
        }
        if (actualHeight != explicitHeight) {
            this.actualHeight = explicitHeight
            resized = true
        }
        if (resized) {
            // With invalidateNow false, the caller must schedule validation itself; onResize is
            // dispatched in either case.
            if (invalidateNow) this.invalidate()
            if (invalidateNow) this.invalidateSize()
            onResize.dispatch(
                this.myResizeEvent
            )
        }
        return resized
    }

    fun setWidth(explicitWidth: Float) {
        // Only the width becomes explicit; the current actualHeight is passed, so the height is
        // kept unless explicitHeight is set.
        if (MathUtil.isEqual(this.explicitWidth, explicitWidth)) return
        this.explicitWidth = explicitWidth
        setSizeInternal(explicitWidth, actualHeight, true)
    }

    fun setHeight(explicitHeight: Float) {
        if (MathUtil.isEqual(this.explicitHeight, explicitHeight)) return
        this.explicitHeight = explicitHeight
        setSizeInternal(actualWidth, explicitHeight, true)
    }

    /**
     * Extends the hit area to at least minTouchWidth x minTouchHeight around the control's center.
     * @param x
     * @param y
     * @return
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        // The touch box is centered on the control: with width 20 and minTouchWidth 48, bigW = 48
        // and rX = min(0, 10 - 24) = -14, so x must lie between -14 and 34.
        val w = getWidth()
        val h = getHeight()
        val bigW = max(w, minTouchWidth)
        val bigH = max(h, minTouchHeight)
        val rX = min(0f, w / 2 - minTouchWidth / 2)
        val rY = min(0f, h / 2 - minTouchHeight / 2)
        val clickCondition = x > rX && x < rX + bigW && y > rY && y < rY + bigH
        // The widened box only adds hits; super.hitTest still decides first.
        return super.hitTest(x, y) || clickCondition
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    fun setAlphaAnimationDuration(duration: Long) {
        if (this.myAlphaAnimationDuration == duration) return
        this.myAlphaAnimationDuration = duration
        if (myAlphaAnimator != null) myAlphaAnimator!!.setDuration(duration)
    }

    /**
     * Forces an immediate validation, which validate() ignores when the control is already valid,
     * disposed or off stage.
     */
    fun apply() {
        this.validate()
    }

    /**
     * Override this method to handle key events other than the action keys.
     * @param e
     */
    protected open fun doKeyEvent(e: KeyEventMessage) {

    }

    /**
     * Override to handle the action keys listed in onKey, received only while the control is
     * focused and on a stage.
     */
    protected open fun doKeyAction(e: KeyEventMessage) {

    }

    /**
     * Override this method to lay out the control.
     */
    protected open fun doLayout() {

    }

    /**
     * Adding or removing a child marks the whole control invalid, so layout runs again.
     */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        this.invalidateAll()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        this.invalidateAll()
    }

    /**
     * @return True if currently focused component is this component or is one of its children.
     */
    fun isFocusPartOfMe(): Boolean {
        // Requires a stage. Returns true if the FocusManager's focused control is this control or
        // lies under it, going by the method's contract.
        val stage = this.stage ?: throw IllegalStateException("Required value was null.")
        val focused = (stage!!.displayController.hub as FocusManager).focusedControl
        return DisplayUtil.isDescendantOf(focused, this)
    }


    private val onAlphaAnimator = object : AnimatorListenerAdapter() {


        // Remembers a cancel so that an end callback coming after it is skipped once and the flag
        // is reset.
        private var cancelled: Boolean = false

        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
        }

        override fun onAnimationEnd(animation: Animator) {
            if (cancelled) {
                cancelled = false
                return
            }
            // A fade that really finishes at alpha 0 hides the control, matching setTargetAlpha,
            // which shows the control before fading in.
            if (MathUtil.isEqual(alpha, 0f)) isVisible = false
        }

    }
}
