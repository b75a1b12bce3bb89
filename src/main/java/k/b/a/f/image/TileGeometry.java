/*
 * Converts between geographic coordinates and Web Mercator tile indices. tileRangeForRegion turns
 * a region's northeast and southwest corners into corner tiles. findTileForPoint walks the tiles
 * between those corners and tests each tile's bounds from tileBoxOf. tileBoxOf inverts the tile
 * math back to latitudes and longitudes. Tile y grows southwards, so the northeast corner gives
 * the smallest y.
 */
package k.b.a.f.image;

import app.radar.tile.TileCoords;

import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.map.LatLng2;
import rs.lib.mp.map.LatLngBounds2;

public final class TileGeometry {
    public static final TileGeometry INSTANCE = new TileGeometry();

    private TileGeometry() {
    }

    // Scans the tiles covering the visible region for the one that contains the point.
    public static final TileCoords findTileForPoint(LatLng2 geoPoint, LatLngBounds2 visibleRegion, int zoom) {
        Intrinsics.checkNotNullParameter(geoPoint, "geoPoint");
        Intrinsics.checkNotNullParameter(visibleRegion, "visibleRegion");
        TileRange range = tileRangeForRegion(visibleRegion, zoom);
        TileCoords northEastTile = range.getNorthEastTile();
        TileCoords southWestTile = range.getSouthWestTile();
        int maxX = northEastTile.getTileX();
        int x = southWestTile.getTileX();
        // x runs west to east from the southwest tile, and y runs north to south from the
        // northeast tile. If the southwest x exceeds the northeast x, as when a region wraps past
        // the antimeridian, nothing is scanned and null is returned.
        if (x <= maxX) {
           do {
              int y = northEastTile.getTileY();
              int maxY = southWestTile.getTileY();
              if (y <= maxY) {
                 while (true) {
                    if (INSTANCE.tileContains(geoPoint, x, y, zoom)) {
                       return new TileCoords(x, y, zoom);
                    }

                    // Checking for the last index before incrementing keeps maxY itself inside the
                    // scan.
                    if (y == maxY) {
                       break;
                    }

                    y++;
                 }
              }

              if (x == maxX) {
                 break;
              }

              ++x;
           } while(true);
        }

        return null;
    }

    // Web Mercator tile indices, clamped to the tile grid of the zoom level.
    private final TileCoords latLngToTile(double lat, double lon, int zoom) {
        // For zoom 1, n=2: lon 90 gives floor(270/360*2)=1, and lat 0 makes the log term 0, so
        // Y=floor(0.5*2)=1. Lon 180 or latitudes beyond the projection give indices outside
        // 0..n-1, which the clamps below pull back to the edge.
        int n = 1 << zoom;
        int X = (int) Math.floor((lon + 180) / 360 * n);
        double tan = Math.tan(Math.toRadians(lat));
        double cos = Math.cos(Math.toRadians(lat));
        // ln(tan φ + sec φ) divided by π is the Mercator y, which lies in -1..1 for latitudes
        // inside the projection.
        double log = Math.log(tan + 1.0D / cos) / Math.PI;
        int Y = (int) Math.floor((1.0D - log) / 2 * n);

        if (X < 0) {
            X = 0;
        }

        if (X >= n) {
            X = n - 1;
        }

        if (Y < 0) {
            Y = 0;
        }

        if (Y >= n) {
            Y = n - 1;
        }

        return new TileCoords(X, Y, zoom);
    }
    
     /**
      * Maps the region's two corners to tiles at this zoom; findTileForPoint treats the range as
      * inclusive at both ends.
      */
     public static final TileRange tileRangeForRegion(LatLngBounds2 mapRegion, int zoom) {
        Intrinsics.checkNotNullParameter(mapRegion, "mapRegion");
        LatLng2 northEast = mapRegion.getNortheast();
        LatLng2 southWest = mapRegion.getSouthwest();
        TileGeometry geometry = INSTANCE;
        TileCoords northEastTile = geometry.latLngToTile(northEast.getLatitude(), northEast.getLongitude(), zoom);
        TileCoords southWestTile = geometry.latLngToTile(southWest.getLatitude(), southWest.getLongitude(), zoom);
        return new TileRange(northEastTile, southWestTile);
    }

    /**
     * Passes the tile's southwest and then its northeast corner to LatLngBounds2, and leaves the
     * containment test to it.
     */
    private final boolean tileContains(LatLng2 geoPoint, int x, int y, int zoom) {
        TileBox tileBounds = tileBoxOf(x, y, zoom);
        LatLngBounds2 bounds = new LatLngBounds2(new LatLng2(tileBounds.getSouth(), tileBounds.getWest()), new LatLng2(tileBounds.getNorth(), tileBounds.getEast()));
        return bounds.contains(geoPoint);
    }

    /**
     * North comes from row y and south from row y+1 because rows grow southwards; west and east
     * come from columns x and x+1 in the same way.
     */
    public static final TileBox tileBoxOf(int x, int y, int zoom) {
        TileBox tileBox = new TileBox();
        TileGeometry geometry = INSTANCE;
        tileBox.setNorth(geometry.tileYToLat(y, zoom));
        tileBox.setSouth(geometry.tileYToLat(y + 1, zoom));
        tileBox.setWest(geometry.tileXToLng(x, zoom));
        tileBox.setEast(geometry.tileXToLng(x + 1, zoom));
        return tileBox;
    }

    private final double tileYToLat(int y, int zoom) {
       double n = Math.pow(2.0D, zoom);
       // Inverse of the Mercator row formula: y=0 gives about 85.05 degrees, y=n/2 gives 0, and
       // y=n gives about -85.05.
       return Math.toDegrees(Math.atan(Math.sinh(Math.PI - (double)y * (2.0D * Math.PI) / n)));
    }

    private final double tileXToLng(int x, int zoom) {
       double n = Math.pow(2.0D, zoom);
       // x=0 maps to -180 and x=n to 180; at zoom 2, x=1 gives -90.
       return (double)x / n * 360.0D - 180.0D;
    }

    /**
     * The cast truncates toward zero, so -1.7 becomes -1, and NaN becomes 0.
     */
    public static final int floatToInt(float value) {
        return (int)value;
    }

    /**
     * Mutable holder for a tile's edges in degrees; the fields stay 0 until tileBoxOf sets them.
     */
    public static final class TileBox {
        private double east;
        private double north;
        private double south;
        private double west;

        public final double getEast() {
            return this.east;
        }

        public final double getNorth() {
            return this.north;
        }

        public final double getSouth() {
            return this.south;
        }

        public final double getWest() {
            return this.west;
        }

        public final void setEast(double v) {
            this.east = v;
        }

        public final void setNorth(double v) {
            this.north = v;
        }

        public final void setSouth(double v) {
            this.south = v;
        }

        public final void setWest(double v) {
            this.west = v;
        }
    }
}
