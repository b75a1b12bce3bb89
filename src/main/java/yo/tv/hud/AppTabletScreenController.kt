/*
 * Builds the TV tablet landscape screen's HUD and lays it out. The HUD is a swipe panel holding a
 * forecast panel, a time bar, an inspector folder, a location search button, a time indicator, a
 * row of TV buttons, a live label, a precipitation chance view, an info flow, a debug panel, a
 * nano monitor and an event box. initScene creates the controllers and views, and it must run
 * before doLayout or updateFolderTransition, which read the lateinit tvButtons and those
 * controllers. doLayout stacks the elements top-down with running y offsets on every layout pass.
 * doBeforeChildrenDispose releases the controllers and the listeners added in initScene and
 * doLayout.
 */
package yo.tv.hud

import app.core.DebugLog
import app.core.DeviceProfile
import app.core.SystemContext
import app.gl.TextureSprite
import kotlin.math.floor
import kotlin.math.max
import app.main.stage.WeatherSession
import rs.lib.gl.display.DisplayUtil
import rs.lib.gl.button.Button2
import rs.lib.gl.display.Container
import rs.lib.gl.layout.HorizontalLayout
import rs.lib.mp.Crashlytics
import rs.lib.mp.Flags
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.locale.LocaleStrings
import yo.activity.OptionsMenuController
import yo.app.AppController
import yo.app.hud.InspectorController
import yo.app.hud.header.ForecastPanelController
import yo.app.header.HeaderSwipePanel
import yo.app.hud.header.InfoFlowController
import yo.app.header.LandscapeScreen
import yo.app.hud.header.LiveButtonController
import yo.app.header.LocationSearchButton
import yo.app.hud.header.PrecipitationChanceController
import yo.app.hud.header.TimeBarController
import yo.app.hud.header.TimeIndicatorController
import yo.host.HostManager
import yo.host.startup.HostModel
import yo.host.options.DebugSettings
import yo.host.options.HudPrefs
import yo.host.options.InspectorOptions
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.inspector.InspectorFolder
import yo.lib.gl.ui.inspector.classic.ClassicInspector
import yo.lib.model.repository.Options
import yo.tv.TvFragment

/**
 * Landscape screen for TV; the TV button callbacks cast app.fragment to TvFragment, so they fail
 * if the screen is hosted by another fragment type.
 */
class AppTabletScreenController(app: AppController) : LandscapeScreen(app) {
    /**
     * Horizontal row of TV buttons built in initScene; it slides in from the left as the folder
     * transition progresses.
     */
    private lateinit var tvButtons: DisplayObjectContainer
    /**
     * On-screen x of the button row, always sideMargin after layout.
     */
    private var buttonsTargetX = 0f
    /**
     * Off-screen x of the button row, the negative of its width, so the row sits just past the
     * left edge.
     */
    private var buttonsStartX = 0f
    /**
     * Set in initScene to 2.5% of the device size; x feeds sideMargin and y is the gap under the
     * event box.
     */
    private val padding: Point2 = Point2(0f, 0f)
    private var verticalSpacing = 0f
    private var hudMargin = 0f
    private var sideMargin: Int = 0
    private var topMargin: Int = 0
    /**
     * Kept as a Lazy so the menu controller is only built on the first press of the more button.
     */
    private val activityLazy = lazy { OptionsMenuController(app) }
    private val tvActivity: OptionsMenuController by activityLazy


    /**
     * Interpolates the row linearly: f=0 gives buttonsStartX and f=1 gives buttonsTargetX; with
     * width 300 and sideMargin 24, f=0.5 gives -300 + 324*0.5 = -138.
     */
    override fun updateFolderTransition(f: Float) {
        super.updateFolderTransition(f)

        tvButtons.x = buttonsStartX + (buttonsTargetX - buttonsStartX) * f
    }

