/*
 * Runs location onboarding by combining device geolocation with an IP-based lookup and choosing
 * which screen to show and when to end. start() launches geolocation when it is available and
 * permitted, and launches IP detection unless a cached IP location exists. The permission flow
 * begun from ExplanationFragment can start geolocation later. The two results meet through shared
 * state: locationResolved marks geolocation as settled, geoLocationInfo holds a geo result, and
 * ipLocation holds the IP result. A geo success saves the home location and finishes; otherwise an
 * IP result leads to ConfirmationFragment. markFinished dispatches finishedSignal, and stop()
 * cancels both tasks and drops listeners.
 */
package yo.activity.locationonboarding

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import androidx.fragment.app.Fragment
import app.core.DebugLog
import app.core.SystemContext
import util.AppPermissions
import app.core.android.util.GeoLocationUtil
import app.event.Signal
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.util.SystemUtils
import rs.lib.util.CommonUtils
import yo.activity.MainActivity
import yo.app.PermissionResultCallback
import yo.host.HostManager
import yo.host.LocationPermissions
import app.host.BaseActivity
import app.host.BaseFragment
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager2

class LocationOnboardingController(private val activity: BaseActivity<Fragment>) {
    private val handler: Handler
    private val locationManager: LocationManager2
    private val context: Context
    private var started = false
    private var finished = false
    private var geoTask: GeoLocationRequestTask? = null
    private var geoLocationInfo: LocationInfo? = null
    /**
     * Becomes true once geolocation is settled: unavailable on the device, permission denied, or
     * the geo task finished in any way, including cancellation. IP results wait on this flag.
     */
    private var locationResolved = false
    private var ipTask: Task2? = null
    /**
     * Filled either from the manager's cached IP info in start() or by the IP task;
     * ConfirmationFragment reads it.
     */
    var ipLocation: LocationInfo? = null
        private set
    /**
     * Blocks a second request while one is pending; the permission callback resets it.
     */
    private var permissionRequested = false
    @JvmField
    val finishedSignal = Signal<Boolean?>()
    val isStarted: Boolean
        get() = started

    fun start() {
        DebugLog.logTagged("LocationOnboardingController", "start")
        CommonUtils.throwIfTrue(this.started, "Already started")
        SystemUtils.processQueue()
        // When geolocation exists but permission is missing, no geo task starts here and
        // locationResolved stays false until the permission result arrives.
        if (GeoLocationUtil.isGeoLocationAvailable(context)) {
            if (hasLocationPermission()) {
                locationManager.setEnabled(true)
                startGeoLocationDetection()
            }
        } else {
            // Without geolocation, IP lookup is the only source, so geolocation counts as settled
            // at once.
            locationResolved = true
        }
        val ipLocationInfo = locationManager.ipLocationInfo
        if (ipLocationInfo != null) {
            // A cached IP location is reused, so no IP task is started and ipTask stays null;
            // checkNotNull throws if the cached info has no locationId.
            ipLocation = LocationInfoCollection.requireInfo(checkNotNull(ipLocationInfo.locationId))
        } else {
            startIpLocationDetection()
        }
        // started is set last; the IP listener checks it so that a result arriving during start()
        // is handled after start() returns.
        this.started = true
    }

    private fun startGeoLocationDetection() {
        DebugLog.logTagged("LocationOnboardingController", "startGeoLocationDetection")
        CommonUtils.throwIfNotNull(this.geoTask, "GeoTask allready initialized")
        val geoLocationMonitor = locationManager.geoLocations
        // The monitor's service is stopped before the one-shot request is created on it, and it is
        // paused again once the task finishes.
        geoLocationMonitor.stopLocationService()
        val task = GeoLocationRequestTask(geoLocationMonitor)
        task.useCachedLocation = true
        // The request may use a cached fix and gives up after 5000 ms, which counts as a failure
        // and falls back to IP.
        task.timeoutMs = 5000
        task.onFinishSignal.addListener(object : EventListener<Event> {
            override fun onEvent(response: Event?) {
                onGeoLocationTaskFinished(task)
                geoLocationMonitor.pauseService()
            }
        })
        geoTask = task
        // Starting is posted to the handler rather than run inline, so the task runs after the
        // current call returns.
        handler.post { task.start() }
    }

