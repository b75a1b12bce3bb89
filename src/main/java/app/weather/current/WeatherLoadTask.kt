/*
 * Loads current weather for one request, either by waiting on a pending task for the same station,
 * location and provider or by loading its own data. When it loads itself it registers with
 * WeatherServices and reads the cache record, and onCacheRecordReady either finishes on a usable
 * record or starts a download. A waiting task mirrors the other task's progress and outcome
 * through its listeners. An optional timeout, set before start, fails the task through a
 * MinuteTimer, and doFinish detaches every listener, cancels an unfinished download and stops the
 * timer.
 */
package app.weather.current

import app.weather.model.WeatherCacheRecord
import app.weather.model.WeatherCacheRecordLoadTask
import rs.lib.mp.Crashlytics
import rs.lib.mp.PlatformUtils as Platform
import rs.lib.mp.RsError
import rs.lib.mp.download.NetworkMonitor
import rs.lib.mp.locale.LocaleStrings.translate
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import rs.lib.mp.time.MinuteTimer
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener

class WeatherLoadTask(val request: WeatherRequest) : Task() {
    companion object {
    }

    /**
     * Assigned only in downloadWeather2 and cleared in doFinish.
     */
    var downloadTask: WeatherDownloadTask? = null
        private set
    /**
     * The task being waited on; while it is set, this task never registers itself and never
     * reports to WeatherServices.onTaskFinish.
     */
    private var pendingTask: WeatherLoadTask? = null
    /**
     * Zero means no timer is started; setTimeoutMs must run before start for the timeout to take
     * effect.
     */
    private var timeoutMs = 0L
    /**
     * Created on first use, so the timeout listener is attached exactly once.
     */
    private val timer by lazy {
        MinuteTimer(timeoutMs, 1).also {
            it.onTick.addListener(timeoutListener)
        }
    }

