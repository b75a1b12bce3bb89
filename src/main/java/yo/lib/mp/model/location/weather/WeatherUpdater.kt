/*
 * Keeps the weather data for one request fresh by deciding, on each wake-up, whether to reuse a
 * cached record, wait on a timer, or start a download. Callers pass a request through
 * updateRequest and start or stop polling with setRunningAsync; both post their work to the shared
 * factory. updateRunning subscribes to timer ticks, connectivity, screen and internet-lock
 * signals, and each of them calls validate2. validate2 joins a matching load task or asks the
 * cache for a record, and CacheRecordListener, BestRecordListener and handleCacheRecord then
 * schedule the timer or call sendRequest2. When a load finishes, onFinishListener updates the
 * retry count by error source and runs validate2 again.
 */
package yo.lib.mp.model.location.weather

import app.weather.current.WeatherLoadTask
import app.weather.current.WeatherRequest
import app.weather.current.WeatherServices
import app.weather.model.WeatherCacheRecord
import rs.lib.mp.Crashlytics
import rs.lib.mp.Log2
import rs.lib.mp.PlatformUtils
import rs.lib.mp.deferred.ThreadController
import rs.lib.mp.download.InternetAccessLock
import rs.lib.mp.download.NetworkMonitor
import rs.lib.mp.lifecycle.ScreenReceiverHolder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import rs.lib.mp.time.MinuteTimer as RsTimer
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import yo.lib.mp.model.location.LocationSelector

/**
 * The selector supplies the thread controller that dispose prepares and the clientItem attached to
 * every outgoing request.
 */
class WeatherUpdater(location: LocationSelector) {

    /**
     * Thread controller taken from the location selector; dispose calls prepare() on it before
     * setting the disposed flag.
     */
    private val locationData: ThreadController
    /**
     * The timer is created on first use; both scheduling paths set its delay before starting it.
     */
    private val timerLazy = lazy { RsTimer(1000L) }
    private val timer by timerLazy
    /**
     * Assigned only inside updateRequest's posted block, so validate2 returns early until a
     * request has arrived.
     */
    private lateinit var request: WeatherRequest
    /**
     * The load task this updater is listening to, either started by sendRequest2 or joined from
     * WeatherServices; while it is non-null, validate2 starts nothing new.
     */
    private var weatherLoadTask: WeatherLoadTask? = null

    private var _enabled = true
    /**
     * Turning the updater off pins connected to true, so connectivity no longer matters; turning
     * it on reads NetworkMonitor again. Setting the current value again returns early. While
     * disabled, network errors count as retries and connectivity events only reset retries and
     * revalidate.
     */
    var enabled: Boolean
        get() = _enabled
        set(value) {
            PlatformUtils.getSharedFactory().prepare()
            if(_enabled == value) return

            _enabled = value
            connected = if (value) NetworkMonitor.isConnected() else true
        }

    /**
     * Last known connectivity; connectivityListener compares against it so only a real change
     * triggers work.
     */
    private var connected = false

    var name: String? = null
    /**
     * Copied into request.useCache on every send, and together with a selected home location it
     * enables the shared best-record search.
     */
    @JvmField
    var cacheAllowed = false
    /**
     * Counts sends; it appears only in the exception message when a task fails to start.
     */
    private var requestCount = 0L
    private var disposed = false

    /**
     * Construction time, used to report the updater's lifetime in hours if a task fails to start.
     */
    private var startTime = PlatformUtils.currentTimeMillis()
    /**
     * If we stuck at the infinite loop in validate2(), we stop the app throwing the exception.
     * To detect this we got threshold mechanism inside validate2().
     */
    private var inifiniteLoopCheckStart = 0L
    /**
     * Counts down on each validate2 call made within 5 seconds of inifiniteLoopCheckStart;
     * reaching zero throws.
     */
    private var inifiniteLoopCounter = infinite_loop_window
    /**
     * Text buffer filled by log(); it is cleared whenever the loop window resets and is sent to
     * Crashlytics when a loop is detected.
     */
    private var log = ""

    /**
     * Error category of the last finished load or handled record; when the category changes,
     * retryCount starts again from zero.
     */
    private var lastErrorSource: Int = ERROR_SOURCE_NONE

