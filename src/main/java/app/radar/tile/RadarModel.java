/*
 * Drives a radar map screen. refresh() asks the tile factory for capabilities, and when they
 * arrive on the main looper the moments built by TimelineFactory are sorted, the moment flagged as
 * now is selected, and one TileOverlay per moment is added to the map with only the selected one
 * visible. The tile repository reports downloads back through the TileListener methods, which
 * update each overlay's loading state and the loading signals. play() steps through the moments
 * with delayed Runnables on the same handler. Callbacks from the task and the repository are
 * posted to that handler before they touch the overlays or dispatch signals.
 */
package app.radar.tile;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.radar.log.RadarLog;
import app.radar.request.RallelixTileFactory;
import app.radar.request.RequestManager;
import app.radar.timeline.cache.TileCache;
import app.tile.repository.TileCacheImpl;
import app.tile.repository.TileData;
import app.tile.repository.TileListener;
import app.tile.repository.TileRepository;
import app.tile.repository.TileState;
import k.b.a.f.image.TileGeometry;
import k.b.a.f.loader.TileTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import rs.lib.mp.map.CameraPosition2;
import rs.lib.mp.map.LatLng2;
import rs.lib.mp.map.LatLngBounds2;
import rs.lib.mp.map.MapApi;
import rs.lib.mp.map.overlay.TileOverlay;
import rs.lib.mp.map.overlay.TileOverlayOptions2;
import rs.lib.mp.x.EventListener;
import app.event.Signal;
import rs.weather.radar.rallelix.model.CapabilitiesData;

/**
 * The radar's model: loads the service's capabilities, builds the time line of the layer that
 * serves the location's country, keeps one tile overlay per time moment on the map (only the
 * selected one visible) and plays the moments one after another. Signals are dispatched on the
 * main thread.
 */
public final class RadarModel implements TileListener {
    /** How long one frame stays on screen during playback. */
    static final long FRAME_DELAY_MS = 500;
    /** How long loaded tiles are kept in the shared tile cache after the radar closes. */
    static final long CACHE_KEEP_TIME_MS = 10 * 60 * 1000;
    /**
     * Transparency given to every moment's overlay; the debug overlay is added with 0 instead.
     */
    static final float OVERLAY_TRANSPARENCY = 0.5f;

    public final Signal<Object> stateSignal = new Signal<>();
    public final Signal<Object> errorSignal = new Signal<>();
    public final Signal<String> loadingStartedSignal = new Signal<>();
    public final Signal<Object> loadingFinishedSignal = new Signal<>();
    /** The index of the moment that playback moved to. */
    public final Signal<Integer> frameIndexSignal = new Signal<>();
    public final Signal<Object> frameChangedSignal = new Signal<>();
    public final Signal<Object> playbackFinishedSignal = new Signal<>();
    public final DebugOptions debugOptions = new DebugOptions();

    /**
     * Dispatched after each tile result is handled, whether the tile loaded or failed.
     */
    private final Signal<Object> onTilesChanged = new Signal<>();
    /**
     * Dispatched after each successful refresh has replaced the time line and the overlays.
     */
    private final Signal<Object> onTimesChanged = new Signal<>();

    private final MapApi map;
    private final RadarLayer layer;
    private final int apiVersion;
    private final RallelixTileFactory tileFactory;
    private final RequestManager requestManager = new RequestManager();
    private final TileRepository repository;
    /**
     * One registry shared by the providers of all moments.
     */
    private final TileStateRegistry tileStateRegistry = new TileStateRegistry();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One wrapper per moment of the current time line. Lookups by a tile's moment find a wrapper
     * only when that moment equals one of these keys.
     */
    private final Map<TimeMoment, TileOverlayWrapper> overlays = new HashMap<>();

    private List<TimeMoment> timeMoments = Collections.emptyList();
    /**
     * Stays -1 until the first time line is built; selectedMoment() treats any out-of-range value
     * as no selection.
     */
    private int selectedIndex = -1;
    private boolean playing;
    private boolean loading;
    private boolean disposed;
    /**
     * Starts at -1 so that the first camera event with any non-negative whole zoom reaches the
     * zoom action.
     */
    private int lastZoom = -1;
    private TileOverlay debugOverlay;
    private Function1<Object, Object> zoomChangeAction;
    /**
     * Kept as a single instance so that removeCallbacks can cancel a pending step.
     */
    private final Runnable playbackStep = this::nextFrame;

