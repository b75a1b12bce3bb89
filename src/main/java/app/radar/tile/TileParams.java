/*
 * Identifies a radar tile by its TileCoords, TimeMoment and RadarLayer, and carries a mutable
 * highRes flag that RadarTileProvider sets and TileStateMapper reads. Equality uses the
 * coordinates and time only, so the same tile in two layers compares equal. hashCode uses the
 * coordinates only, which stays consistent with that equality.
 */
package app.radar.tile;

import kotlin.jvm.internal.Intrinsics;

/**
 * Full parameters identifying a radar tile: x, y, zoom, time moment,
 * and the radar layer it belongs to.
 */
public class TileParams {
    private final RadarLayer api;
    private final TimeMoment timeMoment;
    private final TileCoords baseParams;
    private boolean highRes;

    public TileParams(TileCoords baseTileParams, TimeMoment timeMoment, RadarLayer api) {
        Intrinsics.checkNotNullParameter(baseTileParams, "baseTileParams");
        Intrinsics.checkNotNullParameter(timeMoment, "timeMoment");
        Intrinsics.checkNotNullParameter(api, "api");
        this.baseParams = baseTileParams;
        this.timeMoment = timeMoment;
        this.api = api;
    }

    public final RadarLayer getApi() { return this.api; }

    public final TileCoords getBaseParams() { return this.baseParams; }

    public final TimeMoment getTimeMoment() { return this.timeMoment; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof TileParams) {
            TileParams tp = (TileParams) other;
            // The layer and the highRes flag are left out, so params that differ only in those
            // count as equal.
            return Intrinsics.areEqual(this.baseParams, tp.baseParams)
                    && Intrinsics.areEqual(this.timeMoment, tp.timeMoment);
        }
        return false;
    }

    public final int getTileX() { return this.baseParams.getTileX(); }

    public final int getTileY() { return this.baseParams.getTileY(); }

    public final int getZoom() { return this.baseParams.getZoom(); }

    public final boolean isHighRes() { return this.highRes; }

    public final void setHighRes(boolean highRes) { this.highRes = highRes; }

    @Override
    public int hashCode() {
        // Equal params always have equal coordinates, so their hashes match; the same tile at
        // different times shares a hash.
        return this.baseParams.hashCode();
    }

    @Override
    public String toString() {
        return this.baseParams + ", period=" + this.timeMoment.getLabel()
                + ", highRes=" + this.highRes + ", layerId=" + this.api.getIndex();
    }

    /**
     * Builds a fresh TileCoords from the three numbers and leaves highRes false.
     */
    public TileParams(int tileX, int tileY, int zoom, TimeMoment currentTimeMoment, RadarLayer api) {
        this(new TileCoords(tileX, tileY, zoom), currentTimeMoment, api);
        Intrinsics.checkNotNullParameter(currentTimeMoment, "currentTimeMoment");
        Intrinsics.checkNotNullParameter(api, "api");
    }

    /**
     * Creates a new TileCoords but shares the TimeMoment and RadarLayer instances with the source.
     * Unlike the other constructors, it also copies the highRes flag.
     */
    public TileParams(TileParams other) {
        this(other.getTileX(), other.getTileY(), other.getZoom(),
                other.timeMoment, other.api);
        Intrinsics.checkNotNullParameter(other, "params");
        this.highRes = other.highRes;
    }
}
