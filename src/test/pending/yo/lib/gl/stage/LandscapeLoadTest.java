package yo.lib.gl.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.lib.model.server.ServerConfig;
import app.res.landscape.builtin.info.NativeLandscapes;
import server.StandInServer;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.ui.GlUi;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.Location3;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;

/**
 * J1's landscape: the stage of a location (Prague, from the stand-in server) loads a built-in
 * landscape by its id, as the main screen asks, and the landscape's sky follows the moment.
 * Pending: textures load through ByteBufferUtil's native buffers, which have no Robolectric shadow
 * yet, and the moment's live weather needs the location manager's minute timer (made by start()).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = app.gl.ShadowGles20.class)
public class LandscapeLoadTest {
    private static void loop(GlUi ui, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ui != null) ui.gl.drawFrame();
            Thread.sleep(10);
        }
        assertTrue("condition reached", done.getAsBoolean());
    }

    @Test
    public void aBuiltInLandscapeLoadsOnTheStageAndItsSkyFollowsTheTime() throws Exception {
        GlUi ui = new GlUi();
        String url = StandInServer.start().baseUrl;
        ServerConfig.serverUrl = url;
        ServerConfig.locationServerUrl = url;
        String prague = "gn:3067696";
        LocationInfoDownloadTask info = new LocationInfoDownloadTask(new Location3(prague));
        info.start();
        loop(null, info::isFinished);
        LocationSelector location = new LocationSelector(new LocationManager2(), "test");
        location.select(prague);
        loop(null, () -> location.getSelectedInfo() != null);

        String village = "com.yowindow.village";
        YoStage stage = ui.gl.run(() -> {
            for (NativeLandscapes.Descriptor d : NativeLandscapes.descriptors()) {
                if (d.getId().equals(village)) LandscapeInfoCollection.put(NativeLandscapes.createInfo("landscape", d));
            }
            YoStage s = new YoStage(new MomentModel(location, "test"), ui.gl.renderer, null);
            ui.gl.stage().addChild(s);
            new YoStageLandscapeSelectTask(s, village).start();
            return s;
        });
        loop(ui, () -> ui.gl.run(() -> stage.getLandscapeOrNull() != null && stage.getLandscape().isInitialised()));

        ui.gl.run(() -> {
            Landscape landscape = stage.getLandscape();
            assertEquals(village, landscape.info.getId());
            assertEquals(stage, landscape.yostage);
            int noon = skyTopAt(stage, 11);
            int night = skyTopAt(stage, 23);
            assertNotEquals(noon, night);
            return null;
        });
    }

    /** The top colour of the landscape's sky at the given UTC hour of 21 June 2026. */
    private static int skyTopAt(YoStage stage, int utcHour) {
        stage.getModel().moment.setTimeZone(0);
        stage.getModel().moment.setLocalTime(LocalDateTime.of(2026, 6, 21, utcHour, 0).toInstant(ZoneOffset.UTC).toEpochMilli());
        stage.getModel().moment.dispatchChange();
        stage.getModel().apply();
        return stage.getLandscape().getView().getSkyModel().getGradient().get(0).color;
    }
}