    private fun startIpLocationDetection() {
        DebugLog.logTagged("LocationOnboardingController", "startIpLocationDetection")
        val task = locationManager.startIpDetection()
        task.onFinishSignal.addListener(object : EventListener<Event> {
            override fun onEvent(response: Event?) {
                if (!isStarted) {
                    // start() has not completed yet, handle the result afterwards
                    handler.post { onIpLocationTaskFinished(task) }
                } else {
                    onIpLocationTaskFinished(task)
                }
            }
        })
        ipTask = task
    }

    private fun cancelGeoLocationTask() {
        val task = geoTask
        if (task != null) {
            DebugLog.logTagged("LocationOnboardingController", "cancelGeoLocationTask")
            task.cancel()
            // Listeners are removed after cancelling, and geoTask is cleared, so a new geo task
            // may be started afterwards.
            task.onFinishSignal.removeAll()
            geoTask = null
        }
    }

    private fun continueWithIpLocation() {
        DebugLog.logTagged("LocationOnboardingController", "continueWithIpLocation")
        // Geolocation is abandoned first. A known IP location opens the confirmation screen. An IP
        // task that finished without a result ends onboarding. A running IP task shows the
        // detecting screen, and its result later re-enters through onIpLocationTaskFinished. With
        // no IP location and no IP task, nothing happens.
        cancelGeoLocationTask()
        if (ipLocation != null) {
            showConfirmationFragment()
            return
        }
        val task = ipTask
        if (task != null) {
            if (task.isFinished) {
                markFinished()
            } else {
                showLocationDetectingFragment()
            }
        }
    }

    private fun markFinished() {
        finished = true
        finishedSignal.dispatchNull()
    }

    private fun finishIfLocationUnavailable() {
        // This runs when the IP lookup fails. It ends onboarding only if geolocation has settled
        // without a result; while geolocation is pending, its outcome decides instead.
        if (!locationResolved) {
            return
        }
        if (geoLocationInfo == null) {
            markFinished()
        }
    }

    private fun hasLocationPermission(): Boolean {
        // Below API level 23, permissions are granted at install time, so there is nothing to
        // check.
        return if (Build.VERSION.SDK_INT < 23) {
            true
        } else AppPermissions.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")
    }

    fun onBackPressed(): Boolean {
        // Returns false when onboarding is not running so the activity handles Back itself. While
        // it runs, Back acts as a choice and true is returned even if the current fragment matches
        // no branch.
        if (!this.started || this.finished) {
            return false
        }
        // The current fragment must be a BaseFragment, or the cast throws.
        val fragment = activity.fragment as BaseFragment
        DebugLog.logTagged("LocationOnboardingController", "onBackPressed: " + fragment.logTag)
        when (fragment) {
            is ExplanationFragment -> onExplanationNext()
            is ConfirmationFragment -> onConfirmationNo()
            is LocationDetectingFragment -> {
                if (ipLocation != null) {
                    continueWithIpLocation()
                } else {
                    markFinished()
                }
            }
        }
        return true
    }

    val isFinished: Boolean
        get() = finished

    fun createInitialFragment(): Fragment {
        // Below API level 23 there is no runtime prompt, so the explanation screen is skipped.
        return if (Build.VERSION.SDK_INT < 23) {
            LocationDetectingFragment()
        } else ExplanationFragment()
    }

    fun onExplanationNext() {
        DebugLog.logTagged("LocationOnboardingController", "onExplanationNext")
        if (permissionRequested) {
            return
        }
        permissionRequested = true
        requestLocationPermission()
    }

    private fun requestLocationPermission() {
        val mainActivity = activity as MainActivity
        val helper = mainActivity.permissionsHelper
        // Only the first grant result is used. A null or empty array clears permissionRequested
        // and changes nothing else, so the user stays on the explanation screen and can press Next
        // again.
        helper.requestPermissionsWithCallback(LOCATION_PERMISSION_REQUEST, LocationPermissions.getRequiredPermissions(), object : PermissionResultCallback() {
            override fun onResult(grantResults: IntArray?) {
                permissionRequested = false
                if (grantResults != null) {
                    if (grantResults.size >= 1) {
                        onGeoLocationPermissionResult(grantResults[0])
                    }
                }
            }
        })
    }

    fun onGeoLocationPermissionResult(result: Int) {
        DebugLog.logTagged("LocationOnboardingController", "onGeoLocationPermissionResult: result=$result")
        if (result == PackageManager.PERMISSION_DENIED) {
            onGeoLocationPermissionDenied()
            return
        }
        // On grant, the detecting screen is shown and the manager is enabled. Geolocation starts
        // unless start() already launched a task because the permission was held earlier.
        showLocationDetectingFragment()
        locationManager.setEnabled(true)
        locationManager.flushPendingEvent()
        if (geoTask == null) startGeoLocationDetection()
    }

