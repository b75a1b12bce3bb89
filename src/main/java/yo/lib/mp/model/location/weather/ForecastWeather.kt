/*
 * Keeps the weather forecast for one LocationSelector and answers time-based queries about it,
 * such as the interval at a moment, the interpolated temperature and the number of forecast days.
 * Cache changes, refresh requests, reload and setDownloadDelay all build a request through
 * createRequestFromMain. startLoadTask then runs the inner CacheRecordsTask, which reads a
 * forecast record and, for some providers, a nowcasting record. When the task finishes,
 * applyCacheRecords runs on the location's thread controller: it clears derived state, then calls
 * applyRecord, fillNowcasting and buildHourGrid in that order, and dispatches updatedEvent. A
 * one-shot timer marks the data expired 14 hours after its download time. Listeners added in init
 * through the shared factory are removed in dispose the same way.
 */
package yo.lib.mp.model.location.weather

import java.util.ArrayList

import kotlinx.serialization.json.JsonObject

import app.weather.common.NumericValue
import app.weather.current.ForecastInterval
import app.weather.current.WeatherLoadTask
import app.weather.current.WeatherRequest
import app.weather.current.WeatherServices
import app.weather.model.ForecastWeather as ForecastWeatherRecord
import app.weather.model.WeatherCacheRecordLoadTask as RecordLoadTask
import yo.lib.mp.model.weather.cache.WeatherCache
import app.weather.model.WeatherCacheRecord
import app.weather.current.items.Link

import rs.lib.mp.Crashlytics as ErrorReporter
import rs.lib.mp.Flags
import rs.lib.mp.Log2
import rs.lib.mp.PlatformUtils
import rs.lib.mp.RsError
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.event.Signal
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import rs.lib.mp.time.DateRange
import rs.lib.mp.time.MinuteTimer

import yo.lib.mp.model.location.LocationManager2
import yo.lib.mp.model.location.LocationSelector

/**
 * Every id, main info, observer and thread controller used below comes from the LocationSelector
 * passed in.
 */
