/*
 * Turns device geolocation fixes into location-info updates for registered GeoLocationRequestTask
 * objects. A LocationMonitor service, which must be assigned through locationService before almost
 * any other call, pushes fixes into locationReceived and errors into notifyLocationError. Each fix
 * is checked against the stored IP geo source and any pending download; a far fix goes to the
 * downloader via applyData, while a near one re-delivers lastLocationInfo to the tasks.
 * locationInfoKnown stores the resolved info, updates the geo source and signals listeners.
 * Monitoring runs while monitoringRequestCount is nonzero or any task is registered.
 */
package yo.lib.mp.model.location

import yo.lib.mp.model.location.LocationSource as IpLocationListener2
import yo.lib.mp.model.location.geo.GeoLocationInfo
import rs.lib.mp.Log2
import rs.lib.mp.RsError
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.event.Signal
import rs.lib.mp.location.GeoLocation
import rs.lib.mp.location.LocationMonitor
import rs.lib.mp.location.LocationProviderBase
import rs.lib.mp.time.Clock
import rs.lib.mp.util.SystemUtils
import yo.lib.mp.model.location.LocationSource

class GeoLocationMonitor(private val locationManager: LocationManager2) {
	private var _locationService: LocationMonitor? = null

	/**
	 * Service that observes device's location and requests location data received from device
	 */
	var locationService: LocationMonitor
		get() = _locationService ?: throw NullPointerException("locationService is not assigned yet")
		set(service) {
			// Assigning the same instance again is a no-op; otherwise listeners move from the
			// previous service to the new one.
			if (_locationService == service) return
			_locationService?.let {
				it.locationSignal.removeListener(locationListener)
				it.errorSignal.removeListener(serviceErrorListener)
				it.start()
			}

			_locationService = service
			service.locationSignal.addListener(locationListener)
			service.errorSignal.addListener(serviceErrorListener)
		}
	/**
	 * Set by startListening; it decides whether a newly added task triggers updateMonitoring or is
	 * answered at once from lastLocationInfo.
	 */
	private var listening = false
	/**
	 * Holds the one-shot provider started by requestMonitoring until its finish signal clears it.
	 */
	private var androidRequestTask: LocationProviderBase? = null
	/**
	 * Balanced count of requestMonitoring and releaseMonitoringRequest calls; it never goes below
	 * zero.
	 */
	private var monitoringRequestCount = 0

	/**
	 * Location info that was determined last
	 */
	var lastLocationInfo: LocationInfo? = null
		private set

	/**
	 * Gets fired every time location info (especially location id) is determined
	 */
	val locationInfoKnownSignal = Signal<Event>()
	/**
	 * Most-recently-used order: the latest id is last, and locationInfoKnown keeps at most 50
	 * entries.
	 */
	val visitedLocationIds = ArrayList<String>()
	private val locationRequestTasks = ArrayList<GeoLocationRequestTask>()

	/**
	 * Location service receives new geolocation
	 */
	private val locationListener: EventListener<GeoLocation?> = object : EventListener<GeoLocation?> {
		override fun onEvent(location: GeoLocation?) {
			// The service must not dispatch a null location; checkNotNull throws on one.
			locationReceived(checkNotNull(location))
		}
	}

	/**
	 * Location service failed, the pending request tasks get the error
	 */
	private val serviceErrorListener: EventListener<RsError?> = object : EventListener<RsError?> {
		override fun onEvent(error: RsError?) {
			notifyLocationError(error as RsError)
		}
	}

	/**
	 * Starts serving location request tasks: the last known city is restored from the persisted geo
	 * location, and new tasks get it at once.
	 */
	fun startListening() {
		restoreLastLocationInfo()
		listening = true
	}

	fun restoreLastLocationInfo() {
		val id: String? = locationManager.ipLocationSource.getLocationId()
		if (id != null) {
			// lastLocationInfo becomes null if the collection has no info for the stored id.
			lastLocationInfo = LocationInfoCollection.findInfo(id)
			visitedLocationIds.add(id)
		}
	}

	fun requestMonitoring() {
		monitoringRequestCount++
		if (locationService.isMonitoring()) return
		if (androidRequestTask != null) return
		startAndroidLocationRequest()
	}

	fun releaseMonitoringRequest() {
		// Guards against unbalanced releases, so the count cannot go negative.
		if (monitoringRequestCount == 0) throw IllegalStateException("monitoringRequestCount is 0")
		monitoringRequestCount--
		updateMonitoring()
	}

