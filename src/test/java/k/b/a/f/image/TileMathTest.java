/*
 * Checks the radar's Web Mercator tile math: the tile at a zoom that holds a point inside a
 * region, a tile range clamped to the grid, parent and child tiles through TileScaler, and the
 * screen rectangle TileBounds gives for a tile. TileCoords are compared as x, y and zoom, with
 * rows counted from the north.
 */
package k.b.a.f.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.map.projection.TileBounds;
import app.radar.tile.RadarLayer;
import app.radar.tile.TileCoords;
import app.radar.tile.TileParams;
import app.radar.tile.TimeMoment;
import app.rallelix.settings.TileSettings;
import app.tile.repository.TileScaler;
import rs.lib.mp.map.LatLng2;
import rs.lib.mp.map.LatLngBounds2;
import rs.lib.mp.map.Projection;
import rs.lib.mp.map.ScreenPoint;

/** Web Mercator tile math of the radar: tiles under a point, region bounds, parent and child tiles, screen bounds. */
@RunWith(RobolectricTestRunner.class)
public class TileMathTest {
    private static final LatLng2 NEW_YORK = new LatLng2(40.7128, -74.0060);

    @Test
    public void findsTheTileUnderAPointInsideTheVisibleRegion() {
        LatLngBounds2 region = new LatLngBounds2(new LatLng2(35, -80), new LatLng2(45, -70));
        // At zoom 4 there are 16 columns, so x = floor((-74.006 + 180) / 360 × 16) = floor(4.71) =
        // 4. At zoom 6 there are 64 columns, so x = floor(18.84) = 18.
        assertEquals(new TileCoords(4, 6, 4), TileGeometry.findTileForPoint(NEW_YORK, region, 4));
        assertEquals(new TileCoords(18, 24, 6), TileGeometry.findTileForPoint(NEW_YORK, region, 6));
        TileGeometry.TileBox box = TileGeometry.tileBoxOf(18, 24, 6);
        // Cross-check: the latitude and longitude edges of tile (18, 24, 6) must hold New York
        // strictly inside.
        assertTrue(box.getSouth() < NEW_YORK.getLatitude() && NEW_YORK.getLatitude() < box.getNorth());
        assertTrue(box.getWest() < NEW_YORK.getLongitude() && NEW_YORK.getLongitude() < box.getEast());
        // a point outside the region's tiles has no tile
        assertNull(TileGeometry.findTileForPoint(new LatLng2(-33.9, 151.2), region, 6));
    }

    @Test
    public void regionTilesAreClampedToTheGrid() {
        // Zoom 3 has an 8×8 grid. Longitude 180 works out to column (180 + 180) / 360 × 8 = 8, one
        // past the edge, and comes back as 7. Latitudes of ±89 lie beyond the Mercator limit of
        // about ±85.05° and land on rows 0 and 7.
        TileRange range = TileGeometry.tileRangeForRegion(new LatLngBounds2(new LatLng2(-89, -180), new LatLng2(89, 180)), 3);
        assertEquals(new TileCoords(7, 0, 3), range.getNorthEastTile());
        assertEquals(new TileCoords(0, 7, 3), range.getSouthWestTile());
    }

    @Test
    public void parentAndChildTiles() {
        TimeMoment moment = new TimeMoment(0, RadarLayer.RALLELIX_NA_RADAR, true);
        TileParams child = new TileParams(13, 7, 6, moment, RadarLayer.RALLELIX_NA_RADAR);
        // Going from zoom 6 up to zoom 4 divides each index by 4: 13 / 4 = 3 and 7 / 4 = 1, which
        // gives (3, 1, 4).
        TileParams parent = new TileScaler().parentParams(child, 4);
        assertEquals(new TileCoords(3, 1, 4), parent.getBaseParams());

        // Going from zoom 2 down to zoom 4 gives 4 × 4 = 16 children. Columns run 1 × 4 to 7 and
        // rows 3 × 4 to 15, so the first child is (4, 12) and the last is (7, 15).
        List<TileParams> children = TileScaler.Companion.subdivide(new TileParams(1, 3, 2, moment, RadarLayer.RALLELIX_NA_RADAR), 4);
        assertEquals(16, children.size());
        assertEquals(new TileCoords(4, 12, 4), children.get(0).getBaseParams());
        assertEquals(new TileCoords(7, 15, 4), children.get(15).getBaseParams());
    }

    @Test
    public void tileScreenBoundsAreInsetByACell() {
        // the tile spans 256 px each way, north up
        Projection projection = new Projection() {
            @Override
            public LatLng2 fromScreenLocation(ScreenPoint point) {
                return null;
            }

            @Override
            public ScreenPoint toScreenLocation(LatLng2 latLng) {
                return new ScreenPoint((int) Math.round(latLng.getLongitude() / 180 * 256),
                        (int) Math.round(-latLng.getLatitude() / 85.0511 * 256));
            }
        };
        // At zoom 1, tile (1, 0) covers longitude 0 to 180 and latitude 0 to about 85.05°. On
        // screen that is x 0 to 256 and y -256 to 0, and each side is then inset by tileCellSize.
        RectF bounds = TileBounds.instance.tileBounds(projection, new TileCoords(1, 0, 1));
        int cut = TileSettings.tileCellSize;
        assertEquals(new RectF(cut, -256 + cut, 256 - cut, -cut), bounds);
    }
}
