package app.radar.tile;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;

/**
 * Registry that tracks the [TileState] of tiles.
 */
public final class TileStateRegistry {
    private final HashMap<String, TileState> myTileState;

    public TileStateRegistry() {
        this.myTileState = new HashMap<>();
    }

    /**
     * Builds a unique key for a tile based on its coordinates, time,
     * and layer.
     */
    private String createKey(TileParams tileParams) {
        // The key uses TimeMoment.toString(), which includes isNow. The same time with a different
        // isNow flag is a separate entry.
        return tileParams.getTileX() + ", " + tileParams.getTileY()
                + ", " + tileParams.getZoom() + ", " + tileParams.getTimeMoment()
                + ", " + tileParams.getApi().getIndex();
    }

    /** Returns the current state of the given tile. */
    public final TileState getState(TileParams tileParams) {
        Intrinsics.checkNotNullParameter(tileParams, "tileParams");
        TileState s = this.myTileState.get(createKey(tileParams));
        if (s == null) {
            s = TileState.DEFAULT;
        }
        Intrinsics.checkNotNullExpressionValue(s, "myTileState[createKey(ti…ms)] ?: TileState.DEFAULT");
        return s;
    }

    /**
     * Records a state change for the given tile. Invalid transitions
     * are reported and not recorded.
     */
    public final void setState(TileParams tileParams, TileState state) {
        Intrinsics.checkNotNullParameter(tileParams, "tileParams");
        Intrinsics.checkNotNullParameter(state, "state");
        String key = createKey(tileParams);
        TileState old = this.myTileState.get(key);
        if (old == null) {
            old = TileState.DEFAULT;
        }
        Intrinsics.checkNotNullExpressionValue(old, "myTileState[key] ?: TileState.DEFAULT");
        // Setting the current state again is a no-op and is never reported.
        if (old == state) {
            return;
        }
        // Leaving a loaded state for DEFAULT or ERROR, or leaving
        // LOADED_HIGH_RES for LOADING or LOADED_LOW_RES, is invalid.
        boolean invalid = (old == TileState.LOADED_HIGH_RES
                && (state == TileState.LOADING || state == TileState.LOADED_LOW_RES))
                || (old == TileState.LOADED_HIGH_RES && state == TileState.DEFAULT)
                || (old == TileState.LOADED_LOW_RES && state == TileState.DEFAULT)
                || (old == TileState.LOADED_LOW_RES && state == TileState.ERROR)
                || (old == TileState.LOADED_HIGH_RES && state == TileState.ERROR);
        String message = "Invalid state change " + old + " -> " + state;
        // With strict checks on, an invalid change throws; otherwise it is reported and the old
        // state stays.
        if (invalid) {
            if (Flags.extraFlag) {
                throw new IllegalStateException("Invalid state change " + old + " -> " + state);
            }
            Crashlytics.recordException(new IllegalStateException(message));
            return;
        }
        this.myTileState.put(key, state);
    }
}
