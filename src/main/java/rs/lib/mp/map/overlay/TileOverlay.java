/*
 * Handle to a tile layer added through MapApi.addTileOverlay, for visibility, cache clearing and
 * removal.
 */
package rs.lib.mp.map.overlay;

public interface TileOverlay {
    void clearTileCache();
    void setVisible(boolean visible);
    boolean isVisible();
    void remove();
}
