/*
 * Holds the current weather for one LocationSelector and keeps it in step with the shared weather
 * cache. Listeners added asynchronously in init react to WeatherServices signals. A cache change
 * for this location's server id and type "current" starts a CacheRecordTask, which reads the
 * record (through the best weather first when home is selected). On success, applyRecordData
 * copies the record into weather on the thread controller, dispatches changeEvents and arms a
 * one-shot expiry timer. Matching new load tasks are re-announced through taskEvents, and the
 * setters start, stop or re-request the WeatherUpdater cacheStore. dispose marks the instance
 * disposed and removes the listeners.
 */
package yo.lib.mp.model.location.weather

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.Crashlytics as CrashReporter
import rs.lib.mp.Log2
import rs.lib.mp.PlatformUtils
import rs.lib.mp.RsError
import rs.lib.mp.Task2 as Runnable
import rs.lib.mp.deferred.ThreadController
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.event.Signal
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import rs.lib.mp.time.MinuteTimer
import yo.lib.mp.model.location.LocationManager2
import yo.lib.mp.model.location.LocationSelector
import app.weather.current.CurrentWeather
import app.weather.current.WeatherLoadTask
import app.weather.current.WeatherRequest
import app.weather.current.WeatherServices
import app.weather.model.CurrentWeather as CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCache
import app.weather.model.WeatherCacheRecord
import app.weather.current.items.Link

class CurrentWeatherCache(private val myLocation: LocationSelector) {
    @JvmField
    var timestamp = 0L
    /**
     * The cache-read task started most recently. finishListener clears it whenever any of these
     * tasks finishes.
     */
    private var loadTask: CacheRecordTask? = null
    /**
     * Set by dispose and checked by the listeners and by the posted apply step, so late callbacks
     * do nothing.
     */
    private var disposed = false
    private var locationName: String? = null
    private var paused = false
    /**
     * Additional request load delay
     */
    private var downloadDelay = 0L
    /**
     * Read by each CacheRecordTask when it starts. When non-null, it replaces the loaded record.
     */
    private var settings: JsonObject? = null
    /**
     * Raised by the expiry timer or by scheduleRefresh, and read through isExpired().
     */
    private var expired = false
    @JvmField
    val changeEvents = Signal<Event>()
    @JvmField
    val taskEvents = Signal<Event>()
    @JvmField
    var weather = CurrentWeather()
    var provider: String? = null
        private set

    private val threadControl: ThreadController = myLocation.getThreadController()
    /**
     * One-shot timer whose delay scheduleRefresh replaces. Its tick marks the weather expired.
     */
    private val timer = MinuteTimer(1000L, 1)

    /**
     * Raises the default maximum age in scheduleRefresh from three to eight hours.
     */
    @JvmField
    var extendedDelay = false

