/*
 * Builds load tasks over one RallelixSession: one kind fetches capabilities, the other fetches the
 * bytes of a single radar tile. Each load() stores its result with setData, sets success from
 * whether usable data came back, marks itself finished through setCancelled(true), then fires its
 * changed signal so listeners can read the result. When Flags.enabled is on, the public suppressed
 * flag forces tile loads to report failure, and a retried request may randomly lose its data.
 */
package app.radar.request;

import app.rallelix.web.RallelixSession;
import app.radar.tile.RadarLayer;
import app.radar.tile.TileParams;
import k.b.a.f.image.TileImages;
import k.b.a.f.loader.TileRequest;
import k.b.a.f.loader.TileTask;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;

import rs.lib.mp.Flags;
import app.event.Signal;
import rs.weather.radar.rallelix.model.CapabilitiesData;

/**
 * Creates [TileTask]s that fetch capabilities and tile data through a
 * [RallelixSession].
 *
 * @param rallelixClient client used to fetch capabilities and tile data.
 * @param decodeTiles if true, fetched tile bytes are passed through [TileImages#flattenToPng].
 */
public final class RallelixTileFactory {
    private final RallelixSession rallelixClient;
    private final boolean decodeTiles;
    /**
     * This is read inside load(), not when the task is created, so setting it also affects tasks
     * that were created earlier but have not run yet; it only takes effect when Flags.enabled is
     * on.
     */
    public boolean suppressed;

    public RallelixTileFactory(RallelixSession rallelixClient, boolean decodeTiles) {
        Intrinsics.checkNotNullParameter(rallelixClient, "rallelixClient");
        this.rallelixClient = rallelixClient;
        this.decodeTiles = decodeTiles;
    }

    public final TileTask<Object> loadCapabilities() {
        return new TileTask<Object>() {
            @Override
            public void load() {
                CapabilitiesData data = rallelixClient.getCapabilities();
                setData(data);
                // Capabilities count as a success whenever the session returns a non-null object;
                // no other check is made.
                setSuccess(data != null);
                setCancelled(true);
                Signal.dispatchDefault(changed, null, 1, null);
            }
        };
    }

    public final TileRequest createTileLoader(TileParams params) {
        Intrinsics.checkNotNullParameter(params, "params");
        RadarLayer layer = params.getApi();
        // The request works on its own copy, which keeps the caller's highRes flag, so later
        // changes to the caller's TileParams object do not reach it; the layer is read from the
        // original params.
        TileParams tileParams = new TileParams(params);

        return new TileRequest(tileParams) {
            private boolean retried;

            private boolean shouldDrop() {
                // nextInt(100) yields 0..99, and 30 of those values are below 30, so roughly 30
                // percent of calls return true.
                return Random.Default.nextInt(100) < 30;
            }

            @Override
            public void load() {
                byte[] bytes = rallelixClient.getTile(
                        tileParams.getTileX(),
                        tileParams.getTileY(),
                        tileParams.getZoom(),
                        layer.getIndex(),
                        tileParams.getTimeMoment().getTimeMillis()
                );

                // Null or empty responses skip decoding and keep their value, so they are reported
                // as failures further down.
                if (decodeTiles && bytes != null && bytes.length != 0) {
                    bytes = TileImages.INSTANCE.flattenToPng(bytes);
                }

                // The random drop only applies when both Flags.enabled and retried are true.
                if (Flags.enabled && retried) {
                    if (shouldDrop()) {
                        bytes = null;
                    }
                }
                if (Flags.enabled && suppressed) {
                    bytes = null;
                }

                setData(bytes);
                // An empty array is still stored as data but counts as a failure, the same as
                // null.
                setSuccess(bytes != null && bytes.length != 0);
                setCancelled(true);
                changed.dispatch(null);
            }
        };
    }
}
