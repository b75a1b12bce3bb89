/*
 * Rectangle on the map given by southwest and northeast corners; contains tests latitude as a
 * plain range and leaves longitude to a helper that allows wrapping.
 */
package rs.lib.mp.map;

public final class LatLngBounds2 {
    private final LatLng2 southwest;
    private final LatLng2 northeast;

    public final LatLng2 getSouthwest() {
        return this.southwest;
    }

    public final LatLng2 getNortheast() {
        return this.northeast;
    }

    // Handles bounds that cross the antimeridian
    private final boolean containsLongitude(double longitude) {
        if (this.southwest.getLongitude() <= this.northeast.getLongitude()) {
            return this.southwest.getLongitude() <= longitude && longitude <= this.northeast.getLongitude();
        } else {
            // Example: southwest longitude 170 and northeast -170 take this branch; 175 passes the
            // first test and -175 the second, while 0 fails both.
            return this.southwest.getLongitude() <= longitude || longitude <= this.northeast.getLongitude();
        }
    }

    public final boolean contains(LatLng2 point) {
        double latitude = point.getLatitude();
        // Edges are inclusive, and latitude never wraps, so a southwest latitude above the
        // northeast one makes every point fail.
        return this.southwest.getLatitude() <= latitude && latitude <= this.northeast.getLatitude() && this.containsLongitude(point.getLongitude());
    }

    public LatLngBounds2(LatLng2 southwest, LatLng2 northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
