/*
 * Coordinates weather loading for one location by listening to a current-weather cache and a
 * forecast source. Each new task either one announces goes through startLoad into one shared
 * composite load group. That group is started once, announced on loadSignal, and dropped when it
 * finishes, so a later task opens a new group. Completion events set flags on a pending update
 * object, which dispatchPending sends as a DeltaEvent on updateSignal and then clears. Listeners
 * are registered in init and removed in dispose.
 */
package yo.lib.mp.model.location.weather

import yo.lib.mp.model.location.weather.WeatherFlags as LocationWeatherUpdate
import rs.lib.mp.PlatformUtils
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task2
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.event.Signal
import yo.lib.mp.model.location.LocationRequest2
import yo.lib.mp.model.location.LocationSelector

class LocationWeatherLoader(private val location: LocationSelector) {

    val updateSignal = Signal<Event>()
    val loadSignal = Signal<Event>()
    /**
     * Null until startLoad creates a group, and reset to null by that group's finish listener.
     */
    var loadGroup: CompositeTask? = null
    @JvmField
    val currentTasks = CurrentWeatherCache(location)
    @JvmField
    val forecastTasks = ForecastWeather(location)
    @JvmField
    val currentWeather = currentTasks
    @JvmField
    val forecastWeather = forecastTasks

    /**
     * Flags gathered since the last dispatch; null right after dispatchPending sends them.
     */
    private var pendingUpdate: LocationWeatherUpdate? = null
    private val currentTaskListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // The cast throws if another event type arrives on this channel.
            event as NewTaskEvent
            startLoad(event.task)
        }
    }

    private val currentFinishListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Dispatching right away means each change event yields its own DeltaEvent, carrying
            // this flag plus any set earlier through getPendingUpdate.
            getPendingUpdate().isCurrentUpdated = true
            dispatchPending()
        }
    }

    private val forecastTaskListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            event as NewTaskEvent
            startLoad(event.task)
        }
    }

    private val forecastFinishListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            getPendingUpdate().isForecastUpdated = true
            dispatchPending()
        }
    }

    // Watcher group collecting tasks that must finish before the weather is ready.
    private val pendingTasks: CompositeTask

    init {
        this.currentTasks.taskEvents.addListener(this.currentTaskListener)
        this.currentTasks.changeEvents.addListener(this.currentFinishListener)
        this.forecastTasks.requestEvent.addListener(this.forecastTaskListener)
        this.forecastTasks.updatedEvent.addListener(this.forecastFinishListener)
        val composite = CompositeTask()
        composite.setName("WeatherReady")
        composite.setWatcher(true)
        pendingTasks = composite
    }

    /**
     * Does nothing when no flags are pending; the field is cleared before dispatch, so a listener
     * calling getPendingUpdate starts a fresh object.
     */
    fun dispatchPending() {
        location.getThreadController().prepare()
        val pending = pendingUpdate
        if (pending != null) {
            val e = DeltaEvent(Event.Companion.change, pending)
            pendingUpdate = null
            this.updateSignal.dispatch(e)
        }
    }

    fun dispose() {
        // Listeners are detached before the sources are disposed, so events raised during disposal
        // never reach startLoad or dispatchPending.
        this.currentTasks.taskEvents.removeListener(this.currentTaskListener)
        this.currentTasks.changeEvents.removeListener(this.currentFinishListener)
        this.currentTasks.dispose()
        this.forecastTasks.requestEvent.removeListener(this.forecastTaskListener)
        this.forecastTasks.updatedEvent.removeListener(this.forecastFinishListener)
        this.forecastTasks.dispose()
        // The load group is read when the posted block runs, not now.
        PlatformUtils.getSharedFactory().post {
            val group: Task2? = loadGroup
            if (group != null && group.isRunning) {
                group.cancel()
            }
        }
    }

    /**
     * Example: the first task creates and starts a group, and a second task arriving while it runs
     * joins that same group. After the group finishes, loadGroup is null and the next task gets a
     * new group.
     */
    fun startLoad(loadTask: Task2) {
        PlatformUtils.getSharedFactory().prepare()
        var group = loadGroup
        if (group == null) {
            group = CompositeTask()
            group!!.label = "Location Weather load"
            group!!.setName(group!!.label)
            loadGroup = group
        }
        // A finished group that has not yet been cleared takes no new tasks, so the task is
        // dropped.
        if (group!!.isFinished) {
            return
        }

        group!!.add(loadTask, true, null)
        if (group!!.isRunning) {
            return
        }

        val startedGroup = group
        // These listeners belong to this one group; the finish listener removes both of them.
        val startListener = object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                loadSignal.dispatch(NewTaskEvent(startedGroup!!))
            }
        }
        val finishListener = object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                startedGroup!!.onStartSignal.removeListener(startListener)
                startedGroup!!.onFinishSignal.removeListener(this)
                loadGroup = null
            }
        }
        startedGroup!!.onStartSignal.addListener(startListener)
        startedGroup!!.onFinishSignal.addListener(finishListener)
        startedGroup!!.start()
    }

    fun setEnabled(value: Boolean) {
        PlatformUtils.getSharedFactory().prepare()
        this.currentTasks.loadWeather(value)
        this.forecastTasks.loadWeather(value)
    }

    fun onDeltaChanged(delta: LocationRequest2) {
        PlatformUtils.getSharedFactory().prepare()
        // Example: all=false with isLandscape=true skips the reload, while all=true reloads
        // whatever isLandscape is.
        if (!delta.all && delta.isLandscape) {
            return
        }
        this.currentTasks.requestRefresh()
        this.forecastTasks.reload()
    }

    fun refresh() {
        PlatformUtils.getSharedFactory().prepare()
        this.currentTasks.requestRefresh()
        this.forecastTasks.reload()
    }

    /**
     * Repeated calls before a dispatch return the same object, so flags set by different callers
     * merge into one update.
     */
    fun getPendingUpdate(): LocationWeatherUpdate {
        location.getThreadController().prepare()
        var pending = pendingUpdate
        if (pending == null) {
            pending = LocationWeatherUpdate()
        }
        this.pendingUpdate = pending
        return pending!!
    }

    fun addPendingTask(task: Task2) {
        PlatformUtils.getSharedFactory().prepare()
        pendingTasks.add(task)
    }
}
