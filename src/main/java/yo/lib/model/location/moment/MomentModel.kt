/*
 * Keeps a Moment, current weather, astronomy and day sub-models for one selected location, and
 * batches their changes into one event. Whatever changes, whether callers or the location
 * listener, marks it through requestDelta. That call creates or reuses a pending delta and resumes
 * a scheduled validation task. When the task runs, it applies weather, astro and day in that
 * order, then dispatches the delta on onChange. The sub-models are created the first time
 * isEnabled changes, which the init block triggers.
 */
package yo.lib.model.location.moment

import app.weather.current.CurrentWeather
import rs.lib.mp.Log2 as Log
import rs.lib.mp.Task2 as Task
import rs.lib.mp.deferred.ScheduledTask
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.event.Signal
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.LocationFlags as LocationDelta
import yo.lib.mp.model.location.LocationSelector

class MomentModel(@JvmField var location: LocationSelector, val name: String) {
    lateinit var moment: Moment
    lateinit var momentController: MomentController
    lateinit var weather: CurrentWeather
    @JvmField
    var onChange = Signal<Event>()
    lateinit var weatherController: MomentWeatherController
    lateinit var astro: MomentAstro
    private var currentEvent: DeltaEvent? = null
    private var delta: MomentModelDelta? = null
    /**
     * Captured at construction; validate only logs when it runs on a different thread and then
     * carries on.
     */
    private val thread: Thread = Thread.currentThread()

    // Applies the sub-models and dispatches the accumulated delta
    private val validate = object: Task {
        override fun run() {
            if (thread != Thread.currentThread()) {
                Log.logSevere("Thread mismatch, thread=${thread}, currentThread=${Thread.currentThread()}")
            }
            weatherController.apply()
            astro.apply()
            day.apply()
            val currentDelta = delta
            // Sub-models have already been applied at this point; without a requested delta no
            // change event is dispatched.
            if (currentDelta == null) {
                Log.logSevere("MomentModel.validate(), delta is null, uin=${uin}")
                return
            }
            currentEvent = DeltaEvent(Event.Companion.change, currentDelta)
            // Cleared before dispatch, so a listener that calls requestDelta starts a new delta
            // instead of editing the one being delivered.
            delta = null
            onChange.dispatch(currentEvent)
        }
    }

    private val onLocationChange = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            val delta = (event as DeltaEvent).delta as LocationDelta
            if (delta.all || delta.info) {
                // With no selected info the listener returns here, so the weather check below is
                // skipped too.
                val info = this@MomentModel.location.getSelectedInfo() ?: return
                moment.setTimeZone(info.timeZoneOffset)
                moment.dispatchChange()
                this@MomentModel.requestDelta().location = delta
            }
            // A weather change on the location marks the whole moment model as changed.
            if (delta.weather != null) {
                this@MomentModel.requestDelta().all = true
            }
        }
    }
    /**
     * Each instance takes the next counter value; it only labels log messages and the task name.
     */
    private var uin = ++ourCounter
    private var validateAction = ScheduledTask(this.validate, "MomentModel.validate(), name=$name, uin=${this.uin}")

    var isEnabled: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // Guarded so the sub-models are built once, even if the model is enabled again after
            // being disabled.
            if (!::moment.isInitialized) {
                moment = Moment()
                momentController = MomentController(moment)
                weather = CurrentWeather()
                weatherController = MomentWeatherController(this, weather)
                astro = MomentAstro(this)
                day = MomentDay(this)
            }
            if (value) {
                location.getSelectedInfo()?.let {
                    moment.setTimeZone(it.timeZoneOffset)
                    moment.dispatchChange()
                }
            }
            weatherController.isEnabled = value
            astro.isEnabled = value
            day.isEnabled = value
            if (!value) {
                location.changeEvent.removeListener(onLocationChange)
            } else {
                location.changeEvent.addListener(onLocationChange)
                // Enabling asks for a full delta so the next validation reapplies and reports
                // everything.
                requestDelta().all = true
            }
        }

    lateinit var day: MomentDay

    init {
        this.isEnabled = true
    }

    fun apply() {
        this.validateAction.run2()
    }

    fun dispose() {
        this.onChange.removeAll()
        // Disabling removes the location listener before the pending validation is cancelled.
        this.isEnabled = false
        this.validateAction.cancel()
        this.validateAction.dispose()
        // The sub-models exist only if the isEnabled setter ever ran; this guard avoids reading
        // uninitialized lateinit properties.
        if (::moment.isInitialized) {
            this.momentController.dispose()
            this.weatherController.dispose()
            this.weather.onRelease()
            this.astro.dispose()
            this.day.dispose()
        }
    }

    fun invalidateAll() {
        this.requestDelta().all = true
    }

    fun isNight(): Boolean {
        return astro.isNight()
    }

    fun requestDelta(): MomentModelDelta {
        location.getThreadController().prepare()
        var currentDelta = delta
        // Calls made before validation runs share one delta, so several change marks merge into a
        // single dispatched event.
        if (currentDelta == null) {
            currentDelta = MomentModelDelta()
            delta = currentDelta
        }
        validateAction.resume()
        return currentDelta
    }

    override fun toString(): String {
        return "Moment...\n${this.moment.toString()}\nMomentWeather...\n${weather.toString()}\n"
    }

    companion object {
        const val MIN_ICE_WATER_TEMPERATURE = -10f
        const val MAX_ICE_WATER_TEMPERATURE = -2f
        private var ourCounter = 0L
    }
}
