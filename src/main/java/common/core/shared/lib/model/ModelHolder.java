package common.core.shared.lib.model;

import yo.lib.mp.model.location.LocationManager2;

/**
 * Holds the process's location model, made on first use.
 */
public class ModelHolder {
    private static LocationManager2 locationModel;

    public static synchronized LocationManager2 getLocationModel() {
        if (locationModel == null) {
            locationModel = new LocationManager2();
        }
        return locationModel;
    }
}
