/*
 * Returns the location permissions to request. Fine plus background location is returned on API 29
 * (Q); only fine location is returned on API 30 (R) and above and below 29.
 */
package yo.host;

import android.Manifest;
import android.os.Build;

public class LocationPermissions {

    public static String[] getRequiredPermissions() {
        String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
        // R is tested first because the Q check is also true on R and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION };
        }
        return permissions;
    }
}
