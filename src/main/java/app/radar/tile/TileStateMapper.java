package app.radar.tile;

import app.tile.repository.TileData;

import kotlin.jvm.internal.Intrinsics;

/**
 * Maps a [TileData] to a [TileState].
 * Used by [RadarTileProvider] to update the [TileStateRegistry].
 */
public final class TileStateMapper {
    /** Maps a [TileData] object to the corresponding [TileState] enum value. */
    public static final TileState toTileState(TileData tileData) {
        Intrinsics.checkNotNullParameter(tileData, "$this$toTileState");
        // Loaded is checked before error, so data that is both loaded and in error maps to a
        // loaded state.
        if (tileData.isLoaded() && tileData.params.isHighRes()) {
            return TileState.LOADED_HIGH_RES;
        }
        if (tileData.isLoaded() && !tileData.params.isHighRes()) {
            return TileState.LOADED_LOW_RES;
        }
        if (tileData.isError()) {
            return TileState.ERROR;
        }
        return tileData.isLoading() ? TileState.LOADING : TileState.DEFAULT;
    }
}