    /**
     * Counts consecutive failed weather loads, selects the retry interval.
     */
    private var retryCount = 0
    /**
     * Interval table in seconds used for non-DNS error retries; it starts as retryIntervals and
     * setIntervals replaces it.
     */
    private var currentIntervals = retryIntervals

    private val location: LocationSelector? = location

    init {
        locationData = location.getThreadController()
    }

    /**
     * Maps an error id to a category: null gives NONE, "java.net.UnknownHostException" gives DNS,
     * "noConnection" gives NETWORK and any other id gives OTHERS.
     */
    private fun classifyError(errorId: String?): Int {
        if (errorId == null) {
            return ERROR_SOURCE_NONE
        }
        var result: Int
        when (errorId) {
            "java.net.UnknownHostException" -> result = ERROR_SOURCE_DNS
            "noConnection" -> result = ERROR_SOURCE_NETWORK
            else -> result = ERROR_SOURCE_OTHERS
        }

        return result
    }

    /**
     * Writes to Log2 and appends a timestamped line to the buffer; the milliseconds are gmt % 1000
     * with no zero padding, so a time ending in 005 ms is written as ".5".
     */
    private fun log(message: String) {
        Log2.info(message)
        val gmt = Clock.now()
        log += Clock.formatTime(gmt) + "." + gmt % 1000 + " " + message + "\n"
    }

    /**
     * Runs when the watched load task finishes. It detaches itself and clears weatherLoadTask so
     * validate2 can start or join another task. A cancelled task only triggers a revalidation and
     * leaves the retry state unchanged.
     */
    private val onFinishListener = object:EventListener<Event> {
        override fun onEvent(e: Event) {
            PlatformUtils.getSharedFactory().prepare()
            if (DEBUG) {
                log("WeatherUpdater.onWeatherTaskFinish(), "+ "name=" + name + ", request...\n" + request)
            }
            val event = e as TaskEvent
            val weatherLoadTask = event.getTask() as WeatherLoadTask
            weatherLoadTask.onFinishSignal.removeListener(this)
            this@WeatherUpdater.weatherLoadTask = null

            if (weatherLoadTask.isCancelled) {
                if (DEBUG) {
                    log("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()")
                }
                validate2()
                return
            }

            val error = weatherLoadTask.error
            var errorId: String? = null
            if (error != null) {
                errorId = error.id
                log("errorId=$errorId")
            }
            val errorSource = classifyError(errorId)

            // Every error counts, except a network error while enabled, which is left to
            // connectivityListener. Example: DNS, DNS, OTHERS gives retryCount 1, 2, then 1; a
            // success resets it to 0.
            if (errorSource != ERROR_SOURCE_NONE && (errorSource != ERROR_SOURCE_NETWORK || !_enabled)) {
                // count consecutive errors of the same source
                if (lastErrorSource != errorSource) {
                    retryCount = 0
                }
                retryCount++
            } else {
                retryCount = 0
            }

            // On a network error while enabled, the method returns without calling validate2, so
            // the next attempt waits for a connectivity change or another signal.
            lastErrorSource = errorSource

            if (errorSource == ERROR_SOURCE_NETWORK) {
                // network is used in onConnectivityAction
                return
            }

            if (DEBUG && errorSource != ERROR_SOURCE_NONE) {
                log("WeatherUpdater.onWeatherTaskFinish()" + ", errorSource=" + errorSource)
            }

            validate2()
        }
    }

    /**
     * Starts a fresh WeatherLoadTask for the current request and stores it as weatherLoadTask
     * before starting it, so validate2 sees the updater as busy. A start failure is rethrown with
     * the send count and the lifetime, e.g. 7,200,000 ms is reported as 2.0 hours.
     */
    private fun sendRequest2() {
        PlatformUtils.getSharedFactory().prepare()
        if (DEBUG) {
            log("WeatherUpdater.sendRequest()" + ", name=" + name + ", request...\n" + request + ", retryCount=" + retryCount)
        }

        requestCount++
        request.useCache = cacheAllowed
        // checkNotNull throws IllegalStateException if the location is null.
        request.clientItem = checkNotNull(location).clientItem
        val weatherLoadTask = WeatherLoadTask(request)
        weatherLoadTask.name = weatherLoadTask.name + ", from WeatherUpdater.sendRequest()"
        this.weatherLoadTask = weatherLoadTask
        weatherLoadTask.onFinishSignal.addListener(onFinishListener)
        try {
            weatherLoadTask.start()
        } catch (e: Exception) {
            throw RuntimeException(
                "Looks like too many download threads, " +
                        "requestCount=" + requestCount + ", lifeTime=" +
                        (PlatformUtils.currentTimeMillis() - startTime).toDouble() / 3600000.0 + " hours\n" +
                        "caused by " + Log2.stackTraceToString(e)
            )
        }

    }

