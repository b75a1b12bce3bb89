/*
 * Shows a one-line weather status for a MomentModel: a loading notice, an error, missing weather,
 * expired data, or a temperature summary. Below it, the panel can show a station or details line.
 * While the panel is on stage, changes in the moment model, weather-load launches and
 * notificationTimer ticks all call update(). update() rebuilds the texts and child visibility from
 * the current weather and then fades the panel in or out through setTargetAlpha. Motion events
 * pass through the touch handlers, which keep the pressed state and dispatch onAction or
 * onErrorAction on release. doInit must create the child buttons before update() runs, because
 * they are lateinit.
 */
package yo.lib.gl.ui.weather

import android.text.TextUtils
import app.core.DebugLog
import app.gl.TextureSprite
import rs.lib.gl.display.Container
import rs.lib.gl.button.Button2
import rs.lib.gl.button.ControlTheme
import rs.lib.gl.button.Button
import rs.lib.gl.button.Pressable
import rs.lib.gl.layout.HorizontalLayout
import rs.lib.gl.layout.VerticalLayout
import rs.lib.mp.Flags
import rs.lib.mp.PlatformUtils
import rs.lib.mp.RsError
import rs.lib.mp.display.RsEvent
import rs.lib.mp.download.NetworkMonitor
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.event.Signal
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.time.MinuteTimer
import yo.lib.model.location.moment.MomentModel
import yo.lib.model.location.moment.MomentModelDelta
import yo.lib.mp.model.location.Station
import app.weather.current.TemperatureFormatter
import app.weather.current.WeatherLoadTask
import app.main.stage.WeatherSession

/**
 * The root content is a Container with a VerticalLayout (alignment 5). The init block starts the
 * panel hidden and fully transparent until update() decides to show it.
 */
class WeatherStatePanel(val myMomentModel: MomentModel) : Button(Container(Companion.createRootLayout())) {
    private lateinit var changeButton: Button2
    private lateinit var detailsButton: Button2
    private lateinit var horizontalContainer: Container
    private var isEditable = false
    private lateinit var labelButton: Button2
    private lateinit var pencilIcon: TextureSprite
    private lateinit var reloadButton: Button2
    private lateinit var smallPencilIcon: TextureSprite

    /**
     * While true, update() shows "Updating weather...", hides the reload button and, when offline
     * with no error, hides the details line.
     */
    internal var isWeatherTaskRunning = false
    var currentWeatherTask: CompositeTask? = null
    /**
     * Gates the reload button and the poor-station check, and selects the "No connection" texts in
     * update().
     */
    internal var isConnected = false
    var wasManualUpdate = false
    /**
     * When true, update() skips the expired-weather message even if the data is expired.
     */
    internal var isInternetLockEnabled = false

    @JvmField
    var onAction = Signal<String>();
    @JvmField
    var onErrorAction = Signal<Any>()
    /**
     * Holds the error found by the last update(). On release, a non-null value fires
     * onErrorAction, unless the change button takes priority.
     */
    private var currentError: RsError? = null

    @JvmField
    var showWeatherErrorFeedback = true

    /**
     * update() shows the error and summary branches only while this timer is running, and each
     * tick calls update() again.
     */
    internal var notificationTimer = MinuteTimer(NOTIFICATION_DELAY, 1)

