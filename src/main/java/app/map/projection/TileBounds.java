/*
 * Turns a tile's x, y and zoom into its geographic box, projects the box's north-west and
 * south-east corners onto the screen, and returns the rectangle between them shrunk by a fixed
 * margin. A single shared instance does the work and it keeps no state between calls.
 */
package app.map.projection;

import android.graphics.RectF;

import app.rallelix.settings.TileSettings;
import app.radar.tile.TileCoords;
import k.b.a.f.image.TileGeometry;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.map.LatLng2;
import rs.lib.mp.map.Projection;
import rs.lib.mp.map.ScreenPoint;

/**
 * Computes the screen-space rectangle occupied by a map tile.
 */
public final class TileBounds {
    public static final TileBounds instance = new TileBounds();

    private TileBounds() {
    }

    public final RectF tileBounds(Projection mapProjection, TileCoords tileParams) {
        Intrinsics.checkNotNullParameter(mapProjection, "mapProjection");
        Intrinsics.checkNotNullParameter(tileParams, "tileParams");

        TileGeometry.TileBox tileBox = TileGeometry.tileBoxOf(
                tileParams.getTileX(),
                tileParams.getTileY(),
                tileParams.getZoom()
        );
        // The north-west corner gives the rectangle's left and top, and the south-east corner
        // gives its right and bottom, so the projected points are passed to RectF in that order.
        ScreenPoint topLeft = mapProjection.toScreenLocation(new LatLng2(tileBox.getNorth(), tileBox.getWest()));
        ScreenPoint bottomRight = mapProjection.toScreenLocation(new LatLng2(tileBox.getSouth(), tileBox.getEast()));

        // Inset the rect by tileCellSize on every side
        int cutSize = TileSettings.tileCellSize;
        // Example: with topLeft (100, 200), bottomRight (356, 456) and a cell size of 2, the
        // result is left 102, top 202, right 354, bottom 454.
        return new RectF(topLeft.getX() + cutSize, topLeft.getY() + cutSize,
                bottomRight.getX() - cutSize, bottomRight.getY() - cutSize);
    }
}
