/*
 * Value carried by a location selection event: the chosen id plus flags for home, current and
 * changed. The mask constructor fills defaults for the arguments whose bits are set.
 */
package yo.host.ui.location.organizer;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LocationSelection {
    public final boolean isCurrent;
    /**
     * Unlike the other fields, this one is not final and can be changed after construction.
     */
    public boolean isChanged;
    public final boolean isHome;
    public final String locationId;

    public LocationSelection() {
        // A mask of 15 sets all four bits (1, 2, 4, 8), so this builds a null id with every flag
        // false.
        this(null, false, false, false, 15, null);
    }

    public LocationSelection(String locationId, boolean isHome, boolean isCurrent, boolean isChanged) {
        this.locationId = locationId;
        this.isHome = isHome;
        this.isCurrent = isCurrent;
        this.isChanged = isChanged;
    }

    // Each set bit of mask replaces the matching argument with its default value.
    public LocationSelection(String locationId, boolean isHome, boolean isCurrent, boolean isChanged, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : locationId, (mask & 2) != 0 ? false : isHome, (mask & 4) != 0 ? false : isCurrent, (mask & 8) != 0 ? false : isChanged);
    }
}