    /**
     * Subscribes to or unsubscribes from all wake-up sources; a repeated value returns early.
     * Stopping leaves any in-flight load task and its finish listener attached.
     */
    private fun updateRunning(b: Boolean) {
        PlatformUtils.getSharedFactory().prepare()
        if (DEBUG) {
            log("WeatherUpdater.validate()" + ", run(), b=" + b + ", name=" + name)
        }

        if (running == b) {
            return
        }

        running = b
        if (!running) {
            timer.stop()
            timer.onTick.removeListener(tickListener)
            NetworkMonitor.connectivityChangedSignal.removeListener(connectivityListener)

            ScreenReceiverHolder.instance.getScreenSignal().removeListener(screenOnListener)

            InternetAccessLock.instance.getLockChanged().removeListener(internetAccessListener)
            return
        }

        timer.onTick.addListener(tickListener)

        val networkMonitor = NetworkMonitor
        networkMonitor.connectivityChangedSignal.addListener(connectivityListener)

        ScreenReceiverHolder.instance.getScreenSignal().addListener(screenOnListener)

        // Connectivity is read again on start, because changes that happened while stopped were
        // not observed.
        connected = networkMonitor.isConnected()
        if (!_enabled) {
            connected = true
        }
        InternetAccessLock.instance.getLockChanged().addListener(internetAccessListener)
        // Runs an immediate check on start instead of waiting for the first signal.
        validate2()
    }

    private var running = false

    /**
     * Fires when the scheduled delay has elapsed; validate2 then reloads the cache record and may
     * download.
     */
    private val tickListener = object:EventListener<Event> {
        override fun onEvent(e: Event) {
            if (DEBUG) {
                log("WeatherUpdater.tick(), " + "name=" + name)
            }

            PlatformUtils.getSharedFactory().prepare()
            validate2()
        }
    }

    /**
     * Events from the screen signal run validate2 again.
     */
    private val screenOnListener: EventListener<Any> = object:EventListener<Any> {
        override fun onEvent(event: Any?) {
            if (DEBUG) {
                log("WeatherUpdater, " + "onScreenOn()")
            }

            validate2()
        }
    }


    /**
     * While disabled, every connectivity event resets the retries and revalidates. While enabled,
     * only a change in connected state goes on, and regaining the connection resets retryCount so
     * the next error retry starts from the first interval.
     */
    private val connectivityListener: EventListener<Any> =
        object:EventListener<Any> {
            override fun onEvent(event: Any?) {
                if (!_enabled) {
                    retryCount = 0
                    if (DEBUG) {
                        log("WeatherUpdater.onConnectivityAction(), not supported")
                    }

                    validate2()
                    return
                }

                if (connected == NetworkMonitor.isConnected()) {
                    return
                }

                connected = NetworkMonitor.isConnected()

                if (connected) {
                    retryCount = 0
                }

                log("WeatherUpdater.onConnectivityAction(), end")

                validate2()
            }
        }

    /**
     * Sets disposed at once so that setRunningAsync posts still pending become no-ops, then, in a
     * posted block, stops the updater and detaches from any in-flight task.
     */
    fun dispose() {
        locationData.prepare()
        disposed = true

        PlatformUtils.getSharedFactory().post { // on the main thread
            updateRunning(false)

            val weatherLoadTask = this@WeatherUpdater.weatherLoadTask
            if (weatherLoadTask != null) {
                weatherLoadTask.onFinishSignal.removeListener(onFinishListener)
                this@WeatherUpdater.weatherLoadTask = null
            }
        }

        if (DEBUG) {
            log("WeatherUpdater.dispose(), name=$name")
        }
    }