    /**
     * The search button's preloadListener is removed before dispose and the field is nulled, so a
     * later layout would build a fresh one.
     */
    override fun doBeforeChildrenDispose() {
        sceneController?.let {
            it.onAction.removeListener(preloadListener)
            it.dispose()
            sceneController = null
        }

        forecastPanelController.dispose()
        timeBarController.dispose()
        timeIndicatorController.dispose()
        inspectorFolderController.dispose()
        liveButtonController.dispose()
        precipitationChanceController.dispose()

        // Removal is posted to the same controller that added the listener in initScene.
        SystemContext.getInstance().controller.post {
            Options.getRead().onChange.removeListener(invalidateListener)
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * Option changes arrive on another thread, so invalidate is re-posted to this screen's
     * threadController.
     */
    private val invalidateListener = EventListener<Event> {
        threadController.post {
            invalidate()
        }
    }

    override fun doLayout() {
        val stage = checkNotNull(stage)
        val rtl = LocaleStrings.isRtl
        val density = stage.displayController.scale
        val model = app.model
        val isHudVisible = HudPrefs.isHudVisible()
        val stageWidth = getWidth()
        val stageHeight = this.getHeight()
        // With zero width or height nothing is positioned, and the previous layout stays.
        if (stageWidth == 0f || stageHeight == 0f) {
            DebugLog.logSevere("AppTabletScreenController.afterPreload(), stage.width=" + stageWidth + ", stage.height=" + stageHeight)
            return
        }
        // Running top offset, starting at topMargin; each visible header element adds its height.
        var dy = topMargin.toFloat()
        val forecastPanel = forecastPanelController.requestView()
        val isForecastPanelVisible: Boolean = HudPrefs.isUiElementVisible("forecastPanel")
        forecastPanel.setVisible(isForecastPanelVisible)
        if (isForecastPanelVisible) {
            forecastPanel.setRoundTop(false)
            // Fixed height of 80 density units, e.g. density 2 gives 160.
            forecastPanel.setHeight(floor(80.0 * density).toFloat())
            forecastPanel.setWidth(stageWidth - sideMargin * 2)
            // 124 density units per cell; density 1.5 gives 186.
            forecastPanel.minCellWidth = floor((114 * density + 10 * density).toDouble()).toFloat()
            forecastPanel.validate()
            forecastPanel.x = sideMargin.toFloat()
            forecastPanel.y = floor(dy.toDouble()).toFloat()
            dy += forecastPanel.getHeight()
        }

        val timeBar = timeBarController.requestView()
        val isTimeBarVisible: Boolean = HudPrefs.isUiElementVisible("timeBar")
        timeBar.isVisible = isTimeBarVisible
        // The time bar's side margin is set even when the bar is hidden.
        timeBarController.requestView().sideMargin = sideMargin + 20 * density
        if (isTimeBarVisible) {
            timeBar.setWidth(stageWidth - sideMargin * 2)
            timeBar.validate()
            timeBar.x = sideMargin.toFloat()
            timeBar.y = floor(dy.toDouble()).toFloat()
            dy += timeBar.getHeight()
        }

        // The swipe distance equals the total header height, so swiping moves exactly the header
        // out.
        hud.setSwipeDistance(dy)

        var y = 0f
        if (!isHudVisible) {
            // When hidden, the HUD moves up by the header height plus half a density unit: dy 200
            // at density 2 gives floor(-201) = -201; tracing pushes it 400 density units further.
            y = floor(-dy.toDouble() - 0.5 * density).toFloat()
            if (DebugLog.tracing) y -= 400 * density
        }
        animateHudY(y)

        var x = 0f
        var folder: InspectorFolder? = inspectorFolderController.folder
        // The folder is created on the first layout only and inserted in hud's child list just
        // before timeBarContainer.
        if (folder == null) {
            val momentModel = model.momentModel
            val inspectorView = ClassicInspector(momentModel)
            inspectorView.allowClip = HostModel.enabled
            inspectorView.isInteractive = true
            folder = inspectorFolderController.getOrCreateFolder(
                inspectorView,
                TemperatureIndicator(model.momentModel)
            )
            val timeBarIndex = hud.children.indexOf(timeBarContainer)
            hud.addChildAt(folder, timeBarIndex)
        }
        folder!!.isVisible = true
        // The temperature indicator can expand only while the HUD is shown and the inspector is
        // hidden.
        val inspectorExpandable =
            isHudVisible && !InspectorOptions.isInspectorVisible()
        inspectorFolderController.tempIndicator.setExpandable(inspectorExpandable)
        folder.setWidth(stageWidth)
        folder.setStageHorizontalMargin(sideMargin)
        folder.validate()
        folder.x = x
        folder.y = dy + verticalSpacing
        x = sideMargin.toFloat()
        // Second running offset for the left column below the header.
        var buttonsY = floor(dy.toDouble() + verticalSpacing).toFloat()

        // The search button is created once and stored in the inherited sceneController, so later
        // passes reuse it.
        if(sceneController == null) {
            val search = LocationSearchButton(app)
            search.setHeight(53 * density)
            search.setMinWidth(225 * density)
            search.onAction.addListener(preloadListener)
            hud.addChild(search)
            sceneController = search
        }
        val sceneController = checkNotNull(sceneController)
        sceneController.isVisible = true
        sceneController.validate()
        sceneController.x = floor(x.toDouble()).toFloat()
        // The vertical position goes through setTargetY rather than y.
        sceneController.setTargetY(buttonsY)
        buttonsY += sceneController.getHeight() + verticalSpacing
        x = sideMargin.toFloat()

        val timeIndicator = timeIndicatorController.requestView()
        timeIndicator!!.isVisible = true
        timeIndicator.validate()
        timeIndicator.x = floor(x.toDouble()).toFloat()
        timeIndicator.y = floor(buttonsY.toDouble()).toFloat()
        buttonsY += timeIndicator.getHeight()
        buttonsTargetX = sideMargin.toFloat()
        val tvButtons = tvButtons
        (tvButtons as Container).validate()
        // Measured after validate so the off-screen start matches the row's current width.
        buttonsStartX = -DisplayUtil.getObjectWidth(tvButtons)
        // A hidden HUD lays the row out off-screen, matching where updateFolderTransition starts
        // it.
        x = if (isHudVisible) buttonsTargetX else buttonsStartX
        buttonsY = floor(buttonsY.toDouble() + verticalSpacing).toFloat()
        tvButtons.x = floor(x.toDouble()).toFloat()
        tvButtons.y = buttonsY
        buttonsY += DisplayUtil.getObjectHeight(tvButtons)
        // hudHeight tracks the lowest bottom seen so far and later grows if the controls reach
        // further.
        var hudHeight = buttonsY

        val controlsY: Int = (buttonsY + verticalSpacing).toInt()
        val liveButton = liveButtonController.button
        val liveLabel = liveButtonController.label
        if (liveLabel.parent == null) {
            hud.addChild(liveLabel)
        }
        liveLabel.validate()
        // In RTL the label is right-aligned with hudMargin; otherwise it starts at sideMargin.
        val labelX: Int = if (rtl) (stageWidth - liveLabel.getWidth() - hudMargin).toInt() else sideMargin
        liveButtonController.setLabelX(labelX.toFloat())
        // The button is placed off-screen: past the right edge by 4 density units in RTL,
        // otherwise left of zero by its own width plus 4.
        val buttonX: Int = (if (rtl) stageWidth + 4 * density else -liveButton.getWidth() - 4 * density).toInt()
        liveButtonController.setButtonX(buttonX.toFloat())
        liveButtonController.layoutViews()
        liveLabel.y = controlsY.toFloat()
        var controlsBottom: Int = controlsY + floor((liveLabel.getHeight() + verticalSpacing).toDouble()).toInt()

        val bottom: Float = controlsBottom.toFloat()
        if (bottom > hudHeight) {
            hudHeight = bottom
        }

        // precipitation
        val pc = precipitationChanceController.view
        // Precipitation chance is placed only when visible and is attached to hud the first time.
        if (pc.isVisible) {
            if (pc.parent == null) hud.addChild(pc)

            pc.validate()
            val lx: Float = if (rtl) stageWidth - pc.getWidth() - hudMargin else sideMargin.toFloat()
            pc.x = floor(lx.toDouble()).toFloat()
            pc.y = controlsBottom.toFloat()
            controlsBottom = (controlsBottom + pc.getHeight() + verticalSpacing).toInt()
            if (controlsBottom > hudHeight) hudHeight = controlsBottom.toFloat()
        }

        // The info flow and the debug panel share this top, 20 density units below the header.
        val y2 = dy + 20 * density
        val infoDisplay = infoFlowController.view
        if (infoDisplay != null) {
            if (infoDisplay.parent == null) hud.addChild(infoDisplay)
            infoFlowController.setViewY(y2)
        }

        val debugPanel = debugPanelController.panel
        if (debugPanel != null && debugPanel.isVisible) {
            debugPanel.x = 0f
            debugPanel.y = y2
            debugPanel.getHeight()
        }

        // after all components are added complete HUD size is known and can be assigned
        hud.setSize(stageWidth, hudHeight)

        // The nano monitor goes on the screen itself, not the HUD, at no higher than mid-stage:
        // controlsBottom 300, spacing 16 and height 1080 give max(316, 540) = 540.
        val isNanoMonitorVisible = DebugSettings.isNanoMonitorEnabled()
        val nanoMonitor = nanoMonitor
        if (isNanoMonitorVisible) {
            if (nanoMonitor.parent == null) {
                addChild(nanoMonitor)
            }
        }
        nanoMonitor.isVisible = isNanoMonitorVisible
        if (isNanoMonitorVisible) {
            nanoMonitor.validate()
            nanoMonitor.y = max(controlsBottom + verticalSpacing, stageHeight / 2)
        }

        val eventBoxView = eventBox
        // start is called only when the event box is first attached, so relayouts do not restart
        // it.
        if (eventBoxView.parent == null) {
            addChild(eventBoxView)
            eventBox.start()
        }

        eventBoxView.isVisible = true
        eventBoxView.validate()
        eventBoxView.x = sideMargin.toFloat()
        // Bottom-aligned above padding.y: stage 1080, box 60 and padding 27 give y = 993.
        eventBoxView.y = (0 + stageHeight - 0 - eventBoxView.getHeight() - padding.y).toFloat()

        yostage.model.screenTopY = 100 * density

        // The height is one pixel less than the stage, truncated to a whole number.
        yostage.setBounds(0f, 0f, stageWidth, (stageHeight - 1).toInt().toFloat())
    }


    /**
     * Posted so the location request runs on the system controller rather than inside the press
     * handler.
     */
    private val reloadListener = EventListener<Event> {
        SystemContext.getInstance().controller.post {
            app.startLocationRequest()
        }
    }

    private val settingsListener = EventListener<Event> {
        SystemContext.getInstance().controller.post {
            (app.fragment as TvFragment).rootFragment.openSettings()
        }
    }

    /**
     * The first press instantiates tvActivity through the lazy delegate.
     */
    private val moreListener = EventListener<Event> {
        SystemContext.getInstance().controller.post {
            tvActivity.menu.show()
        }
    }

    private val locationListener = EventListener<Event> {
        // The location id is read before posting, so a null id throws at press time.
        val location = checkNotNull(app.model.location.getLocationId())
        SystemContext.getInstance().controller.post {
            val selectedWeatherIds = HostManager.getInstance().sessionHelper.resolveLandscapeId(location)
            var fragment = app.fragment
            (fragment as TvFragment).openLandscapeOrganizer(selectedWeatherIds)
        }
    }

    /**
     * The stage view is added before the swipe panel, so the HUD is added after it in child order.
     */
    override fun initScene() {
        val stage = checkNotNull(stage)
        addChild(yostage)
        yostage.isVisible = true
        val swipePanel = HeaderSwipePanel(this)
        hud = swipePanel
        swipePanel.name = "hud"
        swipePanel.setExpanded(true)
        this.addChild(swipePanel)

        val density = stage.displayController.scale
        // On 1920x1080 the padding is 48 and 27, so sideMargin = max(8*density, 48), truncated to
        // Int.
        padding.x = DeviceProfile.getWidthPx() * 0.025f
        padding.y = DeviceProfile.getHeightPx() * 0.025f
        hudMargin = 8 * density
        verticalSpacing = 8 * density
        sideMargin = hudMargin.coerceAtLeast(padding.x).toInt()
        topMargin = verticalSpacing.coerceAtLeast(padding.y).toInt()
        timeBarController = TimeBarController(app)
        timeIndicatorController = TimeIndicatorController(this)
        inspectorFolderController = InspectorController(this)
        infoFlowController = InfoFlowController(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChanceController(this)

        // timeBarContainer is added before the time bar; doLayout uses its index to insert the
        // inspector folder.
        timeBarContainer = DisplayObjectContainer()
        swipePanel.addChild(timeBarContainer)
        val timeBar = timeBarController.requestView()
        swipePanel.addChild(timeBar)

        forecastPanelController = ForecastPanelController(app)
        val forecastPanel = forecastPanelController.requestView()
        swipePanel.addChild(forecastPanel)

        val forecastPanelView = forecastPanelController.requestView()
        // The forecast panel is linked to the time bar and given fixed width, no side fields and a
        // top margin of 10 density units.
        forecastPanelView.setTimeBar(timeBarController.requestView())
        forecastPanelView.isFixedWidth = true
        forecastPanelView.topMargin = (density * 10).toInt()
        forecastPanelView.sideMargin = 0
        forecastPanelView.showSideFields = false

        val layout = HorizontalLayout()
        layout.setSpacing(hudMargin)
        tvButtons = Container(layout)
        swipePanel.addChild(tvButtons)

        val mainAtlas = WeatherSession.current().task

        // Each button is appended to tvButtons in call order and is hidden, but still wired, when
        // app.role is 2.
        fun btn(icon: String, onPress: EventListener<Event>, tinted: Boolean = false) {
            val item = Button2()
            item.name = "tv-button"
            item.init()
            val content = mainAtlas.getRegion(icon)
            // The tinted flag sets the region color to white.
            if (tinted) content.color = 0xffffff
            item.content = content
            item.setHudReadConflict(hudReadConflict)
            tvButtons.addChild(item)
            if (app.role == 2) {
                item.isVisible = false
            }
            item.onPress.addListener(onPress)
        }

        btn("landscape", locationListener, true)

        btn("reload", reloadListener)

        btn("tv-settings", settingsListener)

        // The more button exists only when Flags.verboseLogEnabled is set.
        if (Flags.verboseLogEnabled) btn("ic_more_vert_white_24dp", moreListener)

        val timeIndicator = timeIndicatorController.requestView()
        swipePanel.addChild(timeIndicator)

        // Swipe index 0 shows the HUD and 1 starts with it swiped away, following HudPrefs.
        var index = 0
        val isVisible: Boolean = HudPrefs.isHudVisible()
        if (!isVisible) index = 1
        val swipeController = swipePanel.swipeController
        swipeController.setIndex(index)

        // Registration is posted, matching the posted removal in doBeforeChildrenDispose.
        SystemContext.getInstance().controller.post {
            Options.getRead().onChange.addListener(invalidateListener)
        }
    }

    /**
     * A missing fragment is reported to Crashlytics and ignored; with no home location search
     * opens, otherwise the root fragment scrolls to the current location.
     */
    override fun onStageReady() {
        val fragment = app.fragment as TvFragment?
        if(fragment == null) {
            Crashlytics.logException(java.lang.IllegalStateException("fragment is null on TV unexpectedly"))
            return
        }
        val rootFragment = fragment.rootFragment ?: return
        val host = HostManager.getInstance()
        val place = host.model.locationModel.homeId
        if (place == null) {
            rootFragment.openSearch()
            return
        }
        rootFragment.scrollToCurrentLocation()
    }

}
