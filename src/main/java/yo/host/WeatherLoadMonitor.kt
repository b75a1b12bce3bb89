/*
 * Reacts to weather load tasks that finished without error or cancellation once subscribe has
 * added the listener. A "current" response first corrects the clock offset against the server
 * time. It then compares location and city digests with the stored location info, queueing info
 * downloads when they differ or are missing, and finally may record the home provider. A
 * "forecast" response only records the provider. The provider is written into the WeatherServices
 * home record only when the response belongs to the home location that is also the record's first
 * home.
 */
package yo.host

import android.content.pm.PackageManager
import app.weather.current.WeatherDownloadTask
import app.weather.current.WeatherLoadTask
import app.weather.current.WeatherServices
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.Crashlytics
import rs.lib.mp.Log2
import rs.lib.mp.PlatformUtils
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.util.CommonUtils
import yo.host.work.DownloadLocationInfoWorker
import yo.lib.model.repository.Options
import yo.lib.mp.model.location.LocationInfoCollection
import yo.host.options.GeneralOptions
import rs.lib.mp.json.JsonValues

/** Listen to weather data and trigger actions depending on data.
 *  For example, perform update of location info if location digest was changed received with weather.
 *  Perform weather provider change for the location
 */
class WeatherLoadMonitor {

    /**
     * The casts assume every event is a TaskEvent whose task is a WeatherLoadTask.
     */
    private val weatherTaskListener = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            val task = (event as TaskEvent).task

            val request = (task as WeatherLoadTask).request
            if (task.error != null || task.isCancelled) return

            // Without a download task there is no parsed JSON to inspect, so the event is ignored.
            val downloadTask = task.downloadTask ?: return

            if ("current" == request.type) {
                handleCurrentWeatherLoaded(downloadTask)
            }