    /**
     * start/stop
     */
    fun setRunningAsync(b: Boolean) {
        PlatformUtils.getSharedFactory().post {
            if (isDisposed) {
                return@post
            }

            updateRunning(b)
        }
    }

    /**
     * When an earlier request exists and the locationId, taskKey or stationId differs, the retry
     * count and the loop window are reset so the new target starts fresh. The request is replaced
     * in either case, and then validate2 runs.
     */
    fun updateRequest(inputRequest: WeatherRequest) {
        PlatformUtils.getSharedFactory().post {
            if (this::request.isInitialized && (request.locationId != inputRequest.locationId || request.taskKey != inputRequest.taskKey || request.stationId != inputRequest.stationId)) {
                retryCount = 0
                inifiniteLoopCheckStart = PlatformUtils.currentTimeMillis()
                inifiniteLoopCounter = infinite_loop_window
                if (DEBUG) {
                    log(
                        "setRequest()"
                                + ", inifiniteLoopCheckStart=" + Clock.formatDateTime(inifiniteLoopCheckStart)
                                + ", infiniteLoopCounter=" + inifiniteLoopCounter
                    )
                }
            }

            request = inputRequest
            if (DEBUG) {
                log("WeatherUpdater.setRequest(), main thread" +
                        ", locationId=" + inputRequest.locationId)
            }

            validate2()
        }
    }
    
    /**
     * Replaces the retry table for later scheduling; a timer that is already running keeps its
     * delay.
     */
    fun setIntervals(intervals: IntArray) {
        PlatformUtils.getSharedFactory().prepare()
        currentIntervals = intervals
    }

    /**
     * Central decision step. After the loop guard, it returns when stopped, internet-locked,
     * without a request or with a task in flight. Otherwise it joins a matching task or loads the
     * cache record asynchronously.
     */
    private fun validate2() {
        PlatformUtils.getSharedFactory().prepare()

        // check for infinite loop first
        val gmt = PlatformUtils.currentTimeMillis()
        // A call more than 5000 ms after the window start, or before it if the clock went back,
        // opens a new window with the counter at 50. Each later call inside the window decrements
        // it, so the 50th such call throws.
        val duration = gmt - inifiniteLoopCheckStart
        if (duration > 5000 || duration < 0) {
            if (DEBUG) {
                log("inifiniteLoopCheckStart reset, name=$name")
            }

            inifiniteLoopCheckStart = gmt
            inifiniteLoopCounter = infinite_loop_window
            log = ""
        } else {
            inifiniteLoopCounter--
            if (DEBUG) {
                log("c=" + inifiniteLoopCounter + ", inifiniteLoopCheckStart=" + Clock.formatDateTime(inifiniteLoopCheckStart) + ", ms=" + gmt)
            }

            // loop is detected
            if (inifiniteLoopCounter == 0) {
                Crashlytics.setString("name", name)
                Crashlytics.setString("request", request.toString() + "")
                Crashlytics.setString("inifiniteLoopCheckStart", Clock.formatDateTime(inifiniteLoopCheckStart))
                Crashlytics.setLong("ms", gmt)
                var sb = log
                // A log longer than 1018 (1200 - 182) characters is cut to its last 1018, prefixed
                // with "[cut]"; for a 3000-character log that is substring(1982, 3000).
                if (log.length > 1018) {
                    // add 1018 last chars
                    val size = 1200 - 182

                    var start = log.length - size
                    if (start < 0) {
                        // will send whole string
                        start = 0
                    }
                    sb = "[cut]" + log.substring(start, start + size)
                }
                Crashlytics.setString("loopLog", sb)
                throw RuntimeException("Infinite loop")
            }
        }


        if (DEBUG) {
            log("WeatherUpdater.validate(), name=" + name
                            + ", running=" + running
                            + ", name=" + name
                            + ", weatherLoadTask=" + weatherLoadTask)
        }

        if (!running) {
            if (DEBUG) {
                log("skip a")
            }
            return
        }

        if (InternetAccessLock.isLocked()) {
            return
        }

        if (!this::request.isInitialized) {
            return
        }

        if (DEBUG) {
            log("validate(), request...\n"+request)
        }

        if (DEBUG) {
            log("skip c")
        }

        val locationId = request!!.locationId
        val cacheLocationId = request!!.type

        // The timer is stopped before the busy check, so a pending wake-up is cancelled even when
        // this call then returns; a new schedule comes only from handleCacheRecord or
        // BestRecordListener.
        timer.stop()

        if (weatherLoadTask != null) {
            if (DEBUG) {
                log("skip d")
            }
            return
        }

        // A task already running for the same locationId, type and taskKey is joined instead of
        // duplicated, and onFinishListener handles its result like that of a task started here; a
        // finished match throws.
        val suchWeatherLoadTask =
            WeatherServices.findLoadTask(locationId!!, cacheLocationId, request!!.taskKey)
        if (suchWeatherLoadTask != null) {
            if (suchWeatherLoadTask.isFinished) {
                throw  IllegalStateException("Task is already finished")
            }

            suchWeatherLoadTask.onFinishSignal.addListener(onFinishListener)
            this.weatherLoadTask = suchWeatherLoadTask

            if (DEBUG) {
                log("skip e")
            }
            return
        }

        // Processing continues asynchronously in CacheRecordListener.
        val cache = WeatherServices.getCache()
        cache.loadRecord(request, CacheRecordListener())
    }

