/*
 * Uploads one user weather observation through WorkManager. enqueue serializes WorkerWeatherData
 * into input data and schedules unique one-time work that needs a network connection, replacing
 * any pending report. startWork waits for the host to load, then drops the observation if it is
 * older than its hold time. Otherwise send turns the input values into string parameters, adds
 * report parameters and the client id, and uploads on the IO dispatcher. A failed upload returns
 * retry, an exception returns failure, and cancelling the future cancels the upload coroutine
 * through sendJob.
 */
package yo.host.worker

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.core.DebugLog
import lib.core.data.model.stats.report.ReportParams
import lib.core.data.model.stats.report.ClientIds
import lib.upload.UserWeatherReporter
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.Flags
import rs.lib.mp.Task2
import rs.lib.mp.time.Clock
import yo.host.HostManager
import yo.lib.mp.model.location.LocationManager2
import java.util.concurrent.TimeUnit
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ReportWeatherWorker
(context: Context, parameters:
 WorkerParameters) : ListenableWorker(context, parameters) {
  // Assigned inside the first host load callback; send and SendExceptionHandler both resolve the
  // future through it.
  private lateinit var completer: CallbackToFutureAdapter.Completer<Result>
  // The coroutine running the current upload, cancelled when the future is cancelled.
  private var sendJob: Job? = null

  override fun startWork(): ListenableFuture<Result> {
    DebugLog.logTagged(TAG, "startWork:")
    val future = CallbackToFutureAdapter.getFuture { completer ->
      HostManager.getInstance().requestLoadWithCallback(object : Task2 {
        override fun run() {
          this@ReportWeatherWorker.completer = completer
          HostManager.getInstance().requestLoadWithCallback(object : Task2 {
            override fun run() {
              val data = WorkerWeatherData.fromData(inputData)
              // Age of the observation: observed at 10:00:00 and run at 10:05:00 gives dt 300,000
              // ms, so a holdForMs of 120,000 cancels the work.
              val dt = Clock.now() - data.utcObserved
              if (dt > data.holdForMs) {
                // do not send this data point because it is now too old
                DebugLog.logTagged(TAG, "skipping work because data is too old - $dt ms")
                completer.setCancelled()
                return
              }
              send(inputData)
            }
          })
        }
      })
    }.apply {
      // Runs on the main thread when the future completes; on cancellation, for example when
      // WorkManager stops the work, the upload coroutine is cancelled too.
      addListener(Runnable {
        if (isCancelled) {
          sendJob?.cancel()
          sendJob = null
        }
        if (isDone) {
          DebugLog.logTagged(TAG, "done")
        }
      }, MainThreadExecutor.getInstance())
    }

    return future
  }

  // lat and lon use the LocationManager2 formatters and give "" when those return null, and
  // utc_observed gets a trailing "Z". Other keys are formatted by runtime type, so a Long or
  // Boolean under any other key throws.
  private fun formatParam(key: String, value: Any): String {
    val locationManager = LocationManager2

    when (key) {
      "lat" -> {
        return locationManager.formatLatitude(value as Double) ?: ""
      }
      "lon" -> {
        return locationManager.formatLongitude(value as Double) ?: ""
      }
      "utc_observed" -> {
        return Clock.formatUtc(value as Long) + "Z"
      }
      else -> {
        when (value) {
          is Double -> {
            return locationManager.formatCoordinate((value as Double)) ?: ""
          }
          is Int -> {
            return value.toString()
          }
          is Float -> {
            return value.toString()
          }
          is String -> {
            return value
          }
          else -> {
            throw IllegalArgumentException("Unexpected parameter $key")
          }
        }
      }
    }
  }

  private fun send(inputData: Data) {
    DebugLog.logTagged(TAG, "send: gmt=${Clock.formatUtc(WorkerWeatherData.fromData(inputData).utcObserved)}")

    val handler = SendExceptionHandler(this)


    // drop null and NaN values and the holdFor entry
    var paramMap = inputData.keyValueMap
    // For example, {"temp": NaN, "lat": 1.5, "holdFor": 60000, "note": null} keeps only lat.
    paramMap = paramMap.filter { e ->

      var valid = true
      val valueOfType = e.value
      if(valueOfType != null) {
        when (valueOfType) {
          is Float -> {
            valid = !valueOfType.toFloat().isNaN()
          }
          is Double -> {
            valid = !valueOfType.toDouble().isNaN()
          }
        }
      }
      val isSpecialKey = e.key == "holdFor"
      if (valueOfType == null||!valid||isSpecialKey) {
        valid = false
      }
      valid
    }
    // Made mutable so the report parameters and cid can be added; a report key that matches an
    // input key overwrites it.
    val param = paramMap.map {
      val key = it.key as String
      Pair(key, formatParam(key, it.value))
    }.toMap().toMutableMap()

    // add report params
    val windParamKeys = ReportParams.keys()
    for (key in windParamKeys) {
      // A report key with no value is sent as the literal string "null".
      param[key] = ReportParams.value(key) ?: "null"
    }

    // add client id
    param["cid"] = ClientIds.cid()

    // running on the main thread with the exception handler so that if something goes wrong, we are notified
    sendJob = GlobalScope.launch(handler + Dispatchers.Main) {

      // Only the network call runs on the IO dispatcher; logging, the toast and the result run
      // back on Main.
      val success = withContext(Dispatchers.IO) {
        UserWeatherReporter().send(param)
      }

      DebugLog.logTagged(TAG, "send: success=$success")

      // switch back to the main thread to communicate the result
      if (Flags.verboseLogEnabled) {
        val text = "User weather send success=$success"
        Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show()
      }

      // A false return from the reporter gives retry, which WorkManager reschedules with
      // exponential backoff starting at 5 minutes.
      val result = if (success) Result.success() else Result.retry()
      completer.set(result)
    }
  }

  // Any exception thrown in the send coroutine ends the work with failure, so unlike a false
  // result it is not retried.
  private class SendExceptionHandler(private val worker: ReportWeatherWorker) : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      exception.printStackTrace()
      DebugLog.logTagged(TAG, "send: error $exception")
      val result = ListenableWorker.Result.failure()
      worker?.completer?.set(result)
    }
  }

  companion object {

    fun cancel(context: Context) {
      DebugLog.logTagged(TAG, "cancel")
      val workManager = WorkManager.getInstance(context)
      // Uses the same unique name as enqueue, so it cancels the pending or running report.
      workManager.cancelUniqueWork("SendWeatherWorker")
    }

    fun enqueue(context: Context, data: WorkerWeatherData) {
      DebugLog.logTagged(TAG, "enqueue")
      val debug = Flags.verboseLogEnabled

      val workManager = WorkManager.getInstance(context)


      val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

      val inputData = data.toData()

      // Starts at least 1 second after enqueueing, once a network connection is available.
      val work = OneTimeWorkRequest.Builder(ReportWeatherWorker::class.java)
          .setInitialDelay(1, TimeUnit.SECONDS)
        .setConstraints(constraints)
        .setInputData(inputData)
          .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
        .build()

      // REPLACE cancels any report still queued or running under this name, so only the newest
      // observation is sent.
      workManager.enqueueUniqueWork("SendWeatherWorker", ExistingWorkPolicy.REPLACE, work)
    }
  }
}

/**
 * Tag shared by every log call in this file.
 */
private const val TAG = "ReportWeatherWorker"
