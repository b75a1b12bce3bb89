/*
 * Derives a tile from a coarser source tile and finds the source's params.
 */
package app.tile.repository;

import app.radar.tile.TileParams;

public interface TileDeriver {
    TileData deriveTile(TileParams targetParams, TileData sourceTile);

    TileParams parentParams(TileParams params, int targetZoom);
}