    private val expireListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            setExpired(true)
        }
    }

    /**
     * Added to the load-task holder's onNewTask signal in init, and forwards to handleNewTask.
     */
    private val weatherChangeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            handleNewTask(event)
        }
    }
    /**
     * Added to the cache's onChange signal in init, and forwards to handleWeatherChanged.
     */
    private val locationChangeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            handleWeatherChanged(event)
        }
    }
    /**
     * Added to WeatherServices.onRefreshRequest in init.
     */
    private val loadListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            refresh()
        }
    }

    init {
        timer.onTick.addListener(expireListener)
    }

    /**
     * Link of the last applied weather.
     */
    var weatherLocation: Link? = Link()
        private set
    /**
     * Background updater for this location. Its request is replaced whenever an input of
     * createRequest changes.
     */
    val cacheStore: WeatherUpdater = WeatherUpdater(myLocation)

    init {
        cacheStore.name = "current/" + myLocation.requestedId
        // The subscriptions are posted to the shared factory, so signals fired before that block
        // runs are not seen. dispose removes them the same way.
        PlatformUtils.getSharedFactory().postAsync {
            WeatherServices.loadTasks.onNewTask.addListener(weatherChangeListener)
            WeatherServices.cache.onChange.addListener(locationChangeListener)
            WeatherServices.onRefreshRequest.addListener(loadListener)
        }
    }

    fun isExpired(): Boolean {
        threadControl.prepare()
        return expired
    }

    /**
     * Clears the expired flag and stops the timer, then re-arms the timer from the weather's age.
     * Nothing is armed when the update time is unset or in the future. Example: an age of 3000 s
     * with the default 3 h limit gives (10800 - 3000) * 1000 = 7,800,000 ms, and the timer waits
     * 7,801,000 ms. When the station's isPwsOrMadis() holds, 4800 s replaces the limit regardless
     * of extendedDelay. An age already past the limit sets the flag at once.
     */
    private fun scheduleRefresh() {
        threadControl.prepare()
        setExpired(false)
        timer.stop()

        val time = weather.updateTime.value
        if (Clock.isUnset(time)) {
            return
        }
        val age = ((Clock.now() - time) / 1000f).toLong()
        if (age < 0) {
            return
        }
        var maxAge = 3L * 3600L
        if (extendedDelay) maxAge = 8L * 3600L
        val storedStationInfo = myLocation.getSelectedInfo()?.getStation()
        val delay = if (storedStationInfo != null && storedStationInfo.isPwsOrMadis()) 4800L else maxAge
        val expireDuration = 1000  * (delay - age)
        if (expireDuration < 0) {
            setExpired(true)
            return
        }
        /**
         * Ensures expired updated on time
         */
        val waitDuration = expireDuration + 1000

        timer.setDelay(waitDuration)
        timer.setRepeatCount(1)
        timer.start()
    }

    fun getTimestamp(): Long {
        return weather.updateTime.value
    }

    /**
     * Returns if weather record for current weather complete.
     */
    val isRecordComplete: Boolean
        get() = weather.hasWeather

    /**
     * Reacts to cache changes, and the cast throws if the signal carries another event type. A new
     * cache read starts only when the event's location id equals the main info's server id and its
     * type is "current".
     */
    private fun handleWeatherChanged(event: Event?) {
        PlatformUtils.getSharedFactory().prepare()
        if (disposed) {
            return
        }
        val value = myLocation.getLocationId()
        if (value == null) {
            return
        }

        val e = event as  WeatherCache.WeatherChangeEvent
        val locationIdRaw = e.locationId
        val type = e.type
        val mainInfo = myLocation.getMainInfo()
        val serverLocationId = mainInfo?.serverLandscapeIdRaw
        if (locationIdRaw != serverLocationId || type != "current") {
            return
        }

        val request = createRequest()
        startLoadTask(request)
    }

    /**
     * Re-dispatches a new load task only when it is for this location's server id, has type
     * "current" and uses the provider the location manager records for "current". Any other task
     * is ignored.
     */
    private fun handleNewTask(event: Event?) {
        PlatformUtils.getSharedFactory().prepare()
        if (disposed) {
            return
        }
        val value = myLocation.getLocationId()
        if (value == null) {
            return
        }
        val e = event as NewTaskEvent
        val task = e.task as WeatherLoadTask
        val request = task.request
        val localLocationId = request.locationId
        val recordName = request.type
        val provider = request.providerId
        val mainInfo = myLocation.getMainInfo()
        val serverLocationId = mainInfo?.serverLandscapeIdRaw
        if (localLocationId != serverLocationId || recordName != "current") {
            return
        }
        if (provider != myLocation.getLocationManager().getInfoValue(serverLocationId, "current")) {
            return
        }
        taskEvents.dispatch(NewTaskEvent(task))
    }

    /**
     * The previous task is cancelled only when the new one signals its start, and only if the old
     * one is still running, so the old read continues until then. The new task is handed to the
     * observer's pending tasks at that same point.
     */
    private fun startLoadTask(request: WeatherRequest) {
        PlatformUtils.getSharedFactory().prepare()
        val previousTask = this.loadTask
        val task = CacheRecordTask(this, request)
        task.onFinishCallback = finishListener
        task.onStartSignal.addOnceListener(object: EventListener<Event> {
            override fun onEvent(event: Event?) {
                PlatformUtils.getSharedFactory().prepare()
                myLocation.observer.addPendingTask(task)
                if (previousTask != null && previousTask.isRunning()) {
                    previousTask.cancel()
                }
            }
        })
        loadTask = task
        task.start()
    }

    private val finishListener = object : Task2.FinishCallback {
        // Runs for each finished cache read. An unsuccessful task leaves weather unchanged. A
        // successful one, even with a null record, is applied later on the thread controller
        // unless the cache was disposed in between.
        override fun onFinish(event: TaskEvent) {
            PlatformUtils.getSharedFactory().prepare()
            loadTask = null
            val task = event.getTask() as CacheRecordTask
            if (!task.isSuccess()) {
                return
            }
            threadControl.post(object : Runnable {
                override fun run() {
                    if (disposed) {
                        return
                    }
                    this@CurrentWeatherCache.applyRecordData(task.record)
                }
            })
        }
    }

    /**
     * Called on successful task completion.
     * record is null if there is no data stored, then the current weather is cleared.
     */
    private fun applyRecordData(record: CurrentWeatherRecord?) {

        threadControl.prepare()
        // A null record clears weather without re-arming the timer, but changeEvents still fires
        // at the end.
        if (record == null) {
            weather.clear()
        }
        else {
            val weather = record.momentWeather
            provider = weather.sourceId
            this.weather.setContent(weather)
            val error = record.error
            if (error != null) {
                this.weather.error = error
            }
            this.weather.dispatchChange()
            weatherLocation = weather.link
            // Kept apart from weather.updateTime, which is what scheduleRefresh measures age from.
            timestamp = record.getDownloadTimeMillis()
            scheduleRefresh()
        }
        changeEvents.dispatch(DeltaEvent(Event.Companion.change, Any()))
    }

    /**
     * Answers a global refresh request in three steps. It re-reads the cache, starts or reuses a
     * load task not limited to cached data, and gives the updater the new request.
     */
    private fun refresh() {
        PlatformUtils.getSharedFactory().prepare()
        if (myLocation.getLocationId() == null) {
            return
        }
        val request = createRequest()
        startLoadTask(request)
        loadWeather(false)
        cacheStore.updateRequest(request)
    }

    /**
     * Throws IllegalStateException when there is no location id. refresh, setDownloadDelay and
     * setLocationName check for one first, while requestRefresh and loadWeatherOrStart leave that
     * to their caller.
     */
    public fun createRequest(): WeatherRequest {
        PlatformUtils.getSharedFactory().prepare()
        val value = myLocation.getLocationId()
        if (value == null) throw IllegalStateException("locationId is null") else {
            val request = myLocation.getLocationManager().createRequestWithValue(value, "current", locationName)
            request.downloadDelay = downloadDelay
            request.clientItem = myLocation.clientItem
            return request
        }
    }

    fun setPaused(paused: Boolean) {
        threadControl.prepare()
        if (this.paused == paused) {
            return
        }
        this.paused = paused
        // Runs the updater only while not paused.
        cacheStore.setRunningAsync(!paused)
    }

    /**
     * Starts or stops keeping the weather up to date (loading it when it is missing or old).
     */
    fun setEnabled(enabled: Boolean) {
        // Calls the same setRunningAsync without touching paused, so whichever of setPaused and
        // setEnabled runs last decides.
        threadControl.prepare()
        cacheStore.setRunningAsync(enabled)
    }

    /**
     * Starts no load. The value is read when the next CacheRecordTask starts, and all is set on
     * the location's pending delta.
     */
    fun setSettings(settings: JsonObject?) {
        this.settings = settings
        myLocation.getPendingDelta().all = true
    }

    /**
     * Without a location id the method returns before storing the delay, so the same value passed
     * later is still treated as a change.
     */
    fun setDownloadDelay(delay: Long) {
        if (this.downloadDelay == delay) return
        Log2.info("CurrentWeather.setDownloadDelay(), delay=$delay, client=" + myLocation.clientItem)
        if (myLocation.getLocationId() == null) {
            return
        }
        this.downloadDelay = delay
        cacheStore.updateRequest(createRequest())
    }

    /**
     * Dispatches a change only on a real transition, so repeated ticks or same-value calls stay
     * silent.
     */
    fun setExpired(expired: Boolean) {
        threadControl.prepare()
        if (this.expired == expired) {
            return
        }
        this.expired = expired
        this.changeEvents.dispatch(DeltaEvent(Event.Companion.change, Any()))
    }

    /**
     * The name goes into every request that createRequest builds. A change re-reads the cache and
     * updates the updater, but only when a location id exists.
     */
    fun setLocationName(name: String?) {
        PlatformUtils.getSharedFactory().prepare()
        if (this.locationName == name) {
            return
        }
        this.locationName = name
        if (myLocation.getLocationId() == null) {
            return
        }
        val request = createRequest()
        startLoadTask(request)
        cacheStore.updateRequest(request)
    }

    /**
     * Returns the running load task for the request or starts a new one.
     */
    fun loadWeather(onlyCachedData: Boolean): WeatherLoadTask = loadWeatherOrStart(onlyCachedData, onlyCachedData, onlyCachedData)

    /**
     * An existing load task for this location, "current" and provider is returned as is, and the
     * flags set on the new request are dropped. Otherwise a new task is started. loadWeather
     * passes its single flag as all three arguments.
     */
    fun loadWeatherOrStart(resetTimeout: Boolean, onlyCachedData: Boolean, isWeakReference: Boolean): WeatherLoadTask {
        PlatformUtils.getSharedFactory().prepare()
        val request = createRequest()
        request.setOnlyCachedData(onlyCachedData)
        request.setWeakReference(isWeakReference)
        request.resetTimeout = resetTimeout
        val holder = WeatherServices.loadTasks
        val oldTask = holder.findTask(request.locationId, "current", request.providerId)
        if (oldTask != null) {
            return oldTask
        }
        val task = WeatherLoadTask(request)
        task.start()
        return task
    }

    /**
     * Does what refresh does except for the extra load task, and has no location-id check.
     */
    fun requestRefresh() {
        PlatformUtils.getSharedFactory().prepare()
        val request = this.createRequest()
        this.startLoadTask(request)
        this.cacheStore.updateRequest(request)
    }

    /**
     * Loads the current weather; force asks the server past the local cache (the user's refresh),
     * as the forecast's loadWeather(true) does.
     */
    fun requestUpdate(force: Boolean): WeatherLoadTask = loadWeatherOrStart(force, false, false)

    /**
     * The timer and the updater stop at once. Task cancellation and listener removal are posted
     * asynchronously, like the registration in init.
     */
    fun dispose() {
        threadControl.prepare()
        disposed = true
        timer.stop()
        cacheStore.dispose()
        PlatformUtils.getSharedFactory().postAsync {
            if (this.loadTask != null) {
                this.loadTask!!.cancel()
                this.loadTask = null
            }
            WeatherServices.loadTasks.onNewTask.removeListener(this.weatherChangeListener)
            WeatherServices.cache.onChange.removeListener(this.locationChangeListener)
            WeatherServices.onRefreshRequest.removeListener(this.loadListener)
        }
    }

    override fun toString(): String {
        // Goes through isExpired(), and so through the thread controller's prepare().
        return "provider=" + provider + "\nexpired=" + isExpired() + "\n" + weather.toString()
    }

    /**
     * Reads the current-weather record for the host's location each time it is started, and keeps
     * the result in record for finishListener.
     */
    private class CacheRecordTask(private val host: CurrentWeatherCache,
                          private val request: WeatherRequest) : Task2() {
        var record: CurrentWeatherRecord? = null
            private set
        private val locationId: String
        private val provider: String
        private val location: LocationManager2
        private val useCurrentLocation: Boolean
        // null is a valid settings value
        private var settings: JsonObject? = null

        init {
            PlatformUtils.getSharedFactory().prepare()
            val location = host.myLocation
            this.location = location.getLocationManager()
            // Throws NullPointerException when the location has no main info, so startLoadTask
            // needs it set.
            this.locationId = location.getMainInfo()?.serverLandscapeIdRaw ?: throw NullPointerException("location.mainInfo is null")
            this.provider = location.clientItem
            // Fixed at construction: when home is selected, the read goes through findBestWeather
            // first.
            this.useCurrentLocation = location.isHomeSelected()
        }

        /**
         * Settings are captured here rather than at construction. For home, a null best-weather
         * result falls back to the plain cache read.
         */
        override fun doStart() {
            PlatformUtils.getSharedFactory().prepare()
            this.settings = host.settings
            val cache = WeatherServices.cache
            if (useCurrentLocation) {
                location.findBestWeather(true, "current", object : WeatherCacheRecord.Listener {
                    override fun onLoaded(r: WeatherCacheRecord?) {
                        if (r == null){
                            cache.loadRecord(request, RecordCallback())
                            return
                        }
                        else {
                            handleRecord(r)
                        }
                    }
                })
                return
            } else {
                cache.loadRecord(request, RecordCallback())
            }
        }

        private fun handleRecord(record: WeatherCacheRecord?) {
            PlatformUtils.getSharedFactory().prepare()
            var record = record
            // Non-null settings replace whatever was loaded with a record built from them.
            if (this.settings != null) {
                val obj = CurrentWeatherRecord(this.locationId, "current", "metar")
                obj.readWeather(this.settings!!)
                record = obj
            }

            val that = this
            val host = this@CacheRecordTask.host
            // A cancelled task or a disposed host returns without finishing. A disposed location
            // finishes with an error.
            if (that.isCancelled()) {
                return
            }
            if (host.disposed) {
                return
            }
            else if (host.myLocation.isDisposed) {
                errorFinish(RsError("error", LocaleStrings.translate("Error")))
                return
            }
            if (record != null) {
                // A record of another type is reported, and the task then finishes with record
                // still null. applyRecordData treats that as no data and clears the weather.
                if (record !is CurrentWeatherRecord) {
                    CrashReporter.setString("record", record.toString())
                    val exception = IllegalStateException("record is not CurrentWeatherRecord")
                    CrashReporter.recordException(exception)
                    done()
                    return
                }
                this.record = record.clone() as CurrentWeatherRecord
            }

            // With no record, the task also finishes with record null, and the weather is cleared
            // once it is applied.
            done()
        }

        /**
         * Passes the cache's answer, null or not, to handleRecord.
         */
        private inner class RecordCallback : WeatherCacheRecord.Listener {
            override fun onLoaded(record: WeatherCacheRecord?) {
                PlatformUtils.getSharedFactory().prepare()
                this@CacheRecordTask.handleRecord(record)
            }
        }
    }

    companion object
}
