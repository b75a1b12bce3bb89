/*
 * Supplies the shared LocationMonitor base with positions from Android's LocationManager.
 * createSource returns a one-shot provider that reads the cached last-known fixes of the passive
 * and network providers, plus GPS when high accuracy is requested, and hands the best one to
 * setLocation. startLocationUpdates registers one listener on those same providers, and each
 * incoming fix is dispatched only if isBetterLocation ranks it above the base's lastLocation. The
 * updatesRunning flag ties start and stop together: each throws when called in the wrong state, so
 * callers check the flag first. onAccuracyChanged restarts a running registration so the new
 * accuracy settings take effect.
 */
package k.a.o.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import rs.lib.mp.Crashlytics
import rs.lib.mp.Log2
import rs.lib.mp.RsError
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.location.GeoLocation
import rs.lib.mp.location.LocationMonitor
import rs.lib.mp.location.LocationProviderBase
import rs.lib.mp.time.Clock

class PureAndroidLocationMonitor(val myContext: Context) : LocationMonitor() {
    private val locationManager: LocationManager = myContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * One listener serves every provider registered in startLocationUpdates, so the single
     * removeUpdates call in stopLocationUpdates unregisters all of them together.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            Log2.info("onLocationChanged() (${location.latitude}, ${location.longitude}, acc=${location.accuracy}, provider=${location.provider}, time=${Clock.formatTime(location.time)})")
            val loc = GeoLocation(location)
            // Fixes that rank worse than the last dispatched location are dropped without any
            // event.
            if (!isBetterLocation(loc, this@PureAndroidLocationMonitor.lastLocation)) {
                Log2.info("NOT better location")
                return
            }
            this@PureAndroidLocationMonitor.dispatchLocation(loc)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            Log2.info("PureAndroidLocationMonitor.onStatusChanged(), provider=$provider, status=$status")
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }
    /**
     * Set to true before the providers are requested and cleared before removeUpdates; a caught
     * IllegalStateException during registration leaves it true.
     */
    private var updatesRunning = false

    override fun onAccuracyChanged() {
        // Does nothing unless updates are running, so an accuracy change made before monitoring
        // starts is picked up by the next startLocationUpdates.
        restartUpdates()
    }

    override fun onStartMonitoring() {
        startLocationUpdates()
    }

    override fun onStopMonitoring() {
        // stopLocationUpdates throws when updates are not running, so the flag is checked first.
        if (updatesRunning) {
            stopLocationUpdates()
        }
    }

    override fun createSource(): LocationProviderBase {
        val provider = object: LocationProviderBase() {
            @SuppressLint("MissingPermission")
            override fun doStart() {
                // The runtime check applies only from API 23; on denial the provider task ends
                // through errorFinish and setLocation is never called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (myContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        errorFinish(RsError("error", LocaleStrings.translate("Permission required")))
                        return
                    }
                }
                val providerNames = ArrayList<String>()
                providerNames.clear()
                // Order matters on ties: a later fix with equal time and accuracy is neither newer
                // nor more accurate, so the earlier provider's fix is kept.
                providerNames.add(LocationManager.PASSIVE_PROVIDER)
                providerNames.add(LocationManager.NETWORK_PROVIDER)
                if (isHighAccuracyRequested()) {
                    providerNames.add(LocationManager.GPS_PROVIDER)
                }

                // Stays null when no provider has a cached fix, and setLocation then receives
                // null.
                var location: GeoLocation? = null
                for (providerName in providerNames) {
                    val rawLocation = locationManager.getLastKnownLocation(providerName)
                    if (rawLocation != null) {
                        val loc: GeoLocation = GeoLocation(rawLocation)
                        // Each cached fix is compared with the best so far; the first non-null fix
                        // is always kept.
                        if (isBetterLocation(loc, location)) {
                            location = loc
                        }
                    }
                }
                // Called once, with the best cached fix across all providers.
                setLocation(location)
                done()
            }
        }
        return provider
    }

    override fun onStart() {
    }

    private fun restartUpdates() {
        if (updatesRunning) {
            // Stop comes first because startLocationUpdates throws while the flag is still set.
            stopLocationUpdates()
            startLocationUpdates()
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // On denial the error is dispatched and the method returns before the flag is set, so
        // onStopMonitoring later skips stopLocationUpdates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (myContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                val error = RsError("error", LocaleStrings.translate("Permission required"))
                Log2.info("startLocationUpdates(), error=$error")
                dispatchError(error)
                return
            }
        }
        if (updatesRunning) {
            throw IllegalStateException("location updates already running")
        }
        updatesRunning = true
        val criteria = Criteria()
        // Defaults are 500 m and 5 × 60 × 1000 = 300000 ms; high accuracy cuts the interval to
        // 5000 ms but keeps the 500 m distance, and test mode zeroes both so every update is
        // delivered.
        var minDistanceMeters = 500f
        var minTimeMillSec = 5 * 60 * 1000.toLong()
        if (isHighAccuracyRequested()) {
            criteria.accuracy = Criteria.ACCURACY_FINE
            minTimeMillSec = 5000.toLong()
        }
        else {
            criteria.accuracy = Criteria.ACCURACY_COARSE
        }
        if (testMode) {
            minTimeMillSec = 0
            minDistanceMeters = 0f
        }

        // The logged interval uses integer division, so 5000 ms shows as 5 and 300000 ms as 300.
        Log2.info("startLocationUpdates(), minTimeSec=${minTimeMillSec/1000}, minDistanceMeters=${minDistanceMeters}, criteria.accuracy=${criteria.accuracy}")
        try {
            // Only providers that are enabled at this moment are registered; one enabled later is
            // not picked up until the next restart.
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTimeMillSec, minDistanceMeters, locationListener)
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMillSec, minDistanceMeters, locationListener)
            }
            if (isHighAccuracyRequested() && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMillSec, minDistanceMeters, locationListener)
            }
        }
        catch (e: IllegalStateException) {
            Crashlytics.setInt("criteria.accuracy", criteria.accuracy)
            Crashlytics.recordException(e)
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopLocationUpdates() {
        Log2.info("stopLocationUpdates()")
        if (!updatesRunning) {
            throw IllegalStateException("location updates are not running")
        }
        updatesRunning = false
        locationManager.removeUpdates(locationListener)
    }

    /**
     * Ranks a candidate against the current best by time first: more than ten minutes newer wins
     * and more than ten minutes older loses. Inside that window accuracy decides, but only when
     * the candidate's accuracy is 500 or more; below 500 all three accuracy flags are false, so
     * any newer fix wins. Example: a current fix of 600 against a candidate of 900 that is 30 s
     * newer gives a delta of 300, which is significantly less accurate, so the result is false; a
     * 700 candidate gives a delta of 100 and wins only from the same provider.
     */
    fun isBetterLocation(location: GeoLocation, currentBestLocation: GeoLocation?): Boolean {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            Log2.info("currentBestLocation is null")
            return true
        }

        // Check whether the new location fix is newer or older
        val timeDelta = location.time - currentBestLocation.time
        val isSignificantlyNewer = timeDelta > TEN_MINUTES
        val isSignificantlyOlder = timeDelta < -TEN_MINUTES

        if (isSignificantlyNewer) {
            // If it's been more than ten minutes since the current location, use the new location
            Log2.info("significantlyNewer")
            return true
        } else if (isSignificantlyOlder) {
            Log2.info("significantlyOlder")
            return false
        }

        val isNewer = timeDelta > 0

        // Check whether the new location fix is more or less accurate
        val accuracyDelta = location.accuracy - currentBestLocation.accuracy
        // Accuracy deltas are ignored for candidates under this threshold.
        val isSmallAccuracy = location.accuracy < 500
        val isLessAccurate = accuracyDelta > 0 && !isSmallAccuracy
        val isMoreAccurate = accuracyDelta < 0 && !isSmallAccuracy
        val isSignificantlyLessAccurate = accuracyDelta > 200 && !isSmallAccuracy

        // Check if the old and new location are from the same provider
        val isFromSameProvider = location.nativeLocation.provider == currentBestLocation.nativeLocation.provider

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            Log2.info("moreAccurate")
            return true
        } else if (isNewer && !isLessAccurate) {
            Log2.info("newer and NOT lessAccurate")
            return true
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            Log2.info("newer and NOT significantlyLessAccurate and sameProvider")
            return true
        } else {
            Log2.info("else")
            return false
        }
    }

    companion object {
        /**
         * 600000 ms.
         */
        private const val TEN_MINUTES = 10 * 60 * 1000
    }
}
