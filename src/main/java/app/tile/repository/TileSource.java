/*
 * Tile store contract: look up, put and evict tiles by their params.
 */
package app.tile.repository;

import app.radar.tile.TileParams;

public interface TileSource {
    TileData getTile(TileParams tileParams);

    void putTile(TileData tileData);

    void evictTile(TileParams tileParams);
}
