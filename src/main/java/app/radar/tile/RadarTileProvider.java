/*
 * Serves tile bytes to a map overlay for one radar layer at one time moment. Each getTile call
 * builds a TileParams, notifies an optional request listener, then takes one of three paths. In
 * LOADING_TILES_ONLY mode it returns the repository's loading data. If the overlay is hidden and
 * hidden loading is off, it returns only what repository.getTile gives and flags the overlay for a
 * reset when that is nothing. Otherwise it asks the repository to resolve the tile and brings the
 * TileStateRegistry up to date with the mapped state. Missing data yields a zero-length array.
 */
package app.radar.tile;

import app.radar.log.RadarLog;
import app.tile.repository.TileData;
import app.tile.repository.TileRepository;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Flags;
import rs.lib.mp.map.overlay.TileProvider2;

/**
 * Tile provider for the radar overlay.
 * Delegates to [TileRepository] for tile data and updates
 * [TileStateRegistry] with the resulting tile state.
 */
public final class RadarTileProvider implements TileProvider2 {
    public static final Companion companion = new Companion(null);
    private final RadarLayer api;
    private final TileRepository tileRepository;
    private final TimeMoment timeMoment;
    private final TileStateRegistry tileStateRegistry;
    /**
     * This one zero-length array is created in the constructor and returned for every tile that
     * has no data.
     */
    private final byte[] emptyTile;
    private TileOverlayWrapper overlay;
    private Function1<? super Throwable, Unit> errorHandler;
    private Function1<? super TileParams, Unit> tileRequestListener;
    /**
     * Starts as true, so hidden overlays still fetch tiles until a caller turns this off.
     */
    private boolean loadWhenHidden;
    private TileLoadMode cacheMode;

    /** Modes for tile loading behavior. */
    public enum TileLoadMode {
        /** Return the repository's loading tile data instead of fetching tiles. */
        LOADING_TILES_ONLY,
        /** Load tiles normally. */
        ALLOW_ALL,
    }

    public RadarTileProvider(TileRepository myTileRepository, TimeMoment myTimeMoment, RadarLayer myApi, 
            TileStateRegistry tileStateRegistry, TileOverlayWrapper overlay) {
        Intrinsics.checkNotNullParameter(myTileRepository, "myTileRepository");
        Intrinsics.checkNotNullParameter(myTimeMoment, "myTimeMoment");
        Intrinsics.checkNotNullParameter(myApi, "myApi");
        Intrinsics.checkNotNullParameter(tileStateRegistry, "tileStateRegistry");
        this.tileRepository = myTileRepository;
        this.timeMoment = myTimeMoment;
        this.api = myApi;
        this.tileStateRegistry = tileStateRegistry;
        this.overlay = overlay;
        this.loadWhenHidden = true;
        this.cacheMode = TileLoadMode.ALLOW_ALL;
        this.emptyTile = new byte[0];
    }

    /** Default-argument constructor: bit 16 of defaultMask leaves the overlay null. */
    public RadarTileProvider(TileRepository tileRepository, TimeMoment timeMoment, RadarLayer api,
            TileStateRegistry tileStateRegistry, TileOverlayWrapper overlay, int defaultMask, DefaultConstructorMarker marker) {
        // Example: with defaultMask 16 the overlay is null whatever is passed; with mask 0 the
        // given overlay is used.
        this(tileRepository, timeMoment, api, tileStateRegistry, (defaultMask & 16) != 0 ? null : overlay);
    }

    public final void setErrorHandler(Function1<? super Throwable, Unit> handler) {
        this.errorHandler = handler;
    }

    /** @param loadWhenHidden if true, fetches tiles even when overlay is hidden. */
    public final void setLoadWhenHidden(boolean loadWhenHidden) {
        this.loadWhenHidden = loadWhenHidden;
    }

    public final void setOverlay(TileOverlayWrapper overlay) {
        this.overlay = overlay;
    }

    @Override
    public byte[] getTile(int x, int y, int zoom) {
        TileParams t = new TileParams(x, y, zoom, this.timeMoment, this.api);
        Function1<? super TileParams, Unit> listener = this.tileRequestListener;
        if (listener != null) listener.invoke(t);

        // This check comes after the listener call but before any visibility check, so in this
        // mode the registry is never updated.
        if (cacheMode == TileLoadMode.LOADING_TILES_ONLY) {
            return tileRepository.getLoadingTileData();
        }

        boolean visible;
        TileOverlayWrapper ovr = this.overlay;
        if (ovr != null) {
            visible = ovr.isVisible();
        } else {
            // With no overlay attached, the tile is treated as visible and is loaded normally.
            visible = true;
        }

        RadarLog.debug("RadarTileProvider", "getTile: %s for overlay %s", t, this.overlay);

        if (visible || loadWhenHidden) {
            // Only tiles at the repository's base zoom are flagged high-res, and TileStateMapper
            // then reports them as LOADED_HIGH_RES. For example, with base zoom 6, a request at
            // zoom 6 is high-res and one at zoom 7 stays low-res.
            if (tileRepository.getBaseZoom() == zoom) {
                t.setHighRes(true);
            }
        } else {
            // The hidden path calls getTile rather than resolveTile and returns without touching
            // the state registry.
            TileData tileData = tileRepository.getTile(t);
            if (tileData == null) {
                RadarLog.debug("RadarTileProvider", "getTile: skipping tile load. Overlay is invisible.");
                TileOverlayWrapper ovl = this.overlay;
                // Flags the overlay so that its next show() clears the tile cache, which lets the
                // map ask for this tile again.
                if (ovl != null) ovl.setNeedsReset(true);
                return this.emptyTile;
            }
            RadarLog.debug("RadarTileProvider", "getTile: state=%s", tileData.state);
            return tileData.data;
        }

        TileData tileData = tileRepository.resolveTile(t);
        // canParseTile is false only when verbose logging is on and the data is null; in that case
        // the call throws. Otherwise a null result is logged and the empty tile is returned.
        boolean canParseTile = (false || (Flags.verboseLogEnabled && tileData == null)) != true;
        if (!canParseTile) {
            throw new IllegalStateException(("getTile: tile data empty for " + t).toString());
        }
        if (tileData == null) {
            RadarLog.instance.error("RadarTileProvider", "getTile: tile data empty");
            return this.emptyTile;
        }

        // The registry is written only when the mapped state differs from the stored one. The
        // registry itself refuses invalid transitions, such as high-res going back to low-res, so
        // the stored state can stay as it was.
        if (this.tileStateRegistry.getState(t) != TileStateMapper.toTileState(tileData)) {
            this.tileStateRegistry.setState(t, TileStateMapper.toTileState(tileData));
        }

        RadarLog.debug("RadarTileProvider", "getTile: state=%s", tileData.state);
        return tileData.data;
    }

    public static final class Companion {
        private Companion() {
        }
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
