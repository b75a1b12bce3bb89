package app.core.android.util;

import android.content.Context;

/**
 * Whether the device can find its location by itself (location services present and switched on).
 */
public final class GeoLocationUtil {
    private GeoLocationUtil() {
    }

    public static boolean isGeoLocationAvailable(Context context) {
        return LocationSupport.hasLocationServices(context) && LocationSupport.isLocationEnabled(context);
    }
}