class ForecastWeather(myLocation: LocationSelector) {
    private val location: LocationSelector = myLocation
    /**
     * Dispatched with a change DeltaEvent after records are applied, or emptied, and whenever
     * isExpired actually flips.
     */
    @JvmField
    var updatedEvent = Signal<Event>()
    /**
     * Re-dispatches a NewTaskEvent for each global WeatherLoadTask that targets this location's
     * forecast.
     */
    @JvmField
    var requestEvent = Signal<Event>()
    /**
     * Ordered intervals; after a nowcasting merge the 15-minute nowcasting intervals come first,
     * followed by the forecast ones, and indices from findIntervalIndex point into this list.
     */
    private var myForecastIntervals: List<ForecastInterval> = ArrayList()
    private val threadChecker = location.getThreadController()
    private val myUpdater = WeatherUpdater(location)
    /**
     * Reconfigured with a one-shot delay in scheduleExpiration; its tick only sets isExpired.
     */
    private val myUpdateTimer = MinuteTimer(1000L, 1)
    /**
     * Scratch value reused by getTemperatureAt so each call allocates nothing.
     */
    private val myInterpolator = NumericValue()
    private val expireListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            isExpired = true
        }
    }
    private val newTaskListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            onNewTask(value)
        }
    }
    private val changeListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            onWeatherChanged(value)
        }
    }
    private val refreshListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            refreshNow()
        }
    }
    /**
     * Replaced from the applied record's link, or with an empty Link when the record has none.
     */
    private var request = Link()
    /**
     * Only the newest CacheRecordsTask; the finish callback sets it back to null.
     */
    private var task: CacheRecordsTask? = null
    /**
     * Set to -1 when state is cleared and to the last nowcasting index by fillNowcasting, so
     * buildHourGrid starts at the first interval after nowcasting.
     */
    private var currentIndex = 0
    @JvmField
    var error: RsError? = null
    private var debugJson: JsonObject? = null
    private var locationId: String? = null
    private var disposed = false
    /**
     * Download time of the applied forecast record; while it is 0, scheduleExpiration never starts
     * the timer.
     */
    private var lastLoadTime: Long = 0

    /**
     * For which provider weather data was loaded
     */
    private var providerName: String? = null

    /**
     * How long load request took
     */
    @JvmField
    var responseTime: Long = 0

    /**
     * Date range of the nowcasting intervals
     */
    private var myNowcastingRange: DateRange? = null

    /**
     * How far we have the regular hourly weather forecast
     */
    private var myForecastRange: DateRange? = null

    /**
     * Map regular hour index by forecast range index
     */
    private var myHourIndexGrid: MutableList<Long>? = null

    /**
     * Full date range both from nowcasting and forecast
     */
    private var myFullRange: DateRange? = null

    /**
     * Update time of the forecast record; 0 means unknown, and getForecastDayCount then falls back
     * to the end of the full range.
     */
    private var dataTimeValue: Long = 0
        get() {
            threadChecker.prepare()
            return field
        }

    /**
     * Flag which represents whether this weather is not outdated and can be used
     */
    private var myExpired = false

    private var active = false

    /**
     * Copied into every request built by createRequest.
     */
    private var downloadDelay: Long = 0

    /**
     * The setter dispatches updatedEvent only when the value changes, so repeated assignments of
     * the same value are silent.
     */
    var isExpired: Boolean
        get() {
            threadChecker.prepare()
            return myExpired
        }
        set(value) {
            threadChecker.prepare()
            if (myExpired == value) return
            myExpired = value
            val e = DeltaEvent(Event.Companion.change, Any())
            updatedEvent.dispatch(e)
        }

    /**
     * CacheRecordsTask reads this when it starts; a non-null value replaces the cached record and
     * suppresses nowcasting.
     */
    var debugJsonValue: JsonObject?
        get() = debugJson
        set(debugJson) {
            this.debugJson = debugJson
            location.getPendingDelta().all = true
        }

    /**
     * Listener registration is posted to the shared factory rather than done inline; dispose
     * removes the same three listeners through the same factory.
     */
    init {
        myUpdater.name = "forecast/" + location.requestedId
        myUpdateTimer.onTick.addListener(expireListener)
        PlatformUtils.getSharedFactory().postAsync {
            WeatherServices.loadTasks.onNewTask.addListener(newTaskListener)
            WeatherServices.getCache().onChange.addListener(changeListener)
            WeatherServices.onRefreshRequest.addListener(refreshListener)
        }
    }

    /**
     * Starts or stops the updater only on a real change of state.
     */
    fun setActive(v: Boolean) {
        threadChecker.prepare()
        if (active == v) return
        active = v
        myUpdater.setRunningAsync(v)
    }

    fun setForecastEnabled(enabled: Boolean) = setActive(enabled)

    /**
     * This id goes to createRequestWithValue as its third argument; it is separate from
     * location.getLocationId(), which supplies the first.
     */
    fun setLocationIdValue(value: String?) {
        PlatformUtils.getSharedFactory().prepare()
        if (locationId == value) return
        locationId = value
        location.getPendingDelta().all = true
    }

    /**
     * Pushes a fresh request carrying the new delay to the updater, but only once the location has
     * an id.
     */
    fun setDownloadDelay(value: Long) {
        if (downloadDelay == value) return
        Log2.info("ForecastWeather.setDownloadDelay(), delay=" + value + ", client=" + location.clientItem)
        downloadDelay = value
        if (location.getLocationId() == null) return
        val request = createRequestFromMain()
        getUpdaterValue().updateRequest(request)
    }

    /**
     * Reloads from cache, starts a non-user-initiated network load, and updates the updater's
     * request, all with one request object.
     */
    private fun refreshNow() {
        PlatformUtils.getSharedFactory().prepare()
        if (location.getLocationId() == null) return
        val request = createRequestFromMain()
        startLoadTask(request)
        loadWeather(false)
        myUpdater.updateRequest(request)
    }

    /**
     * Appends index nhours times; for nhours=3 and index=5 the grid gains [5, 5, 5].
     */
    private fun addHourIndices(grid: MutableList<Long>, nhours: Long, index: Long) {
        threadChecker.prepare()
        var i = 0L
        while (i < nhours) {
            grid.add(index)
            i++
        }
    }

    /**
     * Copies one forecast record into this object's fields and schedules expiration.
     */
    private fun applyRecord(e: WeatherCacheRecord) {
        threadChecker.prepare()

        // The error is kept even when the record carries no weather and the method returns early.
        e.error?.let {
            error = it
        }

        // The cast assumes every record given here is a forecast record.
        val forecast = e as ForecastWeatherRecord
        // do we have a weather forecast?
        if (!forecast.hasWeather) return
        providerName = forecast.getProviderId()
        request = forecast.link ?: Link()
        responseTime = e.getDownloadTimeMillis()

        // assign weather
        myForecastIntervals = forecast.intervals
        if (myForecastIntervals.isEmpty()) {
            Log2.logSevere("myForecastIntervals are empty, skipped")
            return
        }
        dataTimeValue = forecast.getUpdateTime()

        // if we have myForecastIntervals, then we have a range
        val first =  myForecastIntervals[0]
        val last =  myForecastIntervals[ myForecastIntervals.size - 1]

        // A zero start or end is treated as missing; the intervals stay set, but the ranges stay
        // null, so findHourIndex returns -1 and no expiration is scheduled.
        if (first.start == 0L || last.end == 0L) {
            ErrorReporter.recordException(IllegalStateException("ForecastWeather.updateWeather(), start or end time is missing"))
            return
        }
        // Two separate DateRange objects, so when fillNowcasting moves the forecast range start,
        // the full range is not changed.
        myForecastRange = DateRange(
                first.start, last.end
        )
        myFullRange = DateRange(
                first.start, last.end
        )
        lastLoadTime = forecast.getDownloadTimeMillis()
        scheduleExpiration()
    }

    /**
     * Restarts the expiry countdown from lastLoadTime with a 50400-second (14-hour) period.
     */
    private fun scheduleExpiration() {
        threadChecker.prepare()

        // assume not expired
        isExpired = false
        myUpdateTimer.stop()
        if (lastLoadTime == 0L) return

        val millisecondsSinceLastCheck = Clock.now() - lastLoadTime
        val secondsSinceLastCheck = millisecondsSinceLastCheck / 1000.0f
        val sinceLastTime = (secondsSinceLastCheck).toLong()
        // A load time in the future leaves the data unexpired with no timer.
        if (sinceLastTime < 0) return
        val updatePeriod = 50400L
        // Example: a load 10 hours ago gives sinceLastTime=36000 and secondsToWait=14400, so the
        // timer fires after 1000 + 14,400,000 ms; a load 15 hours ago makes millisToWait negative
        // and expires the data at once.
        val secondsToWait = updatePeriod - sinceLastTime
        val millisToWait = 1000 * secondsToWait
        if (millisToWait < 0) {
            isExpired = true
            return
        }
        myUpdateTimer.setDelay(1000 + millisToWait)
        myUpdateTimer.setRepeatCount(1)
        myUpdateTimer.start()
    }

    /**
     * Replaces the current cache task; the previous one is cancelled only after the new one
     * signals start, and only if it is still running.
     */
    private fun startLoadTask(request: WeatherRequest) {
        PlatformUtils.getSharedFactory().prepare()
        val previousTask = task
        val task = CacheRecordsTask(this, request)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A failed or cancelled task changes nothing; a successful one is applied on the
                // thread controller, unless dispose ran in between.
                PlatformUtils.getSharedFactory().prepare()
                this@ForecastWeather.task = null
                val finishedTask = event.getTask() as CacheRecordsTask
                if (!finishedTask.isSuccess()) return
                threadChecker.postAsync {
                    if (disposed) return@postAsync
                    applyCacheRecords(finishedTask)
                }
            }
        }
        task.onStartSignal.addOnceListener(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                // Registers the task with the location observer as soon as it starts.
                location.observer.addPendingTask((value as TaskEvent).getTask())
                if (previousTask != null && previousTask.isRunning()) previousTask.cancel()
            }
        })
        task.start()
        this.task = task
    }

    /**
     * Reloads when the cache reports a change of type "forecast" for this location's server
     * landscape id.
     */
    private fun onWeatherChanged(event: Event?) {
        PlatformUtils.getSharedFactory().prepare()
        if (disposed) return
        if (location.getLocationId() == null) return
        val changeEvent = event as WeatherCache.WeatherChangeEvent
        val serverId = changeEvent.locationId
        val providerId = changeEvent.type
        val info = location.getMainInfo()
        if (serverId != info?.serverLandscapeIdRaw || providerId != "forecast") return
        startLoadTask(createRequestFromMain())
    }

    /**
     * Forwards global load tasks for this location's forecast so listeners of requestEvent can
     * follow them.
     */
    private fun onNewTask(event: Event?) {
        PlatformUtils.getSharedFactory().prepare()
        if (disposed) return
        if (location.getLocationId() == null) return
        val e = event as NewTaskEvent
        val lineTask = e.task as WeatherLoadTask
        val request = lineTask.request

        val serverId = request.locationId
        val providerId = request.providerId
        val info = location.getMainInfo()
        if (!(info?.serverLandscapeIdRaw == serverId && providerId == "forecast")) return
        val de = NewTaskEvent(lineTask)
        requestEvent.dispatch(de)
    }

    /**
     * Maps each whole hour from the first post-nowcasting interval to the index of the interval
     * that covers it. Example: interval 3 runs 10:00–11:00 and interval 4 runs 11:00–14:00, giving
     * the grid [3, 4, 4, 4]. findHourIndex reads this grid.
     */
    private fun buildHourGrid() {
        threadChecker.prepare()

        val n = myForecastIntervals.size
        var f = currentIndex + 1 // since currentIndex can be -1
        if (myForecastIntervals.isEmpty()) return;
        if (f >= myForecastIntervals.size) return
        myHourIndexGrid = ArrayList()
        val start = myForecastIntervals[f].start
        var startHour = Clock.toHours(start)
        // More than 500 intervals throws IllegalStateException.
        check(n <= 500 && n >= 0) { "forecastPointCount is too big, value=$n" }
        while (f < n) {
            val interval = myForecastIntervals[f]
            val from = interval.start
            val to = interval.end

            // A reversed interval aborts the loop and leaves a partial grid.
            if (from > to) {
                ErrorReporter.setCustomKey("from", Clock.formatDateTime(from))
                ErrorReporter.setCustomKey("to", Clock.formatDateTime(to))
                ErrorReporter.recordException(IllegalStateException("forecast interval, from > to"))
                return
            }
            val fromHour = Clock.toHours(from)
            val toHour = Clock.toHours(to)
            val nhours = toHour - fromHour
            val expectedHourIndex = fromHour - startHour
            // A gap or overlap is only reported; the loop goes on, so later hours may map to the
            // wrong slot.
            if (expectedHourIndex != myHourIndexGrid!!.size) {
                ErrorReporter.setCustomKey("expectedHourIndex", expectedHourIndex)
                ErrorReporter.setCustomKey("grid.length", myHourIndexGrid!!.size)
                ErrorReporter.recordException(IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"))
            }
            // Intervals longer than 100 hours throw when Flags.enabled is set; otherwise they are
            // reported and add no hours, which shifts every later grid slot.
            if (nhours > 100) {
                ErrorReporter.setCustomKey("nhours", nhours)
                ErrorReporter.setCustomKey("from", Clock.formatGmt(from))
                ErrorReporter.setCustomKey("to", Clock.formatGmt(to))
                ErrorReporter.setCustomKey("location", location.requestedId)
                val name = location.getSelectedInfo()?.name
                ErrorReporter.setCustomKey("name", name)
                val error = IllegalStateException("nhours is too big")
                if (Flags.enabled) {
                    throw error
                }
                ErrorReporter.recordException(error)
            }
            else {
                addHourIndices(myHourIndexGrid!!, nhours.toLong(), f.toLong())
            }
            f++
        }
    }

    /**
     * Rebuilds all derived state from a finished task. Everything is cleared first, so no range or
     * grid from an earlier load survives. applyRecord must run before fillNowcasting, which merges
     * onto its intervals and reads its forecast range and lastLoadTime. buildHourGrid must run
     * after both, because it depends on the currentIndex that fillNowcasting sets.
     */
    private fun applyCacheRecords(b: CacheRecordsTask) {
        threadChecker.prepare()

        // clear
        myFullRange = null
        myNowcastingRange = null
        myForecastRange = null
        myHourIndexGrid = null
        error = null
        dataTimeValue = 0L
        myForecastIntervals = ArrayList()
        currentIndex = -1
        // With neither record, listeners still get a change event and see the emptied state.
        if (b.result == null && b.record == null) {
            val e = DeltaEvent(Event.Companion.change, Any())

            this.updatedEvent.dispatch(e)
            return
        }
        val record = b.record
        if (record != null) {
            applyRecord(record)
        }

        // Debug JSON suppresses merging nowcasting.
        if (debugJson == null) {
            val result = b.result
            if (result != null) {
                fillNowcasting(result)
            }
        }
        // Each interval's sky tells whether it is night here at its start
        for (interval in myForecastIntervals) interval.weather.sky.isNight = location.isNightAt(interval.start)

        // With only nowcasting data no grid is built, and lookups go through findNowcastingIndex
        // alone.
        if (b.record != null) {
            buildHourGrid()
        }
        val de = DeltaEvent(Event.Companion.change, Any())

        this.updatedEvent.dispatch(de)
    }

    /**
     * Starts from the covering interval's temperature and, when a next interval exists,
     * interpolates toward its temperature by the elapsed fraction p; for a 12:00–13:00 interval at
     * 12:15, p is 0.25. Returns NaN when no interval covers the time.
     */
    fun getTemperatureAt(timeMs: Long): Float {
        threadChecker.prepare()
        val i = getIntervalAt(timeMs)
                ?: return Float.NaN

        val current = i.weather
        myInterpolator.value = current.temperature.value
        val next = i.next
        if (next != null) {
            val p = (timeMs - i.start).toFloat() / (i.end - i.start)
            myInterpolator.interpolate(next.weather.temperature, p)
        }
        val result = myInterpolator.value


        return result
    }

    /**
     * Throws IllegalArgumentException for a null id, and copies downloadDelay and clientItem onto
     * every request.
     */
    private fun createRequest(locationId: String?): WeatherRequest {
        PlatformUtils.getSharedFactory().prepare()
        require(locationId != null) { "locationId is null" }
        val result = location.getLocationManager().createRequestWithValue(
                locationId, "forecast", this.locationId)
        result.downloadDelay = downloadDelay
        result.clientItem = location.clientItem
        return result
    }

    /**
     * Validates the nowcasting intervals and places them in front of the forecast.
     */
    private fun fillNowcasting(e: WeatherCacheRecord?) {
        threadChecker.prepare()

        val forecast = e as ForecastWeatherRecord
        val intervals = forecast.intervals
        if (intervals.isEmpty()) return
        val first = intervals[0]
        val last = intervals[intervals.size - 1]

        if (Clock.isUnset(first.start) || Clock.isUnset(last.end)) {
            ErrorReporter.recordException(IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"))
            return
        }

        val observer = location.observer
        val view = observer.currentTasks
        val selected = view.weather.visibility
        var previous: ForecastInterval? = null
        for (i in intervals) {

            val length = i.end - i.start
            // Every interval must be exactly 900000 ms (15 minutes) and must start where the
            // previous one ended; the first failure returns before any range is set, so the
            // forecast alone stays in use.
            if (length != 900000L) {
                ErrorReporter.setCustomKey("start", Clock.formatGmt(i.start))
                ErrorReporter.setCustomKey("end", Clock.formatGmt(i.end))
                ErrorReporter.setCustomKey("lengthMs", length)
                ErrorReporter.recordException(IllegalStateException("Unexpected length of nowcasting interval, skipped"))
                return
            }
            if (i.start >= i.end) {
                ErrorReporter.setCustomKey("nowcasting.start", Clock.formatDateTime(i.start))
                ErrorReporter.setCustomKey("nowcasting.end", Clock.formatDateTime(i.end))
                ErrorReporter.recordException(IllegalStateException("nowcastingInterval, start > end"))
            }
            val isOverlap = previous != null && i.start != previous.end
            if (isOverlap) {
                ErrorReporter.setCustomKey("start", Clock.formatGmt(i.start))
                ErrorReporter.setCustomKey("end", Clock.formatGmt(i.end))
                ErrorReporter.setCustomKey("lengthMs", length)
                ErrorReporter.recordException(IllegalStateException("Nowcasting interval start does't match previous end"))
                return
            }
            val point = i.weather.visibility
            // Copies the observer's visibility into an interval that lacks one, only when that
            // interval starts no more than one hour after the view timestamp.
            val applyZoom = selected.isProvided() && !point.value.hasValue() && i.start - view.getTimestamp() <= 60 * 60 * 1000
            if (applyZoom) {
                point.assignFrom(selected)
            }
            previous = i
        }

        myNowcastingRange = DateRange(
                first.start, last.end
        )
        // Nowcasting occupies indices 0 to currentIndex of the merged list.
        currentIndex = intervals.size - 1
        // Without forecast data, the nowcasting intervals become the whole list and the whole
        // range.
        if (myForecastRange == null) {
            myFullRange = myNowcastingRange
            myForecastIntervals = intervals
            return
        }

        // Forecast intervals that end before nowcasting ends are dropped, and later ones are kept.
        // Example: if nowcasting ends at 13:30, a 12:00–13:00 interval is dropped, a 13:00–14:00
        // interval becomes a 13:30–14:00 copy, and one ending exactly at 13:30 is trimmed to zero
        // length and skipped.
        val currentWeather = ArrayList(intervals)
        for (forecastLast in myForecastIntervals) {
            if (forecastLast.end < last.end) continue
            // A forecast interval that straddles the nowcasting end is copied and its start set to
            // last.end, and myForecastRange.start is moved to last.end as well.
            if (forecastLast.start < last.end) {
                val interval = ForecastInterval(forecastLast)
                interval.providerId = "forecast"
                interval.updateTime = lastLoadTime
                interval.setStartTime(last.end)
                val range = myForecastRange
                range?.start = last.end
                if (interval.start > interval.end) {
                    ErrorReporter.setCustomKey("trimmed.start", Clock.formatDateTime(interval.start))
                    ErrorReporter.setCustomKey("trimmed.end", Clock.formatDateTime(interval.end))
                    ErrorReporter.recordException(IllegalStateException("trimmedInterval, start > end"))
                }
                else if (interval.start == interval.end) continue
                currentWeather.add(interval)
                continue
            }
            currentWeather.add(forecastLast)
        }

        myForecastIntervals = currentWeather
    }

    /**
     * Returns the 15-minute slot counted from the nowcasting start, which equals the list index
     * because nowcasting comes first. Example: start 12:00 and time 12:40 give 2. Times outside
     * the half-open range give -1; without a range it throws.
     */
    private fun findNowcastingIndex(timeMs: Long): Int {
        val range = myNowcastingRange ?: throw NullPointerException("range is null")
        val start = range.start
        if (timeMs < start || timeMs >= range.end) return -1

        return ((timeMs - start) / 900000L).toInt()
    }

    /**
     * Counts whole hours from the forecast range start rounded down to the hour, then looks up the
     * grid. Example: range start 13:30 gives startHour 13:00, and 15:10 gives hour 2, so grid[2].
     * Returns -1 outside the grid or when the range or grid is null.
     */
    private fun findHourIndex(timeMs: Long): Int {
        if (myForecastRange == null || myHourIndexGrid == null) return -1
        val hours = 60 * 60 * 1000
        val startHour = myForecastRange!!.start / hours * hours
        val diff = (timeMs - startHour) / 1000f
        val minutes = diff / 60
        val hour = Math.floor(minutes.toDouble() / 60).toInt()
        if (hour < 0 || hour > myHourIndexGrid!!.size - 1) return -1
        return myHourIndexGrid!![hour].toInt()
    }

    fun getUpdaterValue(): WeatherUpdater {
        threadChecker.prepare()
        return myUpdater
    }

    fun getForecastIntervalsValue(): List<ForecastInterval> {
        threadChecker.prepare()
        return myForecastIntervals
    }

    fun getFullRangeValue(): DateRange? {
        threadChecker.prepare()
        return myFullRange
    }

    fun getProviderNameValue(): String? {
        threadChecker.prepare()
        return providerName
    }

    fun getForecastRangeValue(): DateRange? {
        return myForecastRange
    }

    fun getLastLoadTimeValue(): Long {
        threadChecker.prepare()
        return lastLoadTime
    }

    fun getRequestValue(): Link {
        return request
    }

    fun getHasIntervals(): Boolean {
        threadChecker.prepare()
        return myForecastIntervals.isNotEmpty()
    }

    /**
     * One flag sets force, canForceUpdateSoon and vanilla together.
     */
    fun loadWeather(userInitiated: Boolean): WeatherLoadTask {
        return loadWeatherTask(userInitiated, userInitiated, userInitiated)
    }

    /**
     * Reuses a running global task with the same location id, "forecast" and client item;
     * otherwise it starts a new WeatherLoadTask, which is not stored in the task field.
     */
    fun loadWeatherTask(force: Boolean, canForceUpdateSoon: Boolean, vanilla: Boolean): WeatherLoadTask {
        PlatformUtils.getSharedFactory().prepare()
        val request = createRequestFromMain()
        request.setCanForceUpdateSoon(canForceUpdateSoon)
        request.setVanilla(vanilla)
        request.isIgnoreLocalCache = force
        val request1 = request
        val reqId = request1.locationId

        val existing = WeatherServices.loadTasks.findTask(reqId, "forecast", request.clientItem)
        if (existing != null) return existing

        val task = WeatherLoadTask(request)

        task.start()

        return task
    }

    /**
     * Unlike refreshNow it starts no network load and does not check for a missing id, so
     * createRequestFromMain throws when there is none.
     */
    fun reload() {
        PlatformUtils.getSharedFactory().prepare()
        val request = createRequestFromMain()
        startLoadTask(request)
        myUpdater.updateRequest(request)
    }

    /**
     * When all links to object are dropped, Garbage Collector dispose it, so this method do something similar
     */
    fun dispose() {
        // Setting disposed first makes any apply already posted by startLoadTask return without
        // effect.
        threadChecker.prepare()
        disposed = true
        myUpdateTimer.onTick.removeListener(expireListener)
        myUpdateTimer.stop()
        myUpdater.dispose()
        // Task cancellation and listener removal go through the shared factory, mirroring init.
        PlatformUtils.getSharedFactory().postAsync {
            task?.cancel()
            task = null
            WeatherServices.loadTasks.onNewTask.removeListener(newTaskListener)
            WeatherServices.getCache().onChange.removeListener(changeListener)
            WeatherServices.onRefreshRequest.removeListener(refreshListener)
        }
    }

    fun createRequestFromMain(): WeatherRequest {
        PlatformUtils.getSharedFactory().prepare()
        // Throws IllegalArgumentException when the location has no id.
        require(location.getLocationId() != null) { "myLocation.mainId is null" }
        return createRequest(location.getLocationId())
    }

    /**
     * Returns the start of today in the location's time zone. When Clock.getDayDelta from today to
     * the local start of the full range exceeds 5, it reports the error and uses the range start
     * instead. This check is skipped when Flags.enabled is set.
     */
    fun getLocationInfoRange(): Long {
        threadChecker.prepare()
        val info = location.getSelectedInfo() ?: throw NullPointerException("location.info is null")
        val timeZone = info.timeZoneOffset
        var today = Clock.localToday(timeZone)

        // if test mode is activated, we can not rely on computer time
        val range = myFullRange
        if (range != null && !Flags.enabled) {
            val lastDayLocal = Clock.applyTimeZone(range.start, timeZone)
            if (Clock.getDayDelta(today, lastDayLocal) > 5) {
                ErrorReporter.recordException(IllegalStateException("Date is setWrong on computer probably"))
                today = lastDayLocal
            }
        }
        return today
    }

    /**
     * Returns 0 when there is no range.
     */
    fun getForecastDayCount(): Int {
        threadChecker.prepare()
        val range = myFullRange
        if (range == null) return 0
        // Takes the local time of the data update, or of the range end when the update time is 0,
        // and steps back one day when that hour is 15 or earlier. It counts days from local today
        // to that day inclusive; a delta of 3 gives 4. Negative results clamp to 0.
        var gmt = dataTimeValue
        if (gmt == 0L) gmt = range.end
        val info = location.getSelectedInfo() ?: throw IllegalStateException("location.info is null")
        val timeZone = info.timeZoneOffset
        var today = Clock.applyTimeZone(gmt, timeZone)
        val infoDay = Clock.getHour(today)
        if (infoDay <= 15) today -= 24 * 3600 * 1000
        val todayInLocationTimeZone = getLocationInfoRange()
        var dayCount = (Clock.getDayDelta(todayInLocationTimeZone, today) + 1).toInt()
        if (dayCount <= 0) dayCount = 0
        return dayCount
    }

    fun getIntervalAt(timeMs: Long): ForecastInterval? {
        threadChecker.prepare()
        val index = findIntervalIndex(timeMs)
        return if (index == -1) null else myForecastIntervals[index]
    }

    /**
     * Linear scan; keeps intervals that end after startTimeMs and start at or before endTimeMs.
     */
    fun getIntervalsBetween(startTimeMs: Long, endTimeMs: Long): List<ForecastInterval> {
        threadChecker.prepare()
        val result = ArrayList<ForecastInterval>()
        for (i in myForecastIntervals) {
            val overlaps = i.end > startTimeMs && i.start <= endTimeMs
            if (overlaps) {
                result.add(i)
            }
        }
        return result
    }

    /**
     * Tries the nowcasting slots first, then the hour grid; a time of 0 gives -1.
     */
    fun findIntervalIndex(timeMs: Long): Int {
        threadChecker.prepare()

        if (timeMs == 0L) return -1

        if (myNowcastingRange != null) {
            val result = findNowcastingIndex(timeMs)
            // A slot past the list end is reported and then resolved through the hour grid
            // instead.
            if (result > myForecastIntervals.size - 1) {
                ErrorReporter.setCustomKey("gmt", Clock.formatGmt(result.toLong()))
                ErrorReporter.setCustomKey("result", result)
                ErrorReporter.setCustomKey("myForecastIntervals.size()", myForecastIntervals.size)
                ErrorReporter.setCustomKey("myForecastIntervals[0]", myForecastIntervals[0].toString())
                ErrorReporter.setCustomKey("myForecastIntervals[size - 1]", myForecastIntervals[myForecastIntervals.size - 1].toString())
                ErrorReporter.setCustomKey("myNowcastingGmtRange", if (myNowcastingRange == null) null else myNowcastingRange!!.toString())
                ErrorReporter.recordException(IllegalStateException("Nowcasting index out of range"))
            }
            else if (result != -1) {
                return result
            }
        }
        return findHourIndex(timeMs)
    }

    override fun toString(): String {
        val result = StringBuilder()
        result.append("provider=" + providerName + "\n" + "expired=" + isExpired + "\n")
        val n = myForecastIntervals.size
        for (i in 0 until n) {
            val fi = myForecastIntervals[i]
            result.append(i)
            result.append("  ")
            result.append(fi.toText())
            result.append("\n\n")
        }
        return result.toString()
    }

    /**
     * Loads the cached forecast record and, for some providers, a nowcasting record. It leaves
     * them in record and result for applyCacheRecords. Location details are captured at
     * construction, and the constructor throws NullPointerException when the main info is missing.
     */
    private class CacheRecordsTask(private val host: ForecastWeather, private val request: WeatherRequest) : Task2() {
        private val provider: LocationManager2
        private val nowcastingEnabled: Boolean
        private val mainId: String
        private val clientName: String?
        private val locationId: String?
        private val currentUrl: String?
        var record: WeatherCacheRecord? = null
            /**
             * The forecast record holds a copy of the cached record, or null when the cache had
             * none.
             */
            private set
        private val forecastUrl: String?
        private var debugJson: JsonObject? = null
        /**
         * Holds a copy of the nowcasting record, when one was loaded.
         */
        var result: WeatherCacheRecord? = null

        init {
            val loc = host.location
            provider = loc.getLocationManager()
            val info = loc.getMainInfo()
            mainId = info?.serverLandscapeIdRaw ?: throw NullPointerException("mainInfo is null")
            clientName = loc.clientItem
            nowcastingEnabled = loc.isHomeSelected()
            locationId = host.locationId
            currentUrl = loc.getLocationManager().getWeatherValue(loc.getLocationId(), "current")
            forecastUrl = loc.getLocationManager().getWeatherValue(loc.getLocationId(), "forecast")
        }

        /**
         * Does nothing once cancelled; fails with an error when the location is disposed, so the
         * host's finish callback sees no success.
         */
        private fun finishTask() {
            PlatformUtils.getSharedFactory().prepare()
            // check if task was canceled
            if (isCancelled) return
            // check if control is not available anymore
            if (host.location.isDisposed) {
                errorFinish(RsError("error", LocaleStrings.translate("Error")))
                return
            }
            done()
        }

        /**
         * Debug JSON, when set, replaces the cached record with one parsed from it.
         */
        private fun processRecord(cachedRecord: WeatherCacheRecord?) {
            PlatformUtils.getSharedFactory().prepare()
            var sourceRecord = cachedRecord
            if (debugJson != null) {
                Log2.info("myDebugJson is not null")
                val forecast = ForecastWeatherRecord(mainId, "forecast", "yrno")
                // this is for testing
                forecast.readJson(debugJson!!)
                sourceRecord = forecast
            }

            // map record
            record = null
            var nowcastingId = mainId
            if (sourceRecord != null) {
                record = WeatherCacheRecord.copyRecord(sourceRecord)
                // Nowcasting is requested for the record's own location id when a record exists,
                // otherwise for mainId.
                nowcastingId = sourceRecord.getLocationId()
            }


            // load nowcasting only for rallelix providers
            if (currentUrl != "rallelix-nowcasting" && forecastUrl != "rallelix") {
                finishTask()
                return
            }

            loadNowcasting(nowcastingId)
        }

        private fun loadNowcasting(id: String) {
            PlatformUtils.getSharedFactory().prepare()
            // Requests nowcasting for the given id with the host's locationId as the third
            // argument and the captured client item.
            val request = provider.createRequestWithValue(id, "nowcasting", locationId)
            request.clientItem = clientName
            val loadTask = RecordLoadTask(request)
            loadTask.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    // A missing nowcasting record leaves result null, but the task still finishes.
                    val e = loadTask.cacheRecord
                    if (e != null) {
                        result = WeatherCacheRecord.copyRecord(e)
                    }

                    finishTask()
                }
            }
            loadTask.start()
        }

        /**
         * The debug JSON is captured at start, so later changes do not affect this run.
         */
        override fun doStart() {
            PlatformUtils.getSharedFactory().prepare()

            debugJson = host.debugJsonValue
            val cache = WeatherServices.getCache()
            // When the home location is selected, the best cached forecast is tried first, with
            // the cache record for this request as the fallback.
            if (nowcastingEnabled) {
                // if nowcasting, then we should check cache for regular forecast
                provider.findBestWeather(
                        true, "forecast"
                ) { e ->
                    if (e == null) {
                        // no regular forecast in the cache
                        cache.loadRecord(
                                request
                        ) { e -> processRecord(e) }
                    }
                    else {
                        processRecord(e)
                    }
                }
            }
            else {
                cache.loadRecord(
                        request
                ) { e -> processRecord(e) }
            }
        }

    }

    companion object
}
