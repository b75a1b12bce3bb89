package k.b.a.f.image;

import app.radar.tile.TileCoords;

import kotlin.z.d.q;

/**
 * Tile indices at the corners of a map region; north-east has the largest x and the smallest y.
 */
public final class TileRange {
    private final TileCoords northEastTile;
    private final TileCoords southWestTile;

    public TileRange(TileCoords northEastTile, TileCoords southWestTile) {
        q.f(northEastTile, "northEastTile");
        q.f(southWestTile, "southWestTile");
        this.northEastTile = northEastTile;
        this.southWestTile = southWestTile;
    }

    public final TileCoords getNorthEastTile() {
        return this.northEastTile;
    }

    public final TileCoords getSouthWestTile() {
        return this.southWestTile;
    }
}
