/*
 * Gives the location monitor device fixes from the Android LocationManager, as a single last-known
 * fix through createSource or as continuous updates while monitoring runs. The provider is chosen
 * again on each call, so a change of requested accuracy restarts the updates with a new provider
 * and interval. Both paths need fine or coarse location permission and report a translated
 * "Permission required" error without it. Fixes are wrapped as GeoLocation before they are handed
 * on.
 */
package yo.host.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import rs.lib.mp.RsError
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.location.GeoLocation
import rs.lib.mp.location.LocationMonitor
import rs.lib.mp.location.LocationProviderBase

/**
 * The host's own location monitor: fixes come from the device's fused location provider where it
 * has one, otherwise from GPS (with high accuracy) or the network.
 */
class HostLocationMonitor(private val context: Context) : LocationMonitor() {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * True only while the listener is registered, so stopping and restarting act only on running
     * updates.
     */
    private var updatesRunning = false

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            dispatchLocation(GeoLocation(location))
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }

    private fun providerName(): String {
        // The fused provider is used on Android 12 (API 31) and later, when the device lists it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && locationManager.allProviders.contains(LocationManager.FUSED_PROVIDER)) {
            return LocationManager.FUSED_PROVIDER
        }
        // Without a fused provider, high accuracy picks GPS and otherwise the network provider.
        return if (isHighAccuracyRequested) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
    }

    private fun hasPermission(): Boolean {
        // Either coarse or fine permission is enough to go on.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    override fun createSource(): LocationProviderBase {
        // A one-shot source: it answers with the last cached fix and finishes, without waiting for
        // a new one.
        return object : LocationProviderBase() {
            @SuppressLint("MissingPermission")
            override fun doStart() {
                if (!hasPermission()) {
                    errorFinish(RsError("error", LocaleStrings.translate("Permission required")))
                    return
                }
                val raw = locationManager.getLastKnownLocation(providerName())
                // The last known location is null when the provider holds no cached fix, and the
                // source then finishes with no location.
                setLocation(if (raw == null) null else GeoLocation(raw))
                done()
            }
        }
    }

    override fun onStart() {
    }

    /**
     * Restarting applies the new provider and interval; stopped updates stay stopped.
     */
    override fun onAccuracyChanged() {
        if (updatesRunning) {
            stopUpdates()
            startUpdates()
        }
    }

    override fun onStartMonitoring() {
        startUpdates()
    }

    override fun onStopMonitoring() {
        if (updatesRunning) {
            stopUpdates()
        }
    }

    @SuppressLint("MissingPermission")
    private fun startUpdates() {
        if (!hasPermission()) {
            // Here the error is dispatched to listeners, while the one-shot source fails its task
            // instead.
            dispatchError(RsError("error", LocaleStrings.translate("Permission required")))
            return
        }
        val provider = providerName()
        // A disabled provider returns silently, leaving updatesRunning false, so onStopMonitoring
        // has nothing to remove.
        if (!locationManager.isProviderEnabled(provider)) return
        // High accuracy asks for a fix every 5 s, otherwise every 5 min; both at 500 m at least.
        val minTimeMs = if (isHighAccuracyRequested) 5000L else 5 * 60 * 1000L
        // The 500f is the minimum distance in metres between updates.
        locationManager.requestLocationUpdates(provider, minTimeMs, 500f, listener)
        updatesRunning = true
    }

    private fun stopUpdates() {
        locationManager.removeUpdates(listener)
        updatesRunning = false
    }
}