    /**
     * With the home location selected and cacheAllowed set, it looks up the best shared record
     * keyed by request.type and hands over to BestRecordListener together with its own record.
     * Otherwise a null record leads to a download and any other record goes to handleCacheRecord.
     */
    private inner class CacheRecordListener: WeatherCacheRecord.Listener {
        override fun onLoaded(cacheRecord: WeatherCacheRecord?) {
            if (location == null) {
                return
            }

            if (DEBUG) {
                log("WeatherUpdater.OnCacheRecordReady()" + ", record.providerId=" + cacheRecord?.getProviderId() + ", request.providerId=" + request.getProviderId())
            }

            val isMyLocationCacheEnabled = location.isHomeSelected() && cacheAllowed
            if (isMyLocationCacheEnabled) {
                // try to find the best weather record among the shared ones
                val locationManager = location.getLocationManager()
                val cacheLocationId = request!!.type
                if (DEBUG) {
                    log("WeatherUpdater.OnCacheRecordReady()" + ", before findBestTransientWeatherRecord()")
                }

                locationManager.findBestWeather(true, cacheLocationId, BestRecordListener(cacheRecord))
                return
            }

            if (cacheRecord == null) {
                sendRequest2()
                return
            }

            handleCacheRecord(cacheRecord)
        }
    }

    /**
     * Chooses between the shared record and this updater's own record and does nothing once
     * stopped. A valid best record, or one held back by downloadDelay, sets the timer instead of
     * triggering a download.
     */
    private inner class BestRecordListener(private val record:WeatherCacheRecord?): WeatherCacheRecord.Listener {
        override fun onLoaded(cacheRecord: WeatherCacheRecord?) {
            if (!running) {
                return
            }

            var best = best0(cacheRecord)

            if (best == null) {
                log("WeatherUpdater, best-record is null")
                sendRequest2()
                return
            }

            val gmt = Clock.now()
            if (DEBUG) {
                log("WeatherUpdater.OnBestWeatherRecordReady()" + ", bestWeatherRecord=" + best)
            }

            val downloadGmt = best!!.getDownloadTimeMillis()
            // By default the next download is expireAge seconds after the last one, e.g.
            // downloaded at 10:00:00 with expireAge 900 gives 10:15:00.
            var nextDownloadGmt = downloadGmt + best.getExpireAge() * 1000L
            var updated = best!!.isValid()
            if (DEBUG) {
                log("updated=$updated, downloadDelay=" + request.downloadDelay)
            }

            // For an invalid record with a nonzero downloadDelay and a set download time, the next
            // download moves to downloadGmt + downloadDelay; until then the record counts as
            // updated. Example: delay 60000 ms, downloaded 20 s ago, so the timer is set for about
            // 40 s.
            if (!updated && request.downloadDelay != 0L) {
                if (!Clock.isUnset(downloadGmt)) {
                    val fromGmt = downloadGmt + request.downloadDelay
                    nextDownloadGmt = fromGmt
                    if (gmt < fromGmt) {
                        log("WeatherUpdater, updated is true because of downloadDelay")
                        updated = true
                    }
                }
            }

            // deffer download when best record is updated
            if (updated) {
                if (downloadGmt == 0L) {
                    throw IllegalStateException("downloadGmt is NaN")
                }

                var delay = nextDownloadGmt - gmt
                if (DEBUG) {
                    log("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=" +
                                    delay / 1000 + " sec, bestWeatherRecord.locationId=" + best.getLocationId())
                }
                // A negative delay is reported and replaced with 5 minutes, so the timer does not
                // fire at once and loop through validate2().
                if (delay < 0) {
                    Crashlytics.setLong("delay", delay)
                    Crashlytics.setString("gmtNow", Clock.formatDateTime(gmt))
                    Crashlytics.setString("downloadGmt", Clock.formatDateTime(downloadGmt))
                    Crashlytics.setString("nextDownloadGmt", Clock.formatDateTime(nextDownloadGmt))
                    Crashlytics.setLong("bestWeatherRecord.getExpireAgeSec()", best.expireAgeSec.toLong())
                    Crashlytics.recordException(IllegalStateException("WeatherUpdater, delay < 0"))

                    delay = 5 * 60 * 1000L
                }
                // The delay is in milliseconds until the next download.
                timer.delay = delay
                timer.start()
                return
            }

            handleCacheRecord(best)
        }

        /**
         * Prefers the shared record only when it is non-null and valid; otherwise it falls back to
         * this updater's own record, which may itself be null.
         */
        private fun best0(cacheRecord: WeatherCacheRecord?):WeatherCacheRecord? {
            if (cacheRecord == null) {
                return record
            }

            if (cacheRecord.isValid()) {
                return cacheRecord
            }
            return record
        }


    }


