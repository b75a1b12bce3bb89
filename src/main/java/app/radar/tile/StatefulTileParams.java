/*
 * Adds a TileState to a TileParams. The coordinates, time moment and layer are taken from an
 * existing TileParams, but its highRes flag is not copied and stays false.
 */
package app.radar.tile;

import app.tile.repository.TileState;

import kotlin.jvm.internal.Intrinsics;

/**
 * [TileParams] with an attached [TileState].
 */
public final class StatefulTileParams extends TileParams {
    private TileState state;

    public StatefulTileParams(TileParams tileParams, TileState state) {
        super(tileParams.getBaseParams(), tileParams.getTimeMoment(), tileParams.getApi());
        Intrinsics.checkNotNullParameter(tileParams, "tileParams");
        Intrinsics.checkNotNullParameter(state, "state");
        this.state = TileState.STATE_DEFAULT;
        this.state = state;
    }

    public final TileState getState() {
        return this.state;
    }

    @Override
    public String toString() {
        // Unlike the parent's format, this string shows the state and leaves out zoom, highRes and
        // the layer index.
        return "x=" + getTileX() + ", y=" + getTileY() + ", state=" + this.state
                + ", period=" + getTimeMoment().getLabel();
    }
}
