/*
 * Converts between map coordinates and integer screen pixel positions in both directions.
 */
package rs.lib.mp.map;

public interface Projection {
    LatLng2 fromScreenLocation(ScreenPoint screenPoint);

    ScreenPoint toScreenLocation(LatLng2 latLng);
}
