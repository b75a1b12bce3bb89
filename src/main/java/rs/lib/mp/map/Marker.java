/*
 * Handle to a marker placed on the map, exposing its id and visibility.
 */
package rs.lib.mp.map;

public interface Marker {
    String getId();
    void setVisible(boolean bol);
}