    private val cacheRecordCallback = object : FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (isCancelled) return
            val cacheLoadTask = event.getTask() as WeatherCacheRecordLoadTask
            val record = cacheLoadTask.cacheRecord
            onCacheRecordReady(record)
        }
    }

    private val pendingProgressListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val e = event as TaskEvent
            progress(e.progress, e.total)
        }
    }

    private val pendingFinishListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Safe to assume non-null because pendingTask is set before this listener is added and
            // cleared only after it is removed.
            val pt = checkNotNull(pendingTask)
            // A cancelled pending task cancels this one too instead of falling back to its own
            // load.
            if (pt.isCancelled) {
                if (isRunning()) {
                    cancel()
                }
                return
            }

            val error = pt.error
            if (error != null) {
                errorFinish(error)
                return
            }

            // A successful pending task finishes this one without any cache read or download of
            // its own.
            done()

        }
    }

    private val downloadProgressListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (isCancelled) return
            val e = event as TaskEvent
            progress(e.progress, e.total)
        }
    }

    private val downloadFinishListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val task = (event as TaskEvent).getTask() as WeatherDownloadTask
            val error = task.error
            log("onWeatherDownloadFinish: success=${task.isSuccess}, url=${task.url}")
            if (error != null) {
                errorFinish(error)
                return
            }

            // The error is checked before cancellation, so a download error still reaches
            // errorFinish.
            if (isCancelled) return

            done()
        }
    }

    private val timeoutListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            log("onTimeout:")
            // Ticks after the task has finished are ignored.
            if (!isRunning()) return
            errorFinish(RsError("error", translate("Update error")).also { it.internalMessage = "Timeout expired, ms=${timeoutMs}" })
        }
    }

    private val debugName = "WeatherLoadTask@${hashCode()}"

    init {
        threadController = Platform.getSharedFactory()
        name = "WeatherLoadTask, request=${request.locationId}"
        setLabel(translate("Updating weather"))
        // A missing clientItem is only reported; construction carries on.
        if (request.clientItem == null) {
            Crashlytics.setString("request", "$request")
            Crashlytics.recordException(IllegalStateException("clientItem missing"))
        }
    }


    private fun downloadWeather2() {
        log("downloadWeather:")
        // Restarting here measures the timeout from the start of the download.
        if (timeoutMs != 0L) {
            restartTimer()
        }
        val task = WeatherDownloadTask(request)
        task.name = "WeatherDownloadTask from WeatherLoadTask, requestId=${request.locationId}"
        task.onProgressSignal.addListener(downloadProgressListener)
        task.onFinishSignal.addListener(downloadFinishListener)
        downloadTask = task
        task.start()
    }


    private fun onCacheRecordReady(record: WeatherCacheRecord?) {
        log("onCacheRecordReady: record=${record}")
        if (record != null) {
            var updated = record.isValid()
            // Example: record invalid, downloadDelay 60000, downloaded at T, now T+30000; T+30000
            // < T+60000 so the record counts as updated, while an unset download time never does.
            if (!updated && request.downloadDelay != 0L) {
                val downloadTime = record.getDownloadTimeMillis()
                if (!Clock.isUnset(downloadTime) && Clock.now() < downloadTime + request.downloadDelay) {
                    updated = true
                    log("onCacheRecordReady: updated is true because of downloadDelay");
                }
            }
            // With skipIfRecent, a record downloaded under 5000 ms ago finishes the task
            // regardless of validity, error or ignoreLocalCache; now minus download time of 3000
            // finishes here.
            if (request.skipIfRecent) {
                val downloadTime = record.getDownloadTimeMillis()
                val delta = Clock.now() - downloadTime
                if (delta < 5000) {
                    done()
                    return
                }
            }

            // Reached with no record, or with one that is stale, carries an error or is being
            // bypassed by a forced refresh.
            if (updated && record.error == null && !request.isIgnoreLocalCache()) {
                done()
                return
            }
        }

        if (!NetworkMonitor.isConnected()) {
            errorFinish(RsError("noConnection", "No connection"))
            return
        }

        var message = "before downloadWeather(), ignoreLocalCache=${request.isIgnoreLocalCache()}"
        message += ", record=${record}, error=${record?.error}, gmtNow=${Clock.now()}"
        log(message)
        downloadWeather2()
    }

    private fun restartTimer() {
        // Callers check timeoutMs first, so zero is a precondition violation.
        if (timeoutMs == 0L) throw RuntimeException("myTimeoutMs is 0")
        timer.reset()
        timer.start()
    }

    override fun doFinish(e: TaskEvent) {
        log("doFinish")

        val task = downloadTask
        if (task != null) {
            task.onProgressSignal.removeListener(downloadProgressListener)
            task.onFinishSignal.removeListener(downloadFinishListener)
            // A download still running when this task finishes is cancelled so it does not outlive
            // it.
            if (!task.isFinished) {
                task.cancel()
            }
        }

        timer.onTick.removeListener(timeoutListener)
        timer.stop()

        val pt = pendingTask
        // Only a task that did its own load reports to WeatherServices; a waiter just detaches.
        if (pt != null) {
            pt.onProgressSignal.removeListener(pendingProgressListener)
            pt.onFinishSignal.removeListener(pendingFinishListener)
            pendingTask = null
        } else {
            WeatherServices.onTaskFinish(e)
        }

        downloadTask = null
    }

    /**
     * Returns true for a forced refresh, or when the cached record is missing, invalid or holds an
     * error.
     */
    override fun doNeed(): Boolean {
        if (request.isIgnoreLocalCache()) return true
        val record = WeatherServices.cache.getRecord(request, false)
        return record == null || !record.isValid() || record.error != null
    }

    override fun doStart() {
        log("doStart: $request")
        Platform.getSharedFactory().prepare()

        val service = WeatherServices
        // if a task for the same request is already pending, wait for it instead of loading again
        val remoteTask = service.findPendingTask(request.stationId, request.locationId, request.providerId)
        if (remoteTask != null) {
            log("doStart: found a pending task ${remoteTask}")
            // After cancelling, control falls through, so this task loads on its own.
            if (request.isIgnoreLocalCache() && !remoteTask.request.isIgnoreLocalCache()) {
                // a forced refresh cancels a pending task that doesn't ignore the local cache
                log("doStart: cancelling a pending task")
                remoteTask.cancel();
            } else {
                if (timeoutMs != 0L) {
                    restartTimer()
                }
                pendingTask = remoteTask
                remoteTask.onProgressSignal.addListener(pendingProgressListener)
                remoteTask.onFinishSignal.addListener(pendingFinishListener)
                log("doStart: waiting for pending task to finish")
                return
            }
        }

        log("doStart: starting cache record load task")

        // Registering lets later tasks for the same request find this one and wait on it.
        service.registerTask(this)

        val task = WeatherCacheRecordLoadTask(request)
        // The loaded record reaches onCacheRecordReady through this callback.
        task.onFinishCallback = cacheRecordCallback
        task.start()
    }

    fun setTimeoutMs(ms: Long) {
        log("setTimeoutMs: $ms")
        timeoutMs = ms
    }


    override fun toString(): String {
        return "[WeatherLoadTask] ${request}, uin=${uin}"
    }

    /**
     * Empty override, so the log calls in this class produce no output.
     */
    override fun log(message: String) {
    }
}
