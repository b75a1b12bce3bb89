package yo.app.header

import app.core.DebugLog
import app.core.DeviceProfile
import rs.lib.animator.PropertyAnimator
import android.widget.Toast
import app.event.Signal
import rs.lib.gl.button.IndexHolder
import rs.lib.gl.display.DisplayUtil
import rs.lib.gl.display.Container
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.gl.ColoredQuad
import app.core.SystemContext
import yo.activity.HeartButton
import yo.activity.MainFragment
import yo.app.AppController
import yo.app.debug.DebugPanel
import yo.app.hud.Balloon
import yo.app.hud.DebugStatsView
import yo.app.hud.InspectorController
import yo.app.hud.ParallaxController
import yo.app.hud.copyright.CopyrightBar
import yo.app.hud.header.ForecastPanelController
import yo.app.hud.header.InfoFlowController
import yo.app.hud.header.LiveButtonController
import yo.app.hud.header.PrecipitationChanceController
import yo.app.hud.header.TimeBarController
import yo.app.hud.header.TimeIndicatorController
import yo.app.promo.HudVisibility
import yo.app.widget.AnimatedOverlay
import yo.host.options.InspectorOptions
import yo.host.skin.EdgeFadeRenderer
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.YoStageTouchController
import yo.lib.gl.stage.landscape.Landscape

/**
 * The controllers declared with a protected setter are not assigned in this class, and reading any
 * lateinit field before it is set throws UninitializedPropertyAccessException.
 */
abstract class LandscapeScreen(val app: AppController) : Container() {
    /**
     * Dispatched with a null event from setPromptCount, only when hasActivePrompts() flips between
     * true and false.
     */
    val eventDispatcher = Signal<Event>()
    /**
     * Dispatched after each layout of the screen; the guides place their hints then.
     */
    val onAfterLayout = Signal<Event>()
    /**
     * Starts as NaN, which compares unequal to every value, so the first animateHudY call always
     * goes ahead.
     */
    private var hudTargetY = Float.NaN

    /**
     * Counts balloons that were shown and have not yet signalled finish.
     */
    private var promptCount = 0
    lateinit var yostage: YoStage
    /**
     * Remembers which landscape holds resizeListener, so the listener can be moved when the stage
     * swaps landscapes.
     */
    private var landscape: Landscape? = null
    /**
     * The drag phase at which the folder transition started; updateFolderTransition subtracts it
     * so movement is measured from the drag start.
     */
    private var dragStart = 0f
    lateinit var stageTouchController: YoStageTouchController
        private set
    lateinit var eventBox: HudVisibility
    lateinit var debugPanelController: DebugPanel
        protected set

    lateinit var parallaxPanelController: ParallaxController
        protected set

    lateinit var headerController: HeaderController
        protected set
    lateinit var nanoMonitor: DebugStatsView
    private var viewMode = 0
    open lateinit var hudReadConflict: IndexHolder
    protected var game: AnimatedOverlay? = null
    lateinit var hud: HeaderSwipePanel
        protected set
    protected lateinit var copyrightBar: CopyrightBar
    protected lateinit var timeBarContainer: DisplayObjectContainer
    lateinit var timeBarController: TimeBarController
        protected set
    lateinit var timeIndicatorController: TimeIndicatorController
        protected set
    lateinit var liveButtonController: LiveButtonController
        protected set
    lateinit var infoFlowController: InfoFlowController
        protected set
    lateinit var inspectorFolderController: InspectorController
        protected set

    lateinit var forecastPanelController: ForecastPanelController
        protected set
    lateinit var precipitationChanceController: PrecipitationChanceController
        protected set
    lateinit var restoreLandscapeViewButtonController: UndoButtonController
        protected set

    lateinit var reportWeatherButton: WeatherButton
        protected set
    var offsetY = 0f

    var sceneController: LocationSearchButton? = null
        protected set
    protected var skyController: SkyController? = null
    private var preloaded = false

    protected val overlay = ColoredQuad()

    lateinit var refreshSwitchController: RefreshSwitchController
        protected set
    lateinit var alarmPromptController: AlarmPromptController
        protected set
    /**
     * Animates the overlay's alpha; on dispose it is stripped of listeners and cancelled, but only
     * when it is running.
     */
    private val alphaAnimator = PropertyAnimator.create(overlay, "alpha")
    private var yAnimator: PropertyAnimator? = null
    private val tmpPoint = Point2()