    fun onConfirmationNo() {
        DebugLog.logTagged("LocationOnboardingController", "onConfirmationNoK")
        markFinished()
    }

    fun onConfirmationOk() {
        DebugLog.logTagged("LocationOnboardingController", "onConfirmationOk")
        // A local copy allows the null check to smart-cast.
        val ipLocation = ipLocation
        if (ipLocation != null) {
            // Accepting the IP result disables the manager before saving it as the automatic home
            // location; the geo path leaves the enabled state unchanged.
            locationManager.setEnabled(false)
            locationManager.setAutoHomeInfo(ipLocation)
            locationManager.flushPendingEvent()
        }
        markFinished()
    }

    fun stop() {
        // finishedSignal listeners are removed first, so the cancellations below cannot reach
        // them; started and finished are left as they are.
        finishedSignal.removeAll()
        val ipTask = ipTask
        if (ipTask != null) {
            ipTask.cancel()
            ipTask.onFinishSignal.removeAll()
        }
        cancelGeoLocationTask()
    }

    private fun onGeoLocationPermissionDenied() {
        DebugLog.logTagged("LocationOnboardingController", "onGeoLocationPermissionDenied")
        locationResolved = true
        continueWithIpLocation()
    }

    private fun onGeoLocationTaskFinished(task: GeoLocationRequestTask) {
        // Geolocation is marked settled before the cancellation check, so even a cancelled task
        // lets a later IP result proceed.
        geoTask = null
        locationResolved = true
        DebugLog.logTagged("LocationOnboardingController", "onGeoLocationTaskFinished: cancelled=" + task.isCancelled + ", success=" + task.isSuccess)
        if (task.isCancelled) {
            return
        }
        if (!task.isSuccess) {
            continueWithIpLocation()
            return
        }
        // A successful task is expected to carry a location, and a null one throws here.
        val locationInfo = task.location ?: throw NullPointerException("locationInfo is null")
        geoLocationInfo = locationInfo
        DebugLog.logTagged("LocationOnboardingController", "onGeoLocationTaskFinished: locationId=" + locationInfo.serverLandscapeIdRaw)
        // After this success, a later IP result only records ipLocation, because
        // onIpLocationDetectedIfReady sees geoLocationInfo set and does nothing.
        locationManager.setAutoHomeInfo(locationInfo)
        locationManager.flushPendingEvent()
        markFinished()
    }

    private fun onIpLocationTaskFinished(task: LocationInfoDownloadTask) {
        DebugLog.logTagged("LocationOnboardingController", "onIpLocationTaskFinished: cancelled=" + task.isCancelled + ", success=" + task.isSuccess)
        if (task.isCancelled) {
            return
        }
        val locationInfo = task.primaryInfo
        // A failed task and a successful one with no primaryInfo are both treated as having no IP
        // result.
        if (!task.isSuccess || locationInfo == null) {
            finishIfLocationUnavailable()
            return
        }
        ipLocation = locationInfo
        DebugLog.logFormattedTagged("LocationOnboardingController", "onIpLocationDetected: %s", locationInfo.serverLandscapeIdRaw)
        onIpLocationDetectedIfReady()
    }

    private fun onIpLocationDetectedIfReady() {
        // While geolocation is pending, the IP result waits in ipLocation; a later geo failure or
        // denial calls continueWithIpLocation, which picks it up.
        if (!locationResolved) {
            return
        }
        if (geoLocationInfo == null) {
            continueWithIpLocation()
        }
    }

    private fun showFragment(fragment: BaseFragment) {
        DebugLog.logTagged("LocationOnboardingController", "showOnboardingFragment: " + fragment.logTag)
        activity.showFragmentWithAnimation(fragment)
    }

    private fun showLocationDetectingFragment() {
        showFragment(LocationDetectingFragment())
    }

    private fun showConfirmationFragment() {
        showFragment(ConfirmationFragment())
    }

    companion object {
        /**
         * Request code that tags this permission request in permissionsHelper.
         */
        private const val LOCATION_PERMISSION_REQUEST = 22
    }

    init {
        // The vals declared at the top are assigned here, in the last initializer block.
        handler = SystemContext.requireInstance().handler
        locationManager = HostManager.getInstance().model.locationModel
        val context: Context = SystemContext.requireInstance().context
        this.context = context
    }
}
