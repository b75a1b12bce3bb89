/*
 * Pairs the corner tiles of a map region, as built by TileGeometry.tileRangeForRegion. For a
 * region that does not wrap, the northeast tile has the largest x and smallest y, and the
 * southwest tile has the smallest x and largest y. findTileForPoint scans between the two
 * inclusively.
 */
package k.b.a.f.image;

import app.radar.tile.TileCoords;

import kotlin.jvm.internal.Intrinsics;

public final class TileRange {
    private final TileCoords northEastTile;
    private final TileCoords southWestTile;

    public TileRange(TileCoords northEastTile, TileCoords southWestTile) {
        Intrinsics.checkNotNullParameter(northEastTile, "northEastTile");
        Intrinsics.checkNotNullParameter(southWestTile, "southWestTile");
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