    private var edgeFade: EdgeFadeRenderer? = null

    init {
       overlay.color = 0
    }

    /**
     * Compares by identity: on a new landscape, resizeListener moves from the old one to the new
     * one. The conflict index is recomputed even when the landscape did not change.
     */
    private val landscapeChangeListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val newLandscape = yostage.landscape
            if (landscape !== newLandscape) {
                landscape?.onResize?.removeListener(resizeListener)
                landscape = newLandscape
                newLandscape.onResize.addListener(resizeListener)
            }
            updateHudConflict()
        }
    }

    private val resizeListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            updateHudConflict()
        }
    }

    /**
     * Posts onStageReady to the controller rather than running it inline; the isDisposed check
     * covers a screen disposed between the post and the run.
     */
    protected val preloadListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            SystemContext.instance.controller.post {
                if (!isDisposed) {
                    onStageReady()
                }
            }
        }
    }

    /**
     * Dispatches only on the zero/non-zero edge: 0→1 and 1→0 fire eventDispatcher, while 1→2 or
     * 2→1 do not.
     */
    private fun setPromptCount(count: Int) {
        if (promptCount == count) {
            return
        }
        val hadPrompts = hasActivePrompts()
        promptCount = count
        if (hadPrompts != hasActivePrompts()) {
            eventDispatcher.dispatch(null)
        }
    }

    /**
     * Places a balloon 20% of the way from offsetY down to the sky horizon. The horizon is found
     * by mapping the land's skyHorizonLevel from the land display object into this container's
     * coordinates. For example, offsetY 100 and horizon 600 give y = 200; with no land, no display
     * object or a horizon above offsetY, the balloon stays at offsetY. The sky's white alpha fades
     * to 0 over one second and returns to 1 over two seconds once the balloon signals ready.
     */
    private fun createPrompt(text: String): Balloon {
        val view = app.stageView
        val host = view.rootView.displayController
        val theme = host.theme
        val land = yostage.landscape.view.land
        val horizonY: Float
        if (land != null) {
            tmpPoint.y = land.skyHorizonLevel.toFloat()
            val dob = land.dob
            if (dob != null) {
                dob.localToGlobal(tmpPoint, tmpPoint)
                globalToLocal(tmpPoint, tmpPoint)
                horizonY = tmpPoint.y
            } else {
                horizonY = Float.NaN
            }

        } else {
            horizonY = Float.NaN
        }
        val balloon = Balloon(theme, this)
        balloon.x = getWidth() / 2
        balloon.y = offsetY
        if (!horizonY.isNaN() && offsetY < horizonY) {
            balloon.y = offsetY + (horizonY - offsetY) * 0.2f
        }
        balloon.setDirection(Balloon.DIRECTION_UP)
        balloon.setMaxScale(1.2f)
        balloon.setSpeed(2.4f)
        balloon.setDuration(4000)
        // The theme values are looked up by key on the display controller, and the casts fail if a
        // value is missing or of another type.
        val alphaValue = host.getObject("alpha") as Float
        balloon.color = host.getObject("color") as Int
        balloon.alpha = alphaValue
        val textField = balloon.textField
        textField.text = text
        textField.maxWidth = 600 * host.scale
        val skyModel = yostage.landscape.view.skyModel
        val whiteAlphaAnimator: PropertyAnimator = skyModel.whiteAlphaAnimator
        whiteAlphaAnimator.setTargetValue(0F)
        whiteAlphaAnimator.setDuration(1000L)
        whiteAlphaAnimator.start()
        // A one-shot listener; it skips restoring the sky if the screen was disposed before the
        // balloon became ready.
        balloon.readySignal.addOnceListener(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                if (isDisposed) {
                    return
                }
                val restoreAnimator: PropertyAnimator = skyModel.whiteAlphaAnimator
                restoreAnimator.setTargetValue(1f)
                restoreAnimator.setDuration(2000L)
                restoreAnimator.start()
            }
        })
        return balloon
    }

    fun getViewMode() = viewMode

    /**
     * Held in a field so the same instance can be removed in doBeforeChildrenDispose after preload
     * added it.
     */
    private val doubleTouchListener = EventListener<Event> { onDoubleTouch(it) }

    /**
     * Acts only when one of the DebugLog flags is set, and then marks the event consumed; the cast
     * throws on a null event.
     */
    fun onDoubleTouch(event: Event?) {
        event as Event
        if (DebugLog.verbose || DebugLog.errorCount) {
            (app.fragment as MainFragment).handleBillingResume()
            event.consumed = true
        }
    }

    /**
     * Created lazily on first access and then reused.
     */
    protected val directedPanel: EdgeFadeRenderer
        get() {
            var renderer = edgeFade
            if (renderer == null) {
                renderer = EdgeFadeRenderer()
                renderer.setDirection(3)
                edgeFade = renderer
            }
            return renderer
        }

    protected val isPreloaded: Boolean
        get() = preloaded

    open fun setOverlayInteractive(interactive: Boolean) {
        overlay.isInteractive = interactive
    }

    open fun setOverlayVisible(visible: Boolean) {
        insertOverlay(visible, ABOVE_HUD_MODE)
    }

    /**
     * In ABOVE_HUD_MODE the overlay goes one slot past the hud; any other mode takes the hud's own
     * index, placing the overlay under it. Alpha is reset to 0.5 on every call, whether showing or
     * hiding.
     */
    open fun insertOverlay(visible: Boolean, overlayMultester: Int) {
        val indexOf: Int = if (overlayMultester == ABOVE_HUD_MODE) {
            children.indexOf(hud) + 1
        } else {
            children.indexOf(hud)
        }
        DisplayUtil.nestAt(this, overlay, visible, indexOf)
        overlay.alpha = 0.5F
        invalidate()
    }

    fun hasActivePrompts(): Boolean {
        return promptCount != 0
    }

    /**
     * A morph left between 0 and 1 is sent to the nearer end (0.7 opens, 0.3 closes), while one
     * sitting exactly at 0 or 1 is completed. Interaction on the forecast panel and time bar comes
     * back even if no transition started.
     */
    fun finishFolderTransition() {
        if (folderTransitioning) {
            folderTransitioning = false
            val phase = inspectorFolderController.morphPhase
            if (phase != 0F && phase != 1F) {
                inspectorFolderController.scheduleMorph(phase > 0.5)
            }
            else{
                inspectorFolderController.completeMorph()
            }
        }
        forecastPanelController.requestView().isInteractive = true
        timeBarController.container.isInteractive = true
    }

    private var folderStartLevel = 0.toFloat()

    /**
     * The folder level is clamped as folderStartLevel + phase − dragStart into [0, 1]. For
     * example, start level 0, dragStart 0.2 and phase 0.5 give 0.3, while phase 1.5 clamps to 1.
     */
    open fun updateFolderTransition(phase: Float) {
        val bar = timeBarController.requestView()
        bar.cursor.alphaPhase = phase
        if (folderTransitioning) {
            val level = 1f.coerceAtMost(0f.coerceAtLeast(folderStartLevel + phase - dragStart))
            inspectorFolderController.morphPhase = level
        }
    }

    private var folderTransitioning = false

    /**
     * open or close folder
     */
    fun startFolderTransition(start: Float, opening: Boolean) {
        // Throws IllegalStateException when the screen is not on a stage.
        val currentStage = checkNotNull(stage)
        dragStart = start
        val isSized = currentStage.isSized
        var transitioning = false
        // A transition starts only on a sized stage or a non-phone device, and only when the
        // inspector is morphing or visible and the folder's open state differs from the request.
        if (!(DeviceProfile.isPhone && !isSized)) {
            if (inspectorFolderController.isMorphing || InspectorOptions.isInspectorVisible()) {
                if (inspectorFolderController.folder.isOpen != opening) {
                    transitioning = true
                }
            }
        }
        folderTransitioning = transitioning
        if (transitioning) {
            if (!opening) {
                inspectorFolderController.tempIndicator.setExpandable(false)
            }
            // Resuming from an in-flight morph phase keeps a new drag continuous with the current
            // position instead of jumping to 0 or 1.
            folderStartLevel = if (inspectorFolderController.folder.isOpen) 1F else 0f
            if (inspectorFolderController.isMorphing) {
                folderStartLevel = inspectorFolderController.morphPhase
            }
            inspectorFolderController.requestMorph(opening)
        }
        // Turned off until finishFolderTransition turns them back on, so taps do not reach these
        // panels during the drag.
        forecastPanelController.requestView().isInteractive = false
        timeBarController.container.isInteractive = false
    }

    protected open fun onStageReady() {
        (app.fragment as MainFragment?)?.openLocationSearch()
    }

    /**
     * A repeat of the current target is ignored. The first call creates a 250 ms animator and sets
     * hud.y directly, so it effectively snaps. Later calls cancel a running animation and restart
     * from the current position toward the new target.
     */
    protected fun animateHudY(y: Float) {
        if (hudTargetY != y) {
            hudTargetY = y
            var animator = yAnimator
            if (animator == null) {
                animator = checkNotNull(PropertyAnimator.create(hud, "y"))
                animator.setDuration(250L)
                yAnimator = animator
                hud.y = y
            }
            animator.setTargetValue(y)
            if (animator.isRunning()) {
                animator.cancel()
            }
            animator.start()
        }
    }

    /**
     * The conflict index is height + land.scale × (hudConflictLevel × vectorScale − land.height),
     * truncated to Int. For example, height 1000, scale 0.5, land height 800, level 300 and
     * vectorScale 2 give 900. The index is −1 when the manifest level is −1 or there is no land,
     * and the call throws if the landscape has no info.
     */
    open fun updateHudConflict() {
        val currentLandscape = yostage.landscape
        val info = checkNotNull(currentLandscape.info)
        val hudConflictLevel = info.manifest.defaultView.hudConflictLevel
        var index = -1
        if (hudConflictLevel != -1) {
            val view = currentLandscape.view
            val land = view.land
            if (land != null) {
                index = (getHeight() + land.scale * (-land.height + hudConflictLevel * view.vectorScale)).toInt()
            }
        }
        hudReadConflict.setIndex(index)
    }

    /**
     * A no-op for the current mode; otherwise each dependent controller refreshes itself for the
     * new mode.
     */
    fun setViewMode(mode: Int) {
        if (viewMode == mode) {
            return
        }
        viewMode = mode
        invalidate()
        liveButtonController.update()
        timeIndicatorController.update()
        inspectorFolderController.refreshTimeLabel()
        restoreLandscapeViewButtonController.requestInstantUpdate()
        precipitationChanceController.update()
        infoFlowController.update()
        reportWeatherButton.requestVisibilityUpdate()
    }

    /**
     * The finish listener is attached before the count goes up and the balloon is shown, so each
     * increment is matched by one decrement.
     */
    fun showPrompt(text: String) {
        val balloon = createPrompt(text)
        balloon.finishSignal.addOnceListener(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                setPromptCount(promptCount - 1)
            }
        })
        setPromptCount(promptCount + 1)
        balloon.show()
    }

    /**
     * Keeps a reference so removeGame can take the overlay out again.
     */
    fun attachGame(game: AnimatedOverlay) {
        addChild(game)
        this.game = game
        invalidate()
        apply()

    }

    /**
     * Throws if attachGame has not been called.
     */
    fun removeGame() {
        removeChild(checkNotNull(game))
        invalidate()
    }

    /**
     * create child panels here
     */
    fun preload() {
        // Marked first because disposal uses this flag to decide whether the fields created below
        // exist.
        preloaded = true
        stageTouchController = YoStageTouchController(yostage)
        stageTouchController.onDoubleTouch.addListener(doubleTouchListener)
        stageTouchController.start()
        copyrightBar = CopyrightBar(this)
        eventBox = HudVisibility(app)
        val model = yostage.model
        nanoMonitor = DebugStatsView(model)
        hudReadConflict = IndexHolder()
        yostage.onLandscapeChange.addListener(landscapeChangeListener)
        // An existing landscape is hooked directly, because the change listener fires only on
        // later swaps.
        yostage.landscapeOrNull?.let {
            it.onResize.addListener(resizeListener)
            landscape = it
        }
        // Runs after the base helpers exist and before the debug and parallax panels attach, so
        // the subclass can use the helpers.
        initScene()
        val debugPanel = DebugPanel(app)
        debugPanelController = debugPanel
        debugPanel.attach()

        val parallaxController = ParallaxController(app)
        parallaxPanelController = parallaxController
        parallaxController.attach()

        threadController.deferrer.flush()
    }

    /**
     * The preloaded guards protect lateinit fields that only preload assigns.
     * refreshSwitchController is checked with isInitialized because nothing here assigns it.
     */
    override fun doBeforeChildrenDispose() {
        if (preloaded) {
            stageTouchController.onDoubleTouch.removeListener(doubleTouchListener)
            stageTouchController.dispose()
        }
        if (alphaAnimator.isRunning()) {
            alphaAnimator.removeAllListeners()
            alphaAnimator.cancel()
        }
        overlay.dispose()
        yostage.onLandscapeChange.removeListener(landscapeChangeListener)
        landscape?.let {
            it.onResize.removeListener(resizeListener)
            landscape = null
        }
        if (preloaded) {
            eventBox.dispose()
            nanoMonitor.dispose()
            debugPanelController.detach()
            parallaxPanelController.detach()
            if (::refreshSwitchController.isInitialized) {
                refreshSwitchController.dispose()
            }
        }
    }

    override fun doDispose() {
        super.doDispose()
    }

    /**
     * Builds a full-width button running from offsetY down to the horizon, or the full height when
     * the horizon is unknown or above. A button shorter than 200 × scale grows about its centre:
     * with scale 2 and height 300, top moves up 50 and height becomes 400. The icon is scaled so
     * the atlas sprite's width becomes 20 × scale before iconWidth is doubled. In darkness a
     * lighter shadow alpha is used.
     */
    fun createRestoreButton(): HeartButton {
        val buttonWidth = getWidth()
        var buttonHeight = getHeight()
        var top = offsetY
        val land = yostage.landscape.view.land
        val horizonY: Float
        if (land != null) {
            val point = Point2()
            point.y = land.skyHorizonLevel.toFloat()
            val dob = land.dob
            if (dob != null) {
                dob.localToGlobal(point, point)
                globalToLocal(point, point)
                horizonY = point.y
            } else {
                horizonY = Float.NaN
            }
        } else {
            horizonY = Float.NaN
        }
        if (!horizonY.isNaN() && offsetY < horizonY) {
            buttonHeight = horizonY - top
        }
        val currentStage = checkNotNull(stage)
        val scale = currentStage.displayController.scale
        val minHeight = 200 * scale
        if (buttonHeight < minHeight) {
            top -= (minHeight - buttonHeight) / 2
            buttonHeight = minHeight
        }
        val button = HeartButton(yostage)
        button.name = "Heart"
        button.x = 0F
        button.y = top
        button.setWidth(buttonWidth)
        button.setHeight(buttonHeight)
        val atlas = checkNotNull(yostage.textureController.landscapeShareTask.atlas)
        val sprite = checkNotNull(atlas.createTextureRegion(button.textureId))
        button.setIconScale(20 * scale / sprite.size.width)
        button.iconWidth = button.iconWidth * 2
        val shadowAlpha = if (yostage.model.light.isDarkForHuman()) 0.15F else 0.45F
        button.setShadowAlpha(shadowAlpha)
        button.setDuration(6000)
        button.setLayer(7)
        return button
    }

    /**
     * Called from preload to build the subclass's HUD children.
     */
    protected abstract fun initScene()

    companion object {
        // insertOverlay compares its mode argument against ABOVE_HUD_MODE.
        private var ABOVE_HUD_MODE = 1
        private var BELOW_HUD_MODE = 2
    }

    /**
     * A short Android toast over the screen, shown on the UI thread.
     */
    fun showToast(text: String) {
        // Returns silently when no activity is attached; the toast is posted to the UI thread
        // because this may run on the GL side.
        val activity = app.activity ?: return
        activity.runOnUiThread { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Dispatched after super's layout, so listeners see final child positions.
     */
    override fun doValidate() {
        super.doValidate()
        onAfterLayout.dispatch(null)
    }
}
