/*
 * Callbacks for when a tile is requested and when its data arrives.
 */
package app.tile.repository;

import app.radar.tile.TileParams;

public interface TileListener {
    void onTileLoaded(TileData tileData);
    void onTileRequested(TileParams tileParams);
}
