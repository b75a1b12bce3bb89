/*
 * Mutable record of what the properties screen did to one location: its id, and whether the home
 * location changed or the location was renamed.
 */
package yo.host.ui.location.properties;

import kotlin.jvm.internal.Intrinsics;

public final class LocationPropertiesResult {
    private boolean homeLocationChanged;
    /**
     * Empty until set, and setLocationId throws on null, so getLocationId never returns null.
     */
    private String locationId = "";
    private boolean locationRenamed;

    public final boolean getHomeLocationChanged() {
        return this.homeLocationChanged;
    }

    public final String getLocationId() {
        return this.locationId;
    }

    public final boolean getLocationRenamed() {
        return this.locationRenamed;
    }

    public final void setHomeLocationChanged(boolean homeLocationChanged) {
        this.homeLocationChanged = homeLocationChanged;
    }

    public final void setLocationId(String locationId) {
        Intrinsics.checkNotNullParameter(locationId, "<set-?>");
        this.locationId = locationId;
    }

    public final void setLocationRenamed(boolean locationRenamed) {
        this.locationRenamed = locationRenamed;
    }

    @Override
    public String toString() {
        // For id "a" that was renamed but did not change home, this gives "id=a,
        // homeChanged=false, renamed=true".
        return "id=" + this.locationId + ", homeChanged=" + this.homeLocationChanged + ", renamed=" + this.locationRenamed;
    }
}