	private fun startAndroidLocationRequest() {
		if (androidRequestTask != null) throw IllegalStateException("androidLocationRequestTask is already running")
		// createProvider may return null; then nothing starts, and a later requestMonitoring tries
		// again.
		val task = locationService.createProvider()
		androidRequestTask = task
		if (task != null) {
			task.onFinishSignal.addOnceListener(object : EventListener<Event> {
				override fun onEvent(event: Event) {
					androidRequestTask = null
					// Monitoring itself starts here, after the provider finishes, and only if the
					// count or task list still needs it.
					updateMonitoring()
				}
			})
			task.start()
		}
	}

	fun pauseService() {
		locationService.releaseHighAccuracy()
	}

	fun stopLocationService() {
		locationService.requestHighAccuracy()
	}

	private fun needDownloadLocationInfo(latitude: Double, longitude: Double, location: GeoLocation): Boolean {
		var lat: Double = location.getLatitude()
		var lon: Double = location.getLongitude()
		// The fixed coordinates replace only the received fix, not the reference point it is
		// compared with.
		if (useFixedLocation) {
			lat = fixedLatitude
			lon = fixedLongitude
		}
		// With no usable reference coordinates, a download is always needed.
		return if (latitude.isNaN() || longitude.isNaN()) {
			true
		} else {
			val distance = SystemUtils.distanceKm(latitude, longitude, lat, lon)
			// Far means more than 500 as measured by SystemUtils.distanceKm; a fix at distance 600
			// downloads, one at 200 does not.
			val needDownload = distance > 500.0
			if (DEBUG && !LocationMonitor.testMode) Log2.info("GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=" + needDownload + "\n" +
					"distance between location and last lastGeoLocation is " + distance + " meters")
			needDownload
		}
	}

	private fun locationReceived(location: GeoLocation) {
		if (DEBUG) Log2.info("GeoLocationMonitor.locationReceived(), lat=" + location.getLatitude() + ", lon=" + location.getLongitude() + ", accuracy=" + location.getAccuracy())
		val lastGeoInfo: GeoLocationInfo = locationManager.ipLocationSource
		var needDownload: Boolean = needDownloadLocationInfo(lastGeoInfo.getLatitude(), lastGeoInfo.getLongitude(), location)
		if (DEBUG) Log2.info("lastGeoInfo.needDownload=" + needDownload + ", lastGeoInfo.getLatitude()=" + lastGeoInfo.getLatitude() + ", lastGeoInfo.getLongitude()=" + lastGeoInfo.getLongitude())
		val downloader: IpLocationListener2 = checkNotNull(locationManager.listener)
		val isPending: Boolean = downloader.isReady()
		// Near the stored location: the city id is refreshed and any pending download is dropped,
		// so the tasks get lastLocationInfo below.
		if (!needDownload) {
			lastGeoInfo.setLastCityIdTimestamp(Clock.now())
			if (isPending) {
				downloader.reset()
			}
		} else if (isPending) {
			// Far from the stored location with a download pending: if the new fix is also near
			// the pending one, the pending download already covers it and nothing more happens.
			val pendingLocation: GeoLocation = downloader.getData() ?: throw IllegalStateException("pendingLocation is null, but isPending, downloader=" + downloader)
			needDownload = needDownloadLocationInfo(pendingLocation.getLatitude(), pendingLocation.getLongitude(), location)
			if (DEBUG) Log2.info("pending.needDownload=" + needDownload + ", pendingLocation.getLatitude()=" + pendingLocation.getLatitude() + ", pendingLocation.getLongitude()=" + pendingLocation.getLongitude())
			if (!needDownload) return
			downloader.reset()
		}
		if (needDownload) {
			// Download path; tasks are answered later when locationInfoKnown runs.
			downloader.applyData(location, false)
			return
		}

		// trigger user location request callbacks
		val list = ArrayList<GeoLocationRequestTask>()
		// A copy is iterated, so a task may remove itself from locationRequestTasks inside its
		// callback.
		list.addAll(locationRequestTasks)
		for (task in list) {
			task.onLocationResult(lastLocationInfo, null)
		}
	}

	private fun notifyLocationError(error: RsError) {
		for (i in 0 until locationRequestTasks.size) {
			locationRequestTasks[i].onLocationResult(null, error)
		}
	}

