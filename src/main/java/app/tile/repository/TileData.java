/*
 * Holds one map tile: its TileParams, encoded image bytes and a TileState, with checks for the
 * error, loaded and loading states. TileScaler builds its results through the two-argument
 * constructor, so derived tiles start as loaded. TileImages reads params and data straight from
 * the public fields.
 */
package app.tile.repository;

import app.radar.tile.TileParams;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TileData {
    public static final TileDataCompanion Companion = new TileDataCompanion(null);

    /**
     * Pixel side of a tile image; TileImages uses it for the stitched output, the decode buffer
     * and the scaled crop.
     */
    public static int TILE_SIZE = 256;
    public long createdAt;

    public TileParams params;
    public long lastAccess;

    public byte[] data;

    public TileState state;

    /**
     * Throws on any null argument before a field is set; the passed state is the one that stays
     * stored.
     */
    public TileData(TileParams tileParams, TileState state, byte[] data) {
        Intrinsics.checkNotNullParameter(tileParams, "tileParams");
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(data, "data");

        this.params = tileParams;
        this.data = data;
        this.state = TileState.STATE_DEFAULT;
        this.state = state;
    }

    /**
     * Defaults to STATE_LOADED, for tiles whose bytes are already in hand.
     */
    public TileData(TileParams tileParams, byte[] data) {
        this(tileParams, TileState.STATE_LOADED, data);
    }

    public final boolean isError() {
        return this.state == TileState.STATE_ERROR;
    }

    public final boolean isLoaded() {
        return this.state == TileState.STATE_LOADED;
    }

    public final boolean isLoading() {
        return this.state == TileState.STATE_LOADING;
    }

    @Override
    public String toString() {
        // Reads data.length, which the constructors keep non-null.
        return "param=" + this.params + ",state=" + this.state + ",size=" + data.length;
    }

    public static final class TileDataCompanion {
        private TileDataCompanion() {
        }

        public TileDataCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