    public RadarModel(MapApi map, CountryCode locationCategory, int apiVersion, RallelixTileFactory tileFactory) {
        this.map = map;
        this.layer = layerFor(locationCategory);
        this.apiVersion = apiVersion;
        this.tileFactory = tileFactory;
        this.repository = new TileRepository(requestManager, tileFactory);
        this.repository.setListener(this);
        // The shared tile cache gets this screen's keep time and start time, and any pending clear
        // is cancelled so tiles still cached can be reused.
        TileCacheImpl.INSTANCE.setKeepTime(CACHE_KEEP_TIME_MS);
        TileCacheImpl.INSTANCE.setInitTime(System.currentTimeMillis());
        TileCacheImpl.INSTANCE.cancelClear();
        // This listener is unset again in dispose().
        map.setOnCameraChangeListener(new EventListener<CameraPosition2>() {
            @Override
            public void onEvent(CameraPosition2 position) {
                onCameraChanged(position);
            }
        });
    }

    /** The radar layer that covers a country; other places get the precipitation forecast. */
    static RadarLayer layerFor(CountryCode country) {
        // Canada and the United States both map to the North American radar; any country not
        // listed gets the forecast layer.
        switch (country) {
            case CANADA:
            case UNITED_STATES:
                return RadarLayer.RALLELIX_NA_RADAR;
            case EU:
                return RadarLayer.RALLELIX_EU_RADAR;
            case JAPAN:
                return RadarLayer.RALLELIX_JAPAN_RADAR;
            case AUSTRALIA:
                return RadarLayer.RALLELIX_AUSTRALIA_RADAR;
            default:
                return RadarLayer.RALLELIX_PRECIP_FORECAST;
        }
    }

    public RadarSource getSource() {
        return layer.getSource();
    }

    public List<TimeMoment> getTimeMoments() {
        return timeMoments;
    }

    public Signal<Object> getOnTilesChanged() {
        return onTilesChanged;
    }

    public Signal<Object> getOnTimesChanged() {
        return onTimesChanged;
    }

    public void setLoadingImage(byte[] bytes) {
        repository.setLoadingTileData(bytes);
    }

    public void setErrorImage(byte[] bytes) {
        repository.setErrorTileData(bytes);
    }

    /** Called with the new whole zoom level whenever the camera's zoom changes. */
    @SuppressWarnings("unchecked")
    public void setZoomChangeAction(Function1 action) {
        this.zoomChangeAction = action;
    }

    /** Loads the capabilities again and rebuilds the time line and the overlays. */
    public void refresh() {
        if (disposed) return;
        RadarLog.debug("YoRadar::RadarModel", "refresh: layer=%s, api=%d", layer, apiVersion);
        // The tag is only sent if loading was not already on.
        setLoading(true, "capabilities");
        TileTask<Object> task = tileFactory.loadCapabilities();
        task.changed.addListener(new EventListener<Boolean>() {
            @Override
            public void onEvent(Boolean event) {
                // The task's changed event may fire off the main thread. Posting moves the result
                // handling onto the main looper, where disposed is checked again.
                handler.post(() -> onCapabilitiesLoaded(task));
            }
        });
        requestManager.submitTask(task);
    }