            if ("forecast" == request.type) {
                handleForecastWeatherLoaded(downloadTask)
            }
        }
    }

    private fun handleCurrentWeatherLoaded(task: WeatherDownloadTask) {
        // An early return inside the GMT update does not stop the digest check or the provider
        // selection that follow.
        updateLocalGmtCorrection(task)
        verifyCityDigest(task)
        selectGlobalProvider("current", task)
    }

    private fun handleForecastWeatherLoaded(task: WeatherDownloadTask) {
        selectGlobalProvider("forecast", task)
    }

    private fun checkDigest(locationId: String, digest: String?) {
        // A null or empty digest means the server sent none, so there is nothing to compare.
        if (digest == null || "" == digest) return
        val info = LocationInfoCollection.requireInfo(locationId)
        val serverInfo = info.serverInfo
        if (CommonUtils.safeEquals(serverInfo.getDigest(), digest)) return
        Log2.info("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + serverInfo.getDigest())
        // A mismatch only queues a fresh download of the location info; nothing is updated here.
        DownloadLocationInfoWorker.enqueue(locationId, "newDigestReceivedWithWeather")
    }

    private fun verifyCityDigest(task: WeatherDownloadTask) {
        val json = task.parsedJson?.jsonObject
        // requireNotNull throws IllegalArgumentException when the download has no parsed JSON
        // object.
        requireNotNull(json)
        val request = task.request
        val locationId = request.locationId
        val info = LocationInfoCollection.findInfo(locationId)
        // For an unknown location the problem is reported with its ids and the info is queued for
        // download, and no digest is checked.
        if (info == null) {
            val message = "Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"
            Crashlytics.setString("id", request.locationId)
            Crashlytics.setString("resolvedId", locationId)
            Crashlytics.recordException(IllegalStateException(message))
            DownloadLocationInfoWorker.enqueue(locationId, "checkDigestChange")
            return
        }
        val serverInfo = info.serverInfo
        val digest = JsonValues.getObject(json, "location/digest")
        // The location digest is checked before the city digest, so both ids can end up queued for
        // download.
        checkDigest(locationId, JsonValues.getString(digest, "value"))
        if (!serverInfo.hasCity()) return
        val cityId = serverInfo.getCity() ?: throw IllegalStateException("cityId missing")
        val cityDigestNode = JsonValues.getObject(json, "location/cityDigest")
        val cityDigest = JsonValues.getString(cityDigestNode, "value")
        // When a city digest is present, a city whose info is not known yet is queued, otherwise
        // its digest is compared. Either way the method ends there.
        if (cityDigest != null) {
            if (LocationInfoCollection.findInfo(cityId) == null) {
                DownloadLocationInfoWorker.enqueue(cityId, "checkDigestChange")
                return
            }
            checkDigest(cityId, cityDigest)
            return
        }
        // Reached only when the response lacks a city digest. The app version goes into the report
        // and stays "?" if the package info cannot be read.
        var version: String? = "?"
        try {
            version = HostManager.getInstance().context.packageManager.getPackageInfo(HostManager.getInstance().context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Log2.logException(e)
        }

        val message = "Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"
        Crashlytics.setString("cityId", cityId)
        Crashlytics.setString("resolvedId", locationId)
        Crashlytics.setString("version", version)
        Crashlytics.recordException(IllegalStateException(message))
        DownloadLocationInfoWorker.enqueue(cityId, "checkDigestChange")
    }


    private fun selectGlobalProvider(requestId: String, task: WeatherDownloadTask) {
        Log2.info("WeatherResponseMonitor.selectGlobalProviderFromFirstHomeLocation(), requestId=" + requestId)
        val locationModel = HostManager.getInstance().model.locationModel
        val homeDefined = locationModel.fixedHomeId != null
        Log2.info("homeDefined=$homeDefined")
        if (!homeDefined) {
            Log2.info("Skipped because home is not defined yet")
            return
        }
        val homeId = locationModel.homeId
        if ("2640729" == homeId) {
            Crashlytics.recordException(IllegalStateException("Oxford unexpected"))
            return
        }

        val requestLocationId = task.request.locationId
        Log2.info("homeId=" + homeId + ", requestLocationId=" + requestLocationId)
        // Only responses for the current home location can change the global provider.
        if (!CommonUtils.safeEquals(requestLocationId, homeId)) return

        // Uses the existing home record or creates one for homeId; if neither yields a record,
        // nothing is saved.
        val record = WeatherServices.let { it.homeRecord ?: it.createRecord(homeId) } ?: return

        val firstHomeId = record.getFirstHomeId();
        // A home that is not the record's first home leaves the stored provider unchanged.
        if (!CommonUtils.safeEquals(homeId, firstHomeId)) {
            Log2.info("firstHomeId mismatch, skipped, homeId=" + homeId + ", firstHomeId=" + firstHomeId)
            return
        }

        val info = LocationInfoCollection.requireInfo(homeId)
        val serverInfo = info.serverInfo
        var serverProviderId = serverInfo.getProviderId(requestId)

        val weather = WeatherServices
        val providerId = weather.getDefaultProviderId(requestId)
        Log2.info("defaultProviderId=$providerId")
        // For example, when the server names the same provider as the default, the record stores
        // null for this request type.
        if (CommonUtils.safeEquals(providerId, serverProviderId)) {
            Log2.info("serverProviderId is the default one, serverProviderId reset to null")
            serverProviderId = null
        }
        Log2.info("firstHomeProvider of request=" + requestId + " set to " + serverProviderId)
        record.setProviderId(requestId, serverProviderId)
        // Saved on every pass that reaches here, even when the stored value did not change.
        weather.save()
    }

    private fun updateLocalGmtCorrection(task: WeatherDownloadTask) {
        if (!task.isSuccess) return

        val json = task.parsedJson?.jsonObject
        requireNotNull(json)

        // Local time is sampled on the shared (main) thread.
        PlatformUtils.getSharedFactory().prepare()
        val localGmt = System.currentTimeMillis()
        val serverGmt = Clock.parseTime(JsonValues.getString(json, "serverTime"))
        if (Clock.isUnset(serverGmt)) {
            Crashlytics.setString("json", JsonValues.toJsonString(json))
            Crashlytics.recordException(IllegalStateException("serverTime is NaN"))
            return
        }
        Log2.info("Host, updateLocalGmtCorrection(), serverGmt=" + Clock.formatTime(serverGmt) + ", localGmt=" + Clock.formatTime(localGmt))
        // Each time is floored to whole minutes before subtracting. Server 12:05:50 and local
        // 12:00:10 give 5.
        val delta = (floor(serverGmt / 60_000.0).toLong() - floor(localGmt / 60_000.0).toLong()).toInt()
        // Rounds to the nearest 30 minutes: a delta of 5 gives 0, 20 gives 30, and -50 gives -60.
        val gmtCorrection = (delta / 30.0f).roundToInt() * 30
        // An unchanged correction skips the log and the writes. A new value goes to Clock, then to
        // GeneralOptions, and the options are then committed.
        if (Clock.getGmtCorrection() == gmtCorrection) return
        Log2.logSevere("Significant GMT difference between this computer and YoWindow server.\ndelta: $gmtCorrection min, gmt correction: $gmtCorrection min\nserverGmt=$serverGmt\nlocalGmt=$localGmt")
        Clock.setGmtCorrection(gmtCorrection)
        GeneralOptions.setGmtCorrectionMinutes(gmtCorrection)
        Options.getWrite().apply()
    }

    fun subscribe() {
        // The same listener instance is used here and in unsubscribe, so removal matches the
        // earlier add.
        WeatherServices.addTaskListener(weatherTaskListener)
    }

    fun unsubscribe() {
        WeatherServices.removeTaskListener(weatherTaskListener)
    }
}
