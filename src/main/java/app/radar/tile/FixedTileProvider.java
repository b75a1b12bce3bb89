package app.radar.tile;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.map.overlay.TileProvider2;

/**
 * A [TileProvider2] that always returns the same tile bytes regardless of
 * coordinates.
 */
public final class FixedTileProvider implements TileProvider2 {
    /**
     * The same array instance is returned for every coordinate, so changing it changes all tiles.
     */
    private final byte[] tileBytes;

    public FixedTileProvider(byte[] tileBytes) {
        Intrinsics.checkNotNullParameter(tileBytes, "tileBytes");
        this.tileBytes = tileBytes;
    }

    @Override
    public byte[] getTile(int x, int y, int zoom) {
        // Coordinates are ignored.
        return this.tileBytes;
    }
}
