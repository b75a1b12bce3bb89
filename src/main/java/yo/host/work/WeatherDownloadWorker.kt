/*
 * Keeps cached weather fresh for one location and request by running periodic WorkManager work.
 * enqueue schedules unique periodic work that needs a network connection, keyed by the resolved
 * location id and the request id. Each run of startWork waits for the host to load and then calls
 * startWeatherDownload, which ends early with success if valid cached weather exists. Otherwise
 * loadWeather starts a WeatherLoadTask, and onTaskFinished turns its outcome into the worker
 * result on the host. The methods share completer, which startWork must assign first, and
 * weatherJob, which onStopped cancels.
 */
package yo.host.work

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.core.DebugLog
import util.MemoryInfo
import app.weather.current.WeatherLoadTask
import app.weather.current.WeatherServices
import app.weather.model.WeatherCacheRecord
import com.google.common.util.concurrent.ListenableFuture
import rs.lib.mp.Log2
import rs.lib.mp.PlatformUtils
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.task.Task2
import rs.lib.util.CommonUtils
import yo.host.HostManager
import yo.lib.mp.model.location.LocationIds
import yo.lib.mp.model.location.LocationInfoCollection
import java.util.concurrent.TimeUnit

class WeatherDownloadWorker(
  appContext: Context,
  private val params: WorkerParameters,
) : ListenableWorker(appContext, params) {

  /**
   * The weather load task started by loadWeather, kept so onStopped can cancel it; it is set back
   * to null after a stop.
   */
  var weatherJob: Task2? = null
  /**
   * Assigned inside startWork before any download step runs; every outcome below ends by calling
   * set or setCancelled on it, and reading it before startWork would throw because it is lateinit.
   */
  lateinit var completer: CallbackToFutureAdapter.Completer<Result>

  override fun startWork(): ListenableFuture<Result> {
    val future = CallbackToFutureAdapter.getFuture { completer ->
      DebugLog.logDebug("WeatherDownloadWorker.startWork()")
      this.completer = completer
      // The download is deferred until the host reports it has loaded, so the location and weather
      // models are available when startWeatherDownload runs.
      HostManager.getInstance().requestLoadWithCallback(object : rs.lib.mp.Task2 {
        override fun run() {
          startWeatherDownload()
        }
      })
    }
    return future
  }

  override fun onStopped() {
    DebugLog.logDebug("WeatherDownloadWorker.onStopped()")
    // Cancellation runs inside a post to the shared factory rather than directly in the
    // WorkManager stop callback.
    PlatformUtils.getSharedFactory().post {
      weatherJob?.let {
        if (it.isRunning) {
          it.cancel()
        }
        weatherJob = null
      }
    }
  }

  fun startWeatherDownload() {
    // Keys are the ones written by enqueue; a missing key makes the cast to String throw.
    val locationId = params.inputData.getString("locationId") as String
    // A location that is no longer known cancels the work without loading anything.
    if (LocationInfoCollection.findInfo(locationId) == null) {
      completer.setCancelled()
      return
    }

    val requestId = params.inputData.getString("requestId") as String
    val clientItem = params.inputData.getString("clientItem") as String

    val host = HostManager.getInstance()
    val locationManager = host.model.locationModel
    val request = locationManager.createRequest(locationId, requestId)
    // For "#home" with the location manager enabled, the best cached weather is fetched
    // asynchronously; a valid record means success, otherwise a fresh load starts.
    if ("#home" == locationId && locationManager.isEnabled()) {
      locationManager.findBestWeather(true, requestId, object : WeatherCacheRecord.Listener {
        override fun onLoaded(record: WeatherCacheRecord?) {
          if (record == null || !record.isValid()) {
            loadWeather(locationId, requestId, clientItem)
            return
          }
          completer.set(Result.success())
        }
      })
      // Returns at once because the listener above resolves the completer later.
      return
    }

    val cache = WeatherServices.loadRecord(request, false)
    if (cache != null && cache.isValid()) {
      completer.set(Result.success())
      return
    }

    loadWeather(locationId, requestId, clientItem)
  }

  private fun loadWeather(locationId: String, requestId: String, clientItem: String) {

    val host = HostManager.getInstance()
    val locationManager = host.model.locationModel
    val request = locationManager.createRequest(locationId, requestId)
    // If the same location, request and provider are already loading, success is reported instead
    // of starting a second load.
    val isLoading = WeatherServices.isLoading(locationId, requestId, request.providerId)
    DebugLog.logDebug("WeatherDownloadWorker.loadWeather(), locationId=$locationId, requestId=$requestId, clientItem=$clientItem, loading=$isLoading")
    if (isLoading) {
      completer.set(Result.success())
      return
    }

    val backgroundMonitor = HostManager.getInstance().startupHelper
    request.backgroundAllowed = backgroundMonitor.isBackgroundDownloadAllowed

    // For example, clientItem "widget" gives the label "widget_w".
    request.label = clientItem + "_w"
    val cache = WeatherServices.loadRecord(request, false)

    // Falls back to the cached record's provider when the request has none; it may still be null.
    val providerId = request.providerId ?: cache?.getProviderId()

    val remoteConfig = HostManager.getInstance().stateManager
    // A download delay taken from remote config applies only when background weather is allowed
    // for the provider, the notification is shown and the screen is off.
    if (remoteConfig.isBackgroundWeatherAllowed(providerId)) {
      if (HostManager.getInstance().isNotificationShown) {
        val screenOff = !MemoryInfo.isScreenOn(applicationContext)
        DebugLog.logDebug("WeatherJobService.isScreenOff=$screenOff")
        if (screenOff) {
          request.downloadDelay =
            remoteConfig.getLong("limit_background_weather_delay_ms")
          DebugLog.logDebug("WeatherJobService.downloadDelay=${request.downloadDelay}, clientItem=$clientItem")
        }
      }
    }

    val task = WeatherLoadTask(request)
    weatherJob = task
    task.name += ", from WeatherJobService"
    // The listener removes itself on the first finish, and a cancelled task reports nothing here,
    // so a stop leaves the result to WorkManager.
    task.onFinishSignal.addListener(object : EventListener<Event> {
      override fun onEvent(event: Event) {
        task.onFinishSignal.removeListener(this)
        if (task.isCancelled) {
          return
        }
        onTaskFinished(task)
      }
    })
    task.start()
  }

  private fun onTaskFinished(task: Task2) {
    DebugLog.logDebug("WeatherDownloadWorker.taskFinished(), Waiting for Host to finish work")

    // Result is resolved on the host: a cancelled task gives setCancelled, an error gives retry
    // with exponential backoff starting at 1000 ms, and otherwise success.
    HostManager.getInstance().postToHost {
      DebugLog.logDebug("WeatherDownloadWorker, Host.onWorkFinished()")
      if (task.isCancelled) {
        completer.setCancelled()
        return@postToHost
      }

      if (task.error != null) {
        completer.set(Result.retry())
        return@postToHost
      }

      DebugLog.logDebug("WeatherDownloadWorker, finish, success")
      completer.set(Result.success())
    }
  }

  companion object {
    /**
     * For example, resolvedId "123" and requestId "current" give "weather_download:123/current",
     * used both as the unique work name and as a tag.
     */
    fun buildWorkName(resolvedId: String, requestId: String): String {
      return "weather_download:${resolvedId}/${requestId}"
    }

    fun enqueue(
      resolvedId: String,
      requestId: String,
      clientItem: String,
    ) {
      // The id must still be non-empty after its prefix is stripped and must not contain "#".
      require(!CommonUtils.safeEquals(LocationIds.stripIdPrefix(resolvedId), "")) { "locationId is an empty string" }
      require(!resolvedId.contains("#"))
      val host = HostManager.getInstance()
      val workManager = WorkManager.getInstance(host.context)
      val inputData = Data.Builder()
        .putString("locationId", resolvedId)
        .putString("requestId", requestId)
        .putString("clientItem", clientItem)
        .build()
      val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
      // The remote config value is in minutes; 30 becomes 1,800,000 ms. WorkManager raises
      // intervals below its 15-minute minimum.
      val intervalMs = HostManager.getInstance().stateManager.getLong("job_controller_update_interval_minutes") * 60_000
      val name = buildWorkName(resolvedId, requestId)
      val work = PeriodicWorkRequest.Builder(WeatherDownloadWorker::class.java, intervalMs, TimeUnit.MILLISECONDS)
        .setInputData(inputData)
        .addTag("weather_download")
        .addTag(name)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1000, TimeUnit.MILLISECONDS)
        .setConstraints(constraints)
        .build()
      Log2.info("enqueue weather download, locationId=$resolvedId, requestId=$requestId, name=${LocationInfoCollection.requireInfo(resolvedId).name}")
      // With KEEP, an existing work with the same name stays scheduled and this request, including
      // its interval and input data, is ignored.
      workManager.enqueueUniquePeriodicWork(
        name,
        ExistingPeriodicWorkPolicy.KEEP,
        work
      )
    }
  }
}