    /**
     * Decides from a record whether to download now or set the timer. It clears the
     * download-requested flag first and sets it again before the downloads triggered by a
     * mismatch, a future download time or an elapsed delay.
     */
    private fun handleCacheRecord(record:WeatherCacheRecord) {
        val gmt = Clock.now()
        if (DEBUG) {
            log("record.getDownloadTime()=" + record.getDownloadTime())
        }

        request.setDownloadRequested(false)

        // A record without a download time must carry no error; otherwise the error is stored in
        // Crashlytics and the method throws.
        if (record.getDownloadTime() == null && record.error != null) {
            Crashlytics.setString("error", "" + record.error)
            throw IllegalStateException("record.downloadTime is null, but error is not")
        }
        Crashlytics.setString("record.getDownloadTime()", record.getDownloadTime())
        Crashlytics.setString("error", "" + record.error)

        var nextDownloadGmt = 0L
        var downloadTime = 0L
        var updated = false

        if (record.getDownloadTime() != null) {
            var expireAge = record.getExpireAge()
            var cacheProviderId = record.getProviderId()
            var cacheStationId = record.stationId
            // The record counts as current only if its provider and station both match the
            // request; a mismatch leads to an immediate download.
            updated = cacheProviderId == request.getProviderId() && cacheStationId == request.getStationId()

            if (updated) {
                downloadTime = record.getDownloadTimeMillis()
                // A zero download time is replaced with now, so the interval is counted from this
                // moment.
                if (downloadTime == 0L) {
                    downloadTime = Clock.now()
                }

                // After an error, the next try comes at downloadTime plus an interval: retryCount
                // 0 uses intervals[0], otherwise intervals[min(retryCount-1, size-1)]. For DNS
                // errors, retryCount 3 gives 5 s and retryCount 10 gives 300 s.
                val error = record.error
                if (error != null) {
                    val errorId = error.id
                    val errorSource = classifyError(errorId)
                    if (lastErrorSource != errorSource) {
                        retryCount = 0
                        lastErrorSource = errorSource
                    }

                    var intervals = currentIntervals
                    if (errorSource == ERROR_SOURCE_DNS) {
                        intervals = retryErrorIntervals
                    }

                    var interval = if (retryCount == 0)
                        intervals[0]
                    else
                        intervals[Math.min(retryCount - 1, intervals.size - 1)]

                    // calculate next download

                    val delay = interval * 1000L

                    nextDownloadGmt = downloadTime + delay
                } else {
                    // download time lies in the future
                    if (downloadTime > gmt) {
                        // A record dated after the current time leads to an immediate download
                        // with the flag set, with nothing scheduled.
                        request.setDownloadRequested(true)
                        sendRequest2()
                        return
                    }
                    // A successful record expires expireAge seconds after download, e.g. 1800
                    // gives 30 minutes.
                    nextDownloadGmt = downloadTime + expireAge * 1000
                }
            } else {
                if (DEBUG) {
                    log("before sendRequest(), cacheProviderId=" + cacheProviderId + ", request.providerId=" + request.getProviderId()
                                    + ", cacheStationId=" + cacheStationId + ", request.stationId=" + request.getStationId())
                }
                Crashlytics.setString("cacheProviderId", cacheProviderId)
                Crashlytics.setString("cacheStationId", cacheStationId)
                Crashlytics.setString("request.providerId", request.getProviderId())
                Crashlytics.setString("request.stationId", request.getStationId())
                request.setDownloadRequested(true)
                sendRequest2()
                return
            }
        }

        // nextDownloadGmt stays 0 when the record has no download time, so a download starts at
        // once without setting the flag.
        if (nextDownloadGmt == 0L) {
            if (DEBUG) {
                log("WeatherUpdater.validate(), nextDownloadGmt is null" + ", before sendRequest()")
            }

            sendRequest2()
            return
        }

        val delay = nextDownloadGmt - gmt
        if (DEBUG) {
            log("WeatherUpdater.validate(), name=" + name
                            + ", delay=" + delay / 1000 / 60 + " min"
                            + ", delay=" + delay
                            + ", nextDownloadGmt=" + Clock.formatDateTime(nextDownloadGmt)
                            + ", gmt=" + Clock.formatGmt(Clock.now())
                            + ", downloadTime=" + Clock.formatDateTime(downloadTime)
                            + ", downloadTimeText=" + record.getDownloadTime()
                            + ", httpCacheAgeSec=" + 0)
        }

        // A delay that has elapsed or is zero triggers a flagged download; otherwise the timer
        // waits the remaining milliseconds, e.g. next download at 10:15 with the time now 10:05
        // gives 600000.
        if (delay <= 0) {
            if (DEBUG) {
                log("WeatherUpdater.validate()" + ", before sendRequest()" + " because delay <= 0, delay=" + delay)
            }

            request.setDownloadRequested(true)
            sendRequest2()
            return
        }

        timer.delay = delay
        timer.start()
    }

