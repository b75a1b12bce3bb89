/*
 * Drives a RadarModel the way a map screen would, against the local server from StandInServer.
 * open() resets the shared tile cache, points the HTTP client and credentials at the server, waits
 * until the map reports ready, centres the camera and refreshes the model. Each test waits for the
 * first state signal before reading the time moments. Playback is driven by advancing the paused
 * main looper one frame delay at a time, while listeners collect frame indices and the finish
 * event.
 */
package app.radar.tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.radar.request.RallelixTileFactory;
import app.rallelix.settings.RallelixCredentials;
import app.rallelix.web.RallelixSession;
import app.rallelix.web.RallelixWebClient;
import app.tile.repository.TileCacheImpl;
import app.tile.repository.TileData;
import rs.lib.mp.download.HttpClientHolder;
import rs.lib.mp.map.LatLng2;
import server.StandInServer;
import yo.host.map.YoGoogleMap;

/**
 * The radar model as RadarFragment drives it, on the map, against the stand-in radar service: it
 * builds the time line, the map gets the live frame's tiles around the location, and playback runs
 * through the frames to the last one (an unreachable service: RadarFragmentTest).
 */
@RunWith(RobolectricTestRunner.class)
public class RadarModelTest {
    /**
     * Collects every value the model's stateSignal emits; the tests use it only to know that
     * refresh has reported at least once.
     */
    private final List<Object> states = new ArrayList<>();

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        testing.MainLooperWait.until(condition);
    }

    /**
     * Reads the TileCacheImpl singleton rather than the model, so this holds once any path has
     * stored a loaded tile for that moment and its api.
     */
    private static boolean loaded(TimeMoment moment) {
        // the tile under New York at the map's zoom
        TileData tile = TileCacheImpl.INSTANCE.getTile(new TileParams(18, 24, 6, moment, moment.api));
        return tile != null && tile.isLoaded();
    }

    private RadarModel open(String path) throws Exception {
        // The cache is process-wide, so clearing it keeps tiles left by an earlier test from
        // satisfying loaded().
        TileCacheImpl.INSTANCE.clearAndCancelTimer();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String base = StandInServer.start().baseUrl + path;
        HttpClientHolder.client = new OkHttpClient();
        RallelixCredentials.INSTANCE.setCredentials(base, "radar-user", "radar-secret");
        YoGoogleMap map = new YoGoogleMap(activity);
        map.createMapFragment(android.R.id.content);
        List<Boolean> ready = new ArrayList<>();
        map.getOnMapReady().addListener(ready::add);
        map.loadMapAsync();
        // The camera may only move once the ready listener has added its value.
        waitFor(() -> !ready.isEmpty());
        map.moveCamera(new LatLng2(40.7128, -74.0060), 6);
        RadarModel model = new RadarModel(map, CountryCode.UNITED_STATES, 1,
                new RallelixTileFactory(new RallelixSession(new RallelixWebClient(base)), false));
        // The listener is added before refresh(), so the first state change is not missed.
        model.stateSignal.addListener(states::add);
        model.refresh();
        return model;
    }

    @Test
    public void showsTheLiveFrameAndPlaysToTheLast() throws Exception {
        RadarModel model = open("/radar/");
        waitFor(() -> !states.isEmpty());
        List<TimeMoment> moments = model.getTimeMoments();
        TimeMoment live = null;
        for (TimeMoment moment : moments) {
            // If several moments are flagged as now, the last one wins.
            if (moment.isNow) live = moment;
        }
        // Copied into an effectively final variable so the lambda can capture it.
        TimeMoment liveMoment = live;
        waitFor(() -> loaded(liveMoment));

        List<Integer> frames = new ArrayList<>();
        List<Object> finished = new ArrayList<>();
        model.frameIndexSignal.addListener(frames::add);
        model.playbackFinishedSignal.addListener(finished::add);
        model.play();
        // Each pass advances the paused main looper by one frame delay; the 100-pass cap lets a
        // playback that never finishes fail on the assert below instead of hanging.
        for (int i = 0; i < 100 && finished.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RadarModel.FRAME_DELAY_MS));
        }
        assertEquals(1, finished.size());
        // Playback starts one after the live frame and ends at the last index. For example, with 8
        // moments and live at index 5, the frames are 6 then 7.
        assertEquals(moments.size() - 1, (int) frames.get(frames.size() - 1));
        assertEquals(moments.indexOf(liveMoment) + 1, (int) frames.get(0));
        waitFor(() -> loaded(moments.get(moments.size() - 1)));
    }

    @Test
    public void selectingTheLastFrameDuringPlaybackEndsIt() throws Exception {
        RadarModel model = open("/radar/");
        waitFor(() -> !states.isEmpty());
        List<TimeMoment> moments = model.getTimeMoments();
        List<Object> finished = new ArrayList<>();
        model.playbackFinishedSignal.addListener(finished::add);
        model.play();
        // Selecting the last moment right after play(), so a single frame delay is enough for
        // playback to report its end.
        model.selectMoment(moments.get(moments.size() - 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RadarModel.FRAME_DELAY_MS));
        assertEquals(1, finished.size());
        assertFalse(model.isPlaying());
    }
}
