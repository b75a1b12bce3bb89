/*
 * Wraps a TileOverlay and pairs a map of the tiles now loading, keyed by "x_y_zoom", with an
 * observable loaded flag. onTileLoading adds an entry and clears loaded; onTileLoaded removes the
 * entry and sets loaded once the map is empty. validate() runs after each of these and requires
 * loaded to be true exactly when the map is empty. show and hide switch the overlay's visibility,
 * and show clears the tile cache when needsReset has been set, either by a tile finishing while
 * shown or by RadarTileProvider skipping a hidden tile.
 */
package app.radar.tile;

import app.radar.log.RadarLog;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.map.overlay.TileOverlay;
import rs.lib.mp.observable.MutableValue;

/**
 * Wraps a [TileOverlay] and tracks the loading state of all tiles it contains.
 */
public final class TileOverlayWrapper {
    public static final Companion companion = new Companion(null);
    private final String id;
    private final TileOverlay tileOverlay;
    private MutableValue<Boolean> loaded;
    /**
     * The keys leave out the time moment and the layer, so tiles at the same coordinates but
     * different times share one entry.
     */
    private final Map<String, TileParams> loadingTileMap;
    private boolean shown;
    private boolean needsReset;

    public TileOverlayWrapper(String id, TileOverlay tileOverlay, boolean myLoaded) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(tileOverlay, "tileOverlay");
        this.id = id;
        this.tileOverlay = tileOverlay;
        this.loaded = new MutableValue<Boolean>(true);
        this.loadingTileMap = new HashMap<>();
        this.loaded.setCurrent(myLoaded);
    }

    private void setVisibleInternal(boolean visible) {
        this.tileOverlay.setVisible(visible);
    }

    private void validate() {
        // The first check fails when loaded is false and the map is empty; the second fails when
        // loaded is true and the map still has entries.
        if (!(this.loaded.getCurrent().booleanValue() || !this.loadingTileMap.isEmpty())) {
            throw new IllegalStateException(("Validation failed for " + this.id).toString());
        }
        if (this.loaded.getCurrent().booleanValue() && !this.loadingTileMap.isEmpty()) {
            throw new IllegalStateException(("Validation failed for " + this.id).toString());
        }
    }

    public final void hide() {
        RadarLog.debug("YoRadar::TileOverlayWrapper", "hide: " + this.id);
        setVisibleInternal(false);
    }

    public final MutableValue<Boolean> getLoaded() {
        return this.loaded;
    }

    public final boolean hasLoadingTiles() {
        return !this.loadingTileMap.isEmpty();
    }

    public final boolean isShown() {
        return this.shown;
    }

    public final boolean isVisible() {
        return this.tileOverlay.isVisible();
    }

    public final void remove() {
        this.tileOverlay.remove();
    }

    public final void reset() {
        RadarLog.debug("YoRadar::TileOverlayWrapper", "reset: " + this.id);
        this.tileOverlay.clearTileCache();
        this.needsReset = false;
    }

    public final void setNeedsReset(boolean needsReset) {
        this.needsReset = needsReset;
    }

    public final void onTileLoaded(TileParams tileParams) {
        Intrinsics.checkNotNullParameter(tileParams, "tileParams");
        // This is read before the removal, so it shows whether any loads were pending even when
        // this call empties the map.
        boolean wasLoading = !this.loadingTileMap.isEmpty();
        // Removing a key that is not in the map does nothing, so a repeated onTileLoaded for the
        // same tile leaves the map unchanged.
        this.loadingTileMap.remove(companion.tileKey(tileParams));

        if (this.loadingTileMap.isEmpty() && !this.loaded.getCurrent().booleanValue()) {
            this.loaded.setCurrent(true);
            RadarLog.debug("YoRadar::TileOverlayWrapper", "setTileLoaded: %s. All tiles loaded", tileParams.getTimeMoment());
        }
        // A tile that finishes after the overlay has been shown marks a reset, so the next show()
        // clears the cache and the new data gets drawn.
        if (this.shown && wasLoading) {
            this.needsReset = true;
        }
        validate();
    }

    public final void onTileLoading(TileParams params) {
        Intrinsics.checkNotNullParameter(params, "params");
        // Repeated calls for the same coordinates overwrite one entry, so a single onTileLoaded
        // clears it no matter how many loading calls came first.
        this.loadingTileMap.put(companion.tileKey(params), params);

        if (this.loaded.getCurrent().booleanValue()) {
            RadarLog.debug("YoRadar::TileOverlayWrapper", "setTileLoading: %s. Overlay loading ...", params.getTimeMoment());
        }
        // The flag is cleared after the put, so validate() sees a non-empty map together with
        // loaded false.
        this.loaded.setCurrent(false);
        validate();
    }

    public final void show() {
        // The flag is read before anything changes; the shown field is only set when the overlay
        // was not visible, and hide() does not clear it.
        boolean needsReset = this.needsReset;
        boolean shown = isVisible();
        RadarLog.debug("YoRadar::TileOverlayWrapper", "show: " + this.id + " visible=" + shown + ", needsReset=" + needsReset);
        if (!shown) {
            setVisibleInternal(true);
            this.shown = true;
        }
        // reset() clears the overlay's tile cache and sets needsReset back to false.
        if (needsReset) {
            reset();
        }
    }

    @Override
    public String toString() {
        return "loaded=" + this.loaded.getCurrent().booleanValue() + ",shown=" + this.shown + ",visible=" + isVisible() + ",loadingTileMap=" + this.loadingTileMap;
    }

    public static final class Companion {
        private Companion() {
        }

        /** Generates a map key from a tile's x, y, zoom coordinates. */
        public final String tileKey(TileParams tileParams) {
            Intrinsics.checkNotNullParameter(tileParams, "tileParams");
            // Example: tile x 3, y 5 at zoom 7 gives the key "3_5_7".
            return "" + tileParams.getTileX() + "_" + tileParams.getTileY() + "_" + tileParams.getZoom();
        }
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
