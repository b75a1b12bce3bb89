/*
 * Describes one request for location data: a fixed id, a list of landscape items and flags for
 * which parts to fetch. toString renders all of these for logging.
 */
package yo.lib.mp.model.location;

import java.util.ArrayList;
import java.util.List;

import yo.lib.mp.model.location.Location2.Landscape2;

public final class LocationRequest2 {
    private final String locationId;
    /**
     * Created empty and returned as-is by getLandscapeItems, so callers fill the list directly.
     */
    private final List<Landscape2> landscapeItems;
    public boolean all;
    private boolean server;
    private boolean landscape;
    private boolean stationInfo;

    public LocationRequest2(String id) {
        this.locationId = id;
        this.landscapeItems = new ArrayList<>();
    }

    public final String getLocationId() {
        return locationId;
    }

    public final boolean isLandscape() {
        return landscape;
    }

    public final List<Landscape2> getLandscapeItems() {
        return landscapeItems;
    }

    public final void setServer(boolean value) {
        server = value;
    }

    public final void setStationInfo(boolean value) {
        stationInfo = value;
    }

    @Override
    public String toString() {
        // Example: id "gn:1" with all and server set and no items gives "id=gn:1, all, server".
        // Each landscape item then adds a line of the form "shortId/version=N/name".
        String result = "id=" + locationId;
        if (all) {
            result += ", all";
        }

        if (server) {
            result += ", server";
        }

        if (landscape) {
            result += ", landscape";
        }

        if (stationInfo) {
            result += ", stationInfo";
        }

        if (landscapeItems.size() != 0) {
            result += ", landscapeItems...\n";
            for (Landscape2 landscapeItem : landscapeItems) {
                result += landscapeItem.getShortId() + "/version=" + landscapeItem.version + "/" + landscapeItem.name + "\n";
            }
        }

        return result;
    }
}
