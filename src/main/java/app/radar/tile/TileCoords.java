/*
 * Holds a tile's x, y and zoom with value-based equality; the class has no setters. It serves as
 * the coordinate part of TileParams and as the input to TileBounds.
 */
package app.radar.tile;

/**
 * Tile coordinates: x, y, zoom level.
 */
public final class TileCoords {
    private int tileX;
    private int tileY;
    private int zoom;

    public TileCoords(int tileX, int tileY, int zoom) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;
    }

    public final int getTileX() {
        return this.tileX;
    }

    public final int getTileY() {
        return this.tileY;
    }

    public final int getZoom() {
        return this.zoom;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof TileCoords) {
            TileCoords tp = (TileCoords) other;
            return this.tileX == tp.tileX && this.tileY == tp.tileY && this.zoom == tp.zoom;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is the sum of the three values. Equal coordinates always hash the same, while
        // different ones can collide: (1, 2, 3) and (3, 2, 1) both give 6.
        return this.tileX + this.tileY + this.zoom;
    }

    @Override
    public String toString() {
        return "x=" + this.tileX + ", y=" + this.tileY + ", zoom=" + this.zoom;
    }
}