    /**
     * True after dispose; setRunningAsync checks it.
     */
    val isDisposed: Boolean
        get() = disposed


    /**
     * Changes to the internet access lock run validate2 again; since validate2 returns while the
     * lock is held, an unlock resumes the checks.
     */
    private val internetAccessListener: EventListener<Event> = object:EventListener<Event> {
        override fun onEvent(event: Event) {
            log("WeatherUpdater.onInternetAccessLockChange()")
            validate2()
        }
    }

    companion object {
        /**
         * Number of in-window validate2 calls allowed before the loop guard throws.
         */
        private const val infinite_loop_window = 50
        /**
         * DNS-error retry delays in seconds, from 1 up to 300.
         */
        private val retryErrorIntervals =
            intArrayOf(1, 1, 5, 10, 20, 60, 60 * 5)
        /**
         * Error categories returned by classifyError; NONE means no error.
         */
        private const val ERROR_SOURCE_NONE =
            -1
        private const val ERROR_SOURCE_NETWORK =
            2
        private const val ERROR_SOURCE_DNS =
            1
        private const val ERROR_SOURCE_OTHERS =
            0
        /**
         * Default error-retry delays in seconds, from 5 up to 1800.
         */
        private val retryIntervals =
            intArrayOf(5, 10, 60, 60 * 5, 60 * 15, 60 * 30)
        /**
         * Public, mutable table in seconds: 300, 600, 900 and 1800.
         */
        @JvmField
        var updateIntervals =
            intArrayOf(60 * 5, 60 * 10, 60 * 15, 60 * 30)
        /**
         * Public, mutable table in seconds: 600, 1200 and 2400.
         */
        @JvmField
        var longIntervals =
            intArrayOf(60 * 10, 60 * 20, 60 * 40)
        /**
         * Turns on verbose logging; some log() calls write whatever its value.
         */
        @JvmField
        var DEBUG = false
    }
}
