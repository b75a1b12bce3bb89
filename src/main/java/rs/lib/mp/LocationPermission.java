/*
 * Reports whether location can be used, reading the process context from AppContext, so setContext
 * must have run first.
 */
package rs.lib.mp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import util.MemoryInfo;

/**
 * Location settings and permission check
 */
public final class LocationPermission {
    public static final LocationPermission INSTANCE = new LocationPermission();

    private LocationPermission() {
    }

    public final boolean hasLocationPermission() {
        Context context = AppContext.Companion.getContext();
        boolean isLocationEnabled = MemoryInfo.isLocationEnabled(context);
        // Below API 23 there are no runtime permissions, so only the location-enabled flag
        // decides; from 23 on, fine location must also be granted.
        if (Build.VERSION.SDK_INT >= 23 && (!isLocationEnabled || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        return isLocationEnabled;
    }
}