	private fun updateMonitoring() {
		// Example: count 0 and one task gives true; count 0 and no tasks gives false, which stops
		// the service.
		val needMonitoring = monitoringRequestCount != 0 || locationRequestTasks.size != 0
		if (DEBUG) Log2.info("GoogleGeoLocationMonitor.updateMonitoring(), needMonitoring=$needMonitoring")
		if (locationService.isMonitoring() == needMonitoring) return
		if (!needMonitoring) {
			locationService.stopMonitoring()
		} else {
			locationService.startMonitoring()
		}
	}

	/**
	 * Stores the determined location info with its coordinates and notifies the listeners.
	 *
	 * @param latitude
	 * @param longitude
	 * @param altitude
	 * @param accuracy
	 * @param info
	 */
	fun locationInfoKnown(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, info: LocationInfo) {
		val locationId: String = info.serverLandscapeIdRaw
		Log2.info("GeoLocationMonitor.locationInfoKnown(), add visited location=$locationId")
		// Moving a repeated id to the end keeps the list free of duplicates.
		var index = visitedLocationIds.indexOf(locationId)
		if (index != -1) {
			visitedLocationIds.removeAt(index)
		}
		visitedLocationIds.add(locationId)
		var visitedLocationCount: Int = visitedLocationIds.size
		// Only one entry is removed because each call adds at most one id, for example the 51st id
		// evicts index 0.
		if (visitedLocationCount > 50) {
			visitedLocationIds.removeAt(0)
		}
		lastLocationInfo = info
		if (DEBUG) Log2.info("id=" + locationId + ", name=" + info.getFullDisplayName())
		val tmpInfo: LocationInfo? = LocationInfoCollection.findInfo(locationId)
		// The info must be registered in LocationInfoCollection under its own id, or this throws.
		if (tmpInfo == null) {
			throw RuntimeException("LocationInfo is null for locationId=$locationId")
		}
		val ipGeoSource: GeoLocationInfo = locationManager.ipLocationSource
		ipGeoSource.setCoordinates(latitude, longitude)
		ipGeoSource.setAltitude(altitude)
		ipGeoSource.setAccuracy(accuracy)
		val oldLocationId: String? = LocationIds.normalizeNullableId(locationManager.resolveId(locationId))
		val sourceLocationId: String? = LocationIds.normalizeNullableId(ipGeoSource.getLocationId())
		val newLocationId: String? = LocationIds.normalizeNullableId(locationManager.resolveId(ipGeoSource.getLocationId()))
		// Compares the resolved incoming id with the resolved id stored in the geo source.
		if (newLocationId != oldLocationId) {
			if (newLocationId != null && !Clock.isUnset(ipGeoSource.getFirstCityIdTimestamp()) && !Clock.isUnset(ipGeoSource.getLastCityIdTimestamp())) {
				// How long the stored id stayed current; for example, first seen at 10:00 and last
				// at 12:30 gives 9,000,000 ms, above 7,200,000, so the stored id is added to
				// recent.
				var delay = ipGeoSource.getLastCityIdTimestamp() - ipGeoSource.getFirstCityIdTimestamp()
				// more than 2 hours
				if (delay > 7200000L) {
					locationManager.addRecent(newLocationId)
				}
			}
			// A change of city restarts the first-seen timestamp for the new id.
			ipGeoSource.setFirstCityIdTimestamp(Clock.now())
		}
		if (sourceLocationId != locationId) {
			ipGeoSource.setLocationId(locationId)
		}
		// fireChanges runs after all fields are set, so observers see one consistent update.
		ipGeoSource.setLastCityIdTimestamp(Clock.now())
		ipGeoSource.fireChanges()
		locationInfoKnownSignal.dispatch(null)
		for (i in 0 until locationRequestTasks.size) {
			locationRequestTasks[i].onLocationResult(info, null)
		}
	}

	fun removeLocationRequestTask(locationRequestTask: GeoLocationRequestTask?) {
		locationRequestTasks.remove(locationRequestTask)
		updateMonitoring()
	}

	fun addLocationRequestTask(task: GeoLocationRequestTask) {
		locationRequestTasks.add(task)
		if(!listening) {
			// Before listening starts, adding a task only ensures monitoring runs.
			updateMonitoring()
		}
		else {
			val listener = checkNotNull(locationManager.listener)
			// When listening and no download is pending, the task is answered at once with the
			// last known info.
			if(lastLocationInfo != null && !listener.isReady) {
				task.onLocationResult(lastLocationInfo, null)
			}
		}
	}

	companion object {
		@JvmField
		var DEBUG = false
		@JvmField
		var useFixedLocation = false
		@JvmField
		var fixedLatitude = 0.0
		@JvmField
		var fixedLongitude = 0.0
	}
}