    val onConnectionChange: EventListener<Any> = WeatherStatePanelOnConnectionChangeClosure(this)
    private val onReloadAction: EventListener<Event> = WeatherStatePanelOnReloadActionClosure(this)
    private val onMomentModelChange = object: EventListener<Event> {
        override fun onEvent(value: Event?) {
            // The cast throws ClassCastException unless the event is a DeltaEvent carrying a
            // MomentModelDelta.
            val delta = (value as DeltaEvent).delta as MomentModelDelta
            // Deltas that touch neither everything nor the weather are ignored, so other model
            // changes do not relayout the panel.
            if (!delta.all && !delta.weather) {
                return
            }
            update()
        }
    }
    private val onWeatherTaskLaunch: EventListener<Event> = WeatherStatePanelOnWeatherTaskLaunchClosure(this)
    val onWeatherTaskFinish: EventListener<Event> = WeatherStatePanelOnWeatherTaskFinishClosure(this)
    val onWeatherTaskProgress: EventListener<Event> = WeatherStatePanelOnWeatherTaskProgressClosure()
    private val tickNotification: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            update()
        }
    }
    private val handleMotion: EventListener<RsEvent> = object: EventListener<RsEvent> {
        override fun onEvent(value: RsEvent?) {
            // Every motion event is marked handled, even when no branch below matches.
            val e = value as RsEvent
            e.isHandled = true
            if (e.isDown()) {
                onTouchBegan(e)
                return
            }
            if (e.isMove()) {
                onTouchMove()
                return
            }
            if (e.isUp()) {
                onTouchEnd(e)
            }
        }
    }

    init {
        name = "weatherStatePanel"
        isVisible = false
        alpha = 0f
    }

    companion object {
        const val ACTION_CURRENT_SETTINGS = "currentSettings"
        private const val NOTIFICATION_DELAY = 1000L;
        private const val MANUAL_UPDATE_NOTIFICATION_DELAY = 3000L;
        private fun createRootLayout(): VerticalLayout {
            val layout = VerticalLayout()
            layout.setAlignment(5)
            return layout
        }
    }

    /**
     * Recursively walks the children, unwrapping a DeferredTask into its target first. Returns
     * true if any leaf WeatherLoadTask ignores the local cache. It does not stop at the first
     * match. For example, [Deferred→Composite[load(cache ok), load(ignore cache)]] gives true. A
     * null target throws NullPointerException, and any other leaf type throws ClassCastException.
     */
    fun hasManualTask(task: CompositeTask): Boolean {
        var isManualLoad: Boolean = false
        for (item in task.children) {
            var itemTask = item
            if (itemTask is DeferredTask) {
                val target = itemTask.targetTask
                if (target == null) {
                    throw NullPointerException("task.target is null")
                }
                itemTask = target
            }
            if (itemTask is CompositeTask) {
                if (hasManualTask(itemTask)) {
                    isManualLoad = true
                }
            } else if ((itemTask as WeatherLoadTask).request.isIgnoreLocalCache()) {
                isManualLoad = true
            }
        }
        return isManualLoad
    }

    private fun onTouchBegan(e: RsEvent) {
        DebugLog.logDebug("WeatherStatePanel.onTouchBegan(), e.consumed=" + e.consumed)
        // A press starts only when no other handler has consumed the down event.
        if (!e.consumed) {
            setPressed(true)
        }
    }

    private fun onTouchEnd(e: RsEvent) {
        var action: String
        DebugLog.logDebug("WeatherStatePanel.onTouchEnd()")
        // Acts only if the touch began here, still hits the panel and was not consumed. A visible
        // change button wins over a pending error.
        if (myIsPressed && isHit && !e.consumed) {
            if (changeButton.isVisible) {
                action = ACTION_CURRENT_SETTINGS
                onAction.dispatch(action)
            } else if (currentError != null) {
                onErrorAction.dispatch(null)
            }
        }
        // Pressed state is cleared even when no action fires, so the skin and the debug-visibility
        // branch of update() reset.
        setPressed(false)
    }

    private fun onTouchMove() {
        reflectPress()
    }

    private fun reflectPress() {
        // Dragging off the panel unpresses the skin but leaves myIsPressed set. Moving back in
        // restores the pressed look.
        val isPressed = myIsPressed && isHit
        if (skin is Pressable) {
            (skin as Pressable).setPressed(isPressed)
        }
        // update() is needed here because update() shows the panel while Flags.enabled and
        // myIsPressed are both true.
        update()
    }

    fun cancelPress() {
        setPressed(false)
    }

    override fun doDispose() {
        // The timer is disposed before the base disposal runs.
        notificationTimer.dispose()
        super.doDispose()
    }

    override fun doInit() {
        // Child creation needs the stage's display controller for theme and scale, and throws if
        // there is no stage.
        if (stage == null) {
            throw NullPointerException("stage is null")
        }
        val displayController = stage!!.getDisplayController() ?: throw NullPointerException("stage is null")
        var theme: ControlTheme = displayController.getTheme() as ControlTheme
        pencilIcon = WeatherSession.current().task.getRegion("pencil")
        // The full-size pencil goes on the change button, while the 0.8-scaled one is set on the
        // details button only in editable mode.
        pencilIcon.scaleX = 1f
        pencilIcon.scaleY = 1f
        smallPencilIcon = WeatherSession.current().task.getRegion("pencil")
        smallPencilIcon.scaleX = 0.8f
        smallPencilIcon.scaleY = 0.8f
        var horizontalLayout: HorizontalLayout = HorizontalLayout()
        horizontalLayout.setAlignment(2)
        horizontalContainer = Container(horizontalLayout)
        horizontalContainer.setAutoSize(true)
        content.addChild(horizontalContainer)
        var button = Button2()
        button.touchEnabled = true
        button.name = "yo-transparent-button"
        button.alphaKey = "alpha"
        button.colorKey = "color"
        button.init()
        // Creating an empty label here matters because update() throws IllegalStateException if
        // labelButton.label is null.
        button.getOrCreateLabel().text = ""
        button.isInteractive = false
        labelButton = button
        horizontalContainer.addChild(button)
        button.validate()
        button = Button2()
        button.touchEnabled = true
        button.alphaKey = "alpha"
        button.colorKey = "color"
        reloadButton = button
        button.name = "yo-transparent-button"
        button.onPress.addListener(onReloadAction)
        val scale = displayController.scale
        button.content = (WeatherSession.current().task.getRegion("reload"))
        button.pivotX = 0f * scale
        button.pivotY = 0f * scale
        // The reload icon gets a scaled touch area of at least 44×44, whatever size the icon is.
        button.minTouchHeight = 44f * scale
        button.minTouchWidth = 44f * scale
        horizontalContainer.addChild(button)
        button = Button2()
        button.touchEnabled = true
        button.name = "yo-transparent-button"
        button.alphaKey = "alpha"
        button.colorKey = "color"
        button.init()
        button.paddingTop = 0f
        button.setMinHeight(0f)
        button.getOrCreateLabel().text = LocaleStrings.translate("Change")
        button.content = pencilIcon
        button.alignment = Button2.ALIGN_RIGHT
        button.isInteractive = false
        changeButton = button
        button.validate()
        content.addChild(button)
        // The change button stays hidden until update() detects a poor station with a warning or
        // expiry message shown.
        button.isVisible = false
        button = Button2()
        button.name = "yo-transparent-button"
        button.touchEnabled = true
        button.alphaKey = "alpha"
        button.colorKey = "color"
        button.init()
        button.paddingTop = 0f
        button.setMinHeight(0f)
        button.getOrCreateLabel().style = theme.getSmallFontStyle()
        button.getOrCreateLabel().maxWidth = 300 * scale
        button.isInteractive = false
        button.alignment = Button2.ALIGN_CENTER
        button.isVisible = false
        button.validate()
        content.addChild(button)
        detailsButton = button
    }

    override fun doStageAdded() {
        super.doStageAdded()
        threadController.prepare()
        if (stage == null){
            throw NullPointerException("stage is null")
        }
        val displayController = stage!!.getDisplayController() ?: throw NullPointerException("stage is null")
        val scale = displayController.scale
        val hl = horizontalContainer.getLayout() as HorizontalLayout
        // Row spacing is set here rather than in doInit, where it is multiplied by the display
        // scale.
        hl.setSpacing(10f * scale)
        notificationTimer.onTick.addListener(tickNotification)
        onMotion.addListener(handleMotion)
        myMomentModel.onChange.addListener(onMomentModelChange)
        myMomentModel.location.observer.loadSignal.addListener(onWeatherTaskLaunch)
        // The stage-added closure is posted to the shared factory, while update() below runs right
        // away with the state already at hand.
        PlatformUtils.getSharedFactory().post(WeatherStatePanelDoStageAddedClosure(this))
        update()
    }

    override fun doStageRemoved() {
        // Network and task listeners are detached on the shared factory queue, the same queue used
        // in doStageAdded. Model, timer and motion listeners are removed synchronously.
        PlatformUtils.getSharedFactory().post {
            NetworkMonitor.getInstance().connectivityChangedSignal.removeListener(onConnectionChange)
            val task = currentWeatherTask
            if (task != null) {
                task.onFinishSignal.removeListener(onWeatherTaskFinish)
                task.onProgressSignal.removeListener(onWeatherTaskProgress)
                currentWeatherTask = null
            }
        }
        myMomentModel.onChange.removeListener(onMomentModelChange)
        myMomentModel.location.observer.loadSignal.removeListener(onWeatherTaskLaunch)
        notificationTimer.onTick.removeListener(tickNotification)
        onMotion.removeListener(handleMotion)
        super.doStageRemoved()
    }

    fun getCurrentError(): RsError? {
        return currentError
    }

    fun setEditable(isEditable: Boolean) {
        // Repeated calls with the same value are no-ops.
        if (this.isEditable == isEditable) {
            return
        }
        this.isEditable = isEditable
        isInteractive = isEditable
        // detailsButton is lateinit, so the icon can only be assigned after doInit. An earlier
        // call just records the flag.
        if (isInitialized) {
            detailsButton.content = if (isEditable) smallPencilIcon else null
        }
    }

    override fun setPressed(value: Boolean) {
        // Only real changes propagate, because reflectPress() triggers a full update().
        if (myIsPressed == value) {
            return
        }
        myIsPressed = value
        reflectPress()
    }

    fun update() {
        // threadController.prepare() is called before reading the model and touching the children.
        threadController.prepare()
        val weather = myMomentModel.weather
        val location = myMomentModel.location.getSelectedInfo()
        var isCurrent = "current" == weather.requestId
        var error: RsError? = weather.error
        var isWeatherExpired = weather.isExpired
        if (weather.isForecast()) {
            // For a forecast, the original snapshot's type, error and expiry decide the status
            // instead of the forecast's own values.
            val snapshot = weather.original
            isCurrent = "current" == snapshot.type
            error = snapshot.error
            isWeatherExpired = snapshot.expired
        }
        var station: Station? = null
        if (isCurrent) {
            // A station is looked up only for current weather. The location's own station is
            // preferred, and the server info's station is the fallback.
            station = location?.getStation()
            if (station == null) {
                station = location?.serverInfo?.getStation()
            }
        }
        // Example: a PWS or MADIS station, connected, with expired data gives true. The panel then
        // says "Station is out of order" and offers the change button.
        val isPoorWeather = station != null && station.isPwsOrMadis() && isConnected && (error != null || isWeatherExpired)
        reloadButton.isVisible = (!isWeatherTaskRunning && error != null && isConnected && showWeatherErrorFeedback
                    && error.getId() != "internetAccessLocked")
        horizontalContainer.invalidateAll()
        currentError = error
        // An error without a message falls back to "Update error" before translation.
        var errorMessage: String? = if (error != null) LocaleStrings.translate(error.getErrorMessage() ?: "Update error") else null
        var show = false
        var isWarning = false
        var isExpiredShown = false
        val isLive = myMomentModel.moment.isLive()
        val label = labelButton.label ?: throw IllegalStateException("Required value was null.")
        // Priority order: loading, then error while the timer runs, then no weather, then expired,
        // then summary while the timer runs, then the debug press. Only the first matching branch
        // sets the label.
        if (isWeatherTaskRunning) {
            label.text = LocaleStrings.translate("Updating weather") + "..."
            labelButton.content = null
            show = true
        } else if (error != null && showWeatherErrorFeedback && error.getId() != "internetAccessLocked"
                && notificationTimer.isRunning()) {
            if (errorMessage == null) {
                errorMessage = "Update error"
            }
            label.text = LocaleStrings.translate(errorMessage)
            show = true
            isWarning = true
        } else if (!weather.hasWeather) {
            val message = LocaleStrings.translate("No weather")
            val value = if (!isConnected) LocaleStrings.translate("No connection") else message
            label.text = value
            show = true
        } else if (isWeatherExpired && showWeatherErrorFeedback && !isInternetLockEnabled) {
            var expiredMessage = "Weather expired"
            if (weather.isForecast()) {
                expiredMessage = "Forecast displayed"
            }
            expiredMessage = LocaleStrings.translate(expiredMessage)
            if (isPoorWeather) {
                expiredMessage = LocaleStrings.translate("Station is out of order")
            }
            label.text = expiredMessage
            show = true
            isExpiredShown = true
        } else if (notificationTimer.isRunning()) {
            label.text = TemperatureFormatter.formatSummary(weather, isLive)
            show = true
        } else if (Flags.enabled && myIsPressed) {
            show = true
        }
        labelButton.isVisible = true
        changeButton.isVisible = isPoorWeather && (isWarning || isExpiredShown)
        if (changeButton.isVisible) {
            if (station != null) {
                changeButton.labelText = station.getName()
            } else {
                changeButton.labelText = LocaleStrings.translate("Change")
            }
        }
        // Nothing to show on an already hidden panel means no details or alpha work is done.
        if (!show && !isVisible) {
            return
        }
        var hasDetails = true
        // While loading offline without an error there is nothing useful to detail.
        if (isWeatherTaskRunning && error == null && !isConnected) {
            hasDetails = false
        }
        if (detailsButton.isVisible != hasDetails) {
            detailsButton.isVisible = hasDetails
            content.invalidate()
            invalidate()
        }
        if (hasDetails) {
            // This shadowing isCurrent reads only weather.requestId, unlike the outer one, which
            // uses the snapshot type for forecasts.
            var isCurrent = weather.requestId == "current"
            var details = ""
            if (isCurrent && station != null && station.getName() != null) {
                val placeDetails = station.getName()
                if (placeDetails == null) {
                    details = ""
                } else {
                    details = placeDetails
                }
                if (placeDetails != null) {
                    var placeName = station.getPlaceName()
                    if (placeName != null && placeName != details) {
                        // Example: placeName "A", station name "B" and a non-PWS station give
                        // "Airport A - B". When the two names are equal, only "B" is used, so the
                        // result is "Airport B".
                        details = placeName + " - " + details
                    }
                    if (!station.isPwsOrMadis()) {
                        details = LocaleStrings.translate("Airport") + " " + details
                    }
                }
            }
            if (station != null && isExpiredShown) {
                // Expired data gets a second line, "Observed <time>", using the snapshot time for
                // forecasts.
                details += "\n" + LocaleStrings.translate("Observed")
                var observedTime = weather.updateTime.value
                if (weather.isForecast()) {
                    observedTime = weather.original.time
                }
                details = "$details ${TemperatureFormatter.formatTime(observedTime)}"
            }
            if (!isConnected && weather.hasWeather) {
                // Offline with cached weather replaces any station details entirely.
                details = LocaleStrings.translate("No connection")
            }
            detailsButton.getOrCreateLabel().text = details
            // An empty details string hides the details button.
            detailsButton.isVisible = !TextUtils.isEmpty(details)
            detailsButton.invalidate()
            invalidate()
        }
        if (show && !isVisible) {
            // Resetting alpha before showing makes the fade start from fully transparent.
            alpha = 0f
        }
        setTargetAlpha((if (show) 1 else 0).toFloat())
        invalidate()
        labelButton.invalidate()
        horizontalContainer.invalidate()
        validate()
    }
}