    private void onCapabilitiesLoaded(TileTask<Object> task) {
        if (disposed) return;
        CapabilitiesData capabilities = task.isSuccess() ? (CapabilitiesData) task.getData() : null;
        List<TimeMoment> moments = capabilities == null ? null : TimelineFactory.INSTANCE.buildFromCapabilities(layer, capabilities);
        // A failed load and an empty time line both end loading and dispatch errorSignal, and they
        // return before removeOverlays, so the previous moments and overlays stay in place.
        if (moments == null || moments.isEmpty()) {
            RadarLog.error("YoRadar::RadarModel", "capabilities not loaded for %s", layer);
            setLoading(false, null);
            errorSignal.dispatch(null);
            return;
        }
        // The repository gets the new capabilities before any provider for the new moments exists.
        repository.setCapabilities(capabilities);
        removeOverlays();
        // The factory's list is copied before sorting, so it is not reordered.
        List<TimeMoment> sorted = new ArrayList<>(moments);
        Collections.sort(sorted, new SortKeyComparator<TimeMoment>());
        timeMoments = sorted;
        selectedIndex = 0;
        // The loop does not stop at the first match, so if several moments are flagged as now the
        // last one wins; if none is, moment 0 stays selected.
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).isNow) {
                selectedIndex = i;
            }
        }
        // Asked once per refresh and applied to every provider.
        boolean loadWhenHidden = map.isInvisibleOverlayTileLoadAllowed();
        for (int i = 0; i < sorted.size(); i++) {
            TimeMoment moment = sorted.get(i);
            boolean visible = i == selectedIndex;
            RadarTileProvider provider = new RadarTileProvider(repository, moment, moment.api, tileStateRegistry, null);
            provider.setLoadWhenHidden(loadWhenHidden);
            // Only the selected moment's overlay is created visible, so later switches via
            // showMoment flip just two overlays.
            TileOverlay tileOverlay = map.addTileOverlay(new TileOverlayOptions2(provider, OVERLAY_TRANSPARENCY, visible, moment.getLabel(), true));
            TileOverlayWrapper wrapper = new TileOverlayWrapper(moment.getLabel(), tileOverlay, true);
            provider.setOverlay(wrapper);
            overlays.put(moment, wrapper);
        }
        setLoading(false, null);
        onTimesChanged.dispatch(null);
        stateSignal.dispatch(null);
    }

    private void removeOverlays() {
        for (TileOverlayWrapper wrapper : overlays.values()) {
            wrapper.remove();
        }
        overlays.clear();
    }

    private void setLoading(boolean value, String tag) {
        // Dispatches only on a change, so a burst of tile requests sends one loadingStartedSignal,
        // carrying the first tag.
        if (loading == value) return;
        loading = value;
        if (value) {
            loadingStartedSignal.dispatch(tag);
        } else {
            loadingFinishedSignal.dispatch(null);
        }
    }

    private boolean hasLoadingTiles() {
        for (TileOverlayWrapper wrapper : overlays.values()) {
            if (wrapper.hasLoadingTiles()) return true;
        }
        return false;
    }

    /** Called by the repository when it starts a download; may come from a tile thread. */
    @Override
    public void onTileRequested(app.radar.tile.TileParams tileParams) {
        // Runs on the main looper. A moment with no wrapper, such as one from a time line replaced
        // since, is ignored.
        handler.post(() -> {
            TileOverlayWrapper wrapper = overlays.get(tileParams.getTimeMoment());
            if (disposed || wrapper == null) return;
            wrapper.onTileLoading(tileParams);
            setLoading(true, "tiles");
        });
    }

    /** Called by the repository when a tile is ready or failed; may come from a worker thread. */
    @Override
    public void onTileLoaded(TileData tileData) {
        handler.post(() -> {
            TileOverlayWrapper wrapper = overlays.get(tileData.params.getTimeMoment());
            if (disposed || wrapper == null) return;
            wrapper.onTileLoaded(tileData.params);
            // The map keeps the placeholder it got until the overlay's cache is cleared.
            if (wrapper.isVisible()) {
                wrapper.reset();
            } else {
                wrapper.setNeedsReset(true);
            }
            onTilesChanged.dispatch(null);
            // Loading ends only once no overlay of any moment still has a tile in flight.
            if (!hasLoadingTiles()) {
                setLoading(false, null);
            }
        });
    }

    private void onCameraChanged(CameraPosition2 position) {
        // The cast truncates, so a zoom of 5.9 gives 5 and the action fires only when a whole
        // level is crossed.
        int zoom = (int) position.getZoom();
        if (zoom == lastZoom) return;
        lastZoom = zoom;
        Function1<Object, Object> action = zoomChangeAction;
        if (action != null) action.invoke(zoom);
    }

    private TimeMoment selectedMoment() {
        return selectedIndex < 0 || selectedIndex >= timeMoments.size() ? null : timeMoments.get(selectedIndex);
    }

    /**
     * Expects a valid index, since timeMoments.get throws on a bad one. The new overlay is shown
     * before the previous one is hidden, and nothing is hidden when both are the same moment.
     */
    private void showMoment(int index) {
        TimeMoment previous = selectedMoment();
        selectedIndex = index;
        TileOverlayWrapper shown = overlays.get(timeMoments.get(index));
        if (shown != null) shown.show();
        if (previous != null && index != timeMoments.indexOf(previous)) {
            TileOverlayWrapper hidden = overlays.get(previous);
            if (hidden != null) hidden.hide();
        }
    }

    public void selectMoment(TimeMoment moment) {
        int index = timeMoments.indexOf(moment);
        // Moments outside the time line and the moment already selected are ignored.
        if (index < 0 || index == selectedIndex) return;
        showMoment(index);
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Plays the moments from the selected one on (from the first when at the last). */
    public void play() {
        // With fewer than two moments there is nothing to step through.
        if (timeMoments.size() < 2 || disposed) return;
        // At the last moment playback rewinds: with 5 moments and index 4 selected, moment 0 is
        // shown and announced at once, and moment 1 follows after 500 ms.
        if (selectedIndex >= timeMoments.size() - 1) {
            showMoment(0);
            frameIndexSignal.dispatch(0);
            frameChangedSignal.dispatch(null);
        }
        playing = true;
        // Removing the pending step first keeps a second play() from queuing two steps.
        handler.removeCallbacks(playbackStep);
        handler.postDelayed(playbackStep, FRAME_DELAY_MS);
    }

    private void nextFrame() {
        // Guards against a step that was already posted before a pause.
        if (!playing) return;
        int index = selectedIndex + 1;
        // Catches a time line that shrank while playing; normally playback ends at the check
        // below.
        if (index >= timeMoments.size()) {
            playing = false;
            playbackFinishedSignal.dispatch(null);
            return;
        }
        showMoment(index);
        frameIndexSignal.dispatch(index);
        frameChangedSignal.dispatch(null);
        // With moments 0 to 3 and index 1 selected, the steps show 2 and then 3; on 3 playback
        // ends and nothing more is posted.
        if (index >= timeMoments.size() - 1) {
            playing = false;
            playbackFinishedSignal.dispatch(null);
            return;
        }
        handler.postDelayed(playbackStep, FRAME_DELAY_MS);
    }

    public void pause() {
        playing = false;
        handler.removeCallbacks(playbackStep);
    }

    public void onSeekStart() {
        pause();
    }

    public void onSeekStop() {
        RadarLog.debug("YoRadar::RadarModel", "onSeekStop: selected=%s", selectedMoment());
    }

    /** The tile of the selected moment under the point, at the camera's zoom, with its state. */
    public StatefulTileParams findTileAt(LatLng2 point, LatLngBounds2 visibleBounds) {
        TimeMoment moment = selectedMoment();
        if (moment == null) return null;
        // Truncated the same way as in onCameraChanged, so the tile lookup uses the whole zoom
        // level.
        int zoom = (int) map.getCameraPosition().getZoom();
        TileCoords coords = TileGeometry.findTileForPoint(point, visibleBounds, zoom);
        if (coords == null) return null;
        TileParams params = new TileParams(coords, moment, moment.api);
        TileData tile = repository.getTile(params);
        // A tile the repository does not hold is reported with STATE_DEFAULT.
        return new StatefulTileParams(params, tile == null ? TileState.STATE_DEFAULT : tile.state);
    }

    /** Drops the tile from the cache and lets the map ask for it again. */
    public void retryTile(StatefulTileParams tile) {
        // The tile is invalidated before the reset, so the map's next request reaches the
        // repository without the old entry.
        repository.invalidateTile(tile);
        TileOverlayWrapper wrapper = overlays.get(tile.getTimeMoment());
        if (wrapper != null) wrapper.reset();
    }

    public void resetTiles() {
        // Clears the cache shared with other screens, not only this model's tiles.
        TileCacheImpl.INSTANCE.clearAndCancelTimer();
        for (TileOverlayWrapper wrapper : overlays.values()) {
            wrapper.reset();
        }
    }

    /** Shows or hides an overlay that marks every tile with its coordinates. */
    public void toggleDebugTiles() {
        if (debugOverlay != null) {
            debugOverlay.remove();
            debugOverlay = null;
            return;
        }
        debugOverlay = map.addTileOverlay(new TileOverlayOptions2(new TileCache(), 0f, true, "debug", false));
    }

    public void zoomIn() {
        CameraPosition2 position = map.getCameraPosition();
        map.moveCamera(position.getTarget(), (int) position.getZoom() + 1);
    }

    public void zoomOut() {
        CameraPosition2 position = map.getCameraPosition();
        // Clamped at zoom 0: from zoom 0.7 the cast gives 0, minus 1 is -1, and the clamp returns
        // 0.
        map.moveCamera(position.getTarget(), Math.max(0, (int) position.getZoom() - 1));
    }

    public void dumpState() {
        RadarLog.info("YoRadar::RadarModel", "layer=%s, selected=%s, playing=%b, tiles=%d, requests=%d",
                layer, selectedMoment(), playing, getTileCount(), getRequestCount());
        for (TimeMoment moment : timeMoments) {
            RadarLog.info("YoRadar::RadarModel", "%s: %s", moment, overlays.get(moment));
        }
    }

    public int getTileCount() {
        return TileCacheImpl.INSTANCE.size();
    }

    public int getRequestCount() {
        return requestManager.getPendingCount();
    }

    public void dispose() {
        // Set first, so that callbacks posted from tile threads after the handler is cleared still
        // return at their disposed check.
        disposed = true;
        pause();
        // Drops every queued runnable on this handler, including queued tile callbacks and a
        // posted capabilities result.
        handler.removeCallbacksAndMessages(null);
        map.setOnCameraChangeListener(null);
        removeOverlays();
        if (debugOverlay != null) debugOverlay.remove();
        repository.dispose();
        // Tiles that never loaded are dropped now; the loaded ones are kept for a while.
        TileCacheImpl.INSTANCE.removeWithCondition(new UnexpiredTileCondition());
        TileCacheImpl.INSTANCE.clearWhenExpired();
    }

    /** Switches of the radar's debug tools. */
    public static final class DebugOptions {
        public boolean enabled;
    }
}
