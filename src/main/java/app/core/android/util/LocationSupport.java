package app.core.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import app.core.SystemContext;
import util.AppPermissions;
import util.MemoryInfo;

/**
 * What the device offers for finding its location: location hardware, enabled location
 * providers, and the app's permission.
 */
public final class LocationSupport {
    public static final boolean hasLocationSupport = SystemContext.getInstance() != null
            && hasLocationFeature(SystemContext.getInstance().getContext());

    private LocationSupport() {
    }

    private static boolean hasLocationFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    /**
     * True when the device has location hardware and a location provider service.
     */
    public static boolean hasLocationServices(Context context) {
        return hasLocationFeature(context) && context.getSystemService(Context.LOCATION_SERVICE) instanceof LocationManager;
    }

    public static boolean isLocationEnabled(Context context) {
        return MemoryInfo.isLocationEnabled(context);
    }

    public static boolean hasPermission(Context context, String permission) {
        return AppPermissions.hasPermission(context, permission);
    }
}
