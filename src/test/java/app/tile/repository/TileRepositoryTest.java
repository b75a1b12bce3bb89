package app.tile.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import app.radar.request.RallelixTileFactory;
import app.radar.request.RequestManager;
import app.radar.tile.RadarLayer;
import app.radar.tile.TileParams;
import app.radar.tile.TimeMoment;
import app.rallelix.settings.RallelixCredentials;
import app.rallelix.web.RallelixSession;
import app.rallelix.web.RallelixWebClient;
import rs.lib.mp.download.HttpClientHolder;
import server.StandInServer;

/**
 * The tile repository's rules against the stand-in radar service: tiles above the base zoom come
 * from their base-zoom parent, tiles below the served zoom are stitched from their children, one
 * download per tile, failed tiles stay failed until invalidated, and the shared cache's lifetime.
 */
@RunWith(RobolectricTestRunner.class)
public class TileRepositoryTest {
    private final List<TileParams> requested = new ArrayList<>();
    /** Filled from the main thread and from Dispatchers.Default (tiles derived from a parent). */
    private final List<TileData> loaded = Collections.synchronizedList(new ArrayList<>());
    private RequestManager requestManager;
    private TileRepository repository;
    private TimeMoment moment;

    @Before
    public void setUp() throws Exception {
        String base = StandInServer.start().baseUrl + "/radar/";
        HttpClientHolder.client = new OkHttpClient();
        RallelixCredentials.INSTANCE.setCredentials(base, "radar-user", "radar-secret");
        RallelixSession session = new RallelixSession(new RallelixWebClient(base));
        requestManager = new RequestManager();
        repository = new TileRepository(requestManager, new RallelixTileFactory(session, false));
        repository.setCapabilities(session.getCapabilities());
        repository.setErrorTileData(new byte[]{1});
        repository.setListener(new TileListener() {
            @Override
            public void onTileLoaded(TileData tileData) {
                loaded.add(tileData);
            }

            @Override
            public void onTileRequested(TileParams tileParams) {
                requested.add(tileParams);
            }
        });
        TileCacheImpl.INSTANCE.clearAndCancelTimer();
        // a fixed frame time (a whole 10 minutes): the stand-in service draws any time
        moment = new TimeMoment(1_800_000_000_000L, RadarLayer.RALLELIX_NA_RADAR, true);
    }

    @After
    public void tearDown() {
        repository.dispose();
        TileCacheImpl.INSTANCE.clearAndCancelTimer();
    }

    /**
     * Runs what the repository hands to the main thread until done holds: every finished download
     * and every end of the derivation on Dispatchers.Default posts to the main looper, so this
     * blocks until the next post instead of sleeping. Fails only when nothing is posted for a minute.
     */
    private static void runUntil(BooleanSupplier done) {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        looper.idle();
        while (!done.getAsBoolean()) {
            looper.poll(60_000);
            assertTrue("nothing posted to the main thread for a minute", !looper.isIdle());
            looper.idle();
        }
    }

    /** Whether the repository reported a loaded tile for params (its listener's callback). */
    private boolean reportedLoaded(TileParams params) {
        synchronized (loaded) {
            for (TileData tile : loaded) {
                if (tile.params.equals(params) && tile.isLoaded()) {
                    return true;
                }
            }
        }
        return false;
    }

    private TileParams tile(int x, int y, int z, RadarLayer layer) {
        return new TileParams(x, y, z, moment, layer);
    }

    @Test
    public void tilesAboveTheBaseZoomAreCutFromOneDownloadOfTheirParent() throws Exception {
        TileParams child = tile(18, 24, 6, RadarLayer.RALLELIX_NA_RADAR);
        TileParams sibling = tile(19, 25, 6, RadarLayer.RALLELIX_NA_RADAR);

        assertTrue(repository.resolveTile(child).isLoading());
        assertTrue(repository.resolveTile(sibling).isLoading());
        assertEquals(1, requestManager.getPendingCount());
        TileParams parent = requested.get(1);
        assertEquals(4, parent.getZoom());
        assertEquals(4, parent.getTileX());
        assertEquals(6, parent.getTileY());

        // The derived tiles are cached on Dispatchers.Default before the listener hears of them (the
        // cache entry is briefly absent there, so it is read only after the callback).
        runUntil(() -> reportedLoaded(child) && reportedLoaded(sibling));
        assertTrue(repository.getTile(child).isLoaded());
        assertTrue(repository.getTile(sibling).isLoaded());
        TileData derived = repository.resolveTile(child);
        assertTrue(derived.isLoaded());
        assertEquals(6, derived.params.getZoom());
        assertEquals(1, requestManager.getPendingCount());
    }

    @Test
    public void tilesBelowTheServedZoomAreStitchedFromTheirChildren() throws Exception {
        TileParams world = tile(0, 0, 1, RadarLayer.RALLELIX_NA_RADAR);
        world.setHighRes(true);

        repository.resolveTile(world);
        assertEquals(4, requestManager.getPendingCount());
        runUntil(() -> reportedLoaded(world));
        assertTrue(repository.getTile(world).isLoaded());
        assertTrue(repository.resolveTile(world).data.length > 1);
        assertEquals(4, requestManager.getPendingCount());
    }

    @Test
    public void aFailedTileIsNotFetchedAgainUntilInvalidated() throws Exception {
        // a row past the grid's last, which the service refuses
        TileParams params = tile(4, 16, 4, RadarLayer.RALLELIX_NA_RADAR);
        params.setHighRes(true);

        repository.resolveTile(params);
        runUntil(() -> !loaded.isEmpty());
        assertTrue(repository.getTile(params).isError());
        TileData failed = repository.resolveTile(params);
        assertTrue(failed.isError());
        assertEquals(1, failed.data.length);
        assertEquals(1, requestManager.getPendingCount());

        repository.invalidateTile(params);
        repository.resolveTile(params);
        assertEquals(2, requestManager.getPendingCount());
    }

    /** The sign-in sends the password in the request body: no request URL, which servers and proxies log, holds it. */
    @Test
    public void theSignInKeepsThePasswordOutOfTheUrl() throws Exception {
        List<String> urls = new ArrayList<>();
        HttpClientHolder.client = new OkHttpClient.Builder().addInterceptor(chain -> {
            urls.add(chain.request().url().toString());
            return chain.proceed(chain.request());
        }).build();
        RallelixSession session = new RallelixSession(new RallelixWebClient(StandInServer.start().baseUrl + "/radar/"));
        assertNotNull(session.getCapabilities());
        assertEquals(2, urls.size());
        for (String url : urls) {
            assertFalse(url, url.contains("radar-secret"));
        }
    }

    @Test
    public void theCacheOutlivesAQuickReopenButNotTheKeepTime() {
        TileData tile = new TileData(tile(1, 1, 4, RadarLayer.RALLELIX_NA_RADAR), new byte[]{7});
        TileCacheImpl.INSTANCE.setKeepTime(60_000);
        long start = TileCacheImpl.INSTANCE.getInitTime() + 600_000;
        TileCacheImpl.INSTANCE.setInitTime(start);
        TileCacheImpl.INSTANCE.putTile(tile);

        TileCacheImpl.INSTANCE.setInitTime(start + 30_000);
        assertSame(tile, TileCacheImpl.INSTANCE.getTile(tile.params));
        assertEquals(start, TileCacheImpl.INSTANCE.getInitTime());

        TileCacheImpl.INSTANCE.setInitTime(start + 70_000);
        assertEquals(0, TileCacheImpl.INSTANCE.size());
        assertEquals(start + 70_000, TileCacheImpl.INSTANCE.getInitTime());
    }
}
