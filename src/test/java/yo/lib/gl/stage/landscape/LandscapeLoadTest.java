package yo.lib.gl.stage.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.bitmap.BitmapLoadTask;
import app.core.lib.model.server.ServerConfig;
import app.sound.SoundManager;
import app.landscape.seasonal.SeasonalLandscape;
import app.res.landscape.builtin.info.NativeLandscapes;
import rs.lib.mp.display.DisplayObject;
import server.StandInServer;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.ui.GlUi;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.Location3;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;

/**
 * J1's landscape: the home location's landscape (the village, the built-in default) is loaded on
 * the stage for the moment, and its parts follow the moment: the season page of its drawing and
 * the light on the house.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = app.gl.ShadowGles20.class)
public class LandscapeLoadTest {
    private static final String VILLAGE = "com.yowindow.village";

    private GlUi ui;

    /** Lets the loads hop between the worker threads, the main thread and the GL thread's frames. */
    private void loop(BooleanSupplier done) throws InterruptedException {
        testing.MainLooperWait.until(() -> ui.gl.run(done::getAsBoolean), ui.gl::drawFrame);
    }

    private static LocationSelector prague() throws Exception {
        String url = StandInServer.start().baseUrl;
        ServerConfig.serverUrl = url;
        ServerConfig.locationServerUrl = url;
        String prague = "gn:3067696";
        LocationInfoDownloadTask info = new LocationInfoDownloadTask(new Location3(prague));
        info.start();
        testing.MainLooperWait.until(info::isFinished);
        // the host starts the location manager (its minute timer drives the live weather)
        LocationManager2 manager = new LocationManager2();
        manager.start();
        LocationSelector location = new LocationSelector(manager, "test");
        location.select(prague);
        return location;
    }

    private static void at(YoStage stage, int month, int day, int utcHour) {
        stage.getModel().moment.setTimeZone(0);
        stage.getModel().moment.setLocalTimeMs(LocalDateTime.of(2026, month, day, utcHour, 0).toInstant(ZoneOffset.UTC).toEpochMilli());
        stage.getModel().moment.dispatchChange();
        stage.getModel().apply();
    }

    private static float brightness(DisplayObject dob) {
        float[] t = dob.getColorTransform();
        return t == null ? 3f : t[0] + t[1] + t[2];
    }

    private static SpriteTreeSeasonBook seasonBook(Landscape landscape) {
        return (SpriteTreeSeasonBook) landscape.getLand().children.get(0);
    }

    @Test
    public void theVillageLoadsItsPartsForTheMomentAndFollowsTheSeasonAndTheLight() throws Exception {
        // pictures are decoded by Android (the native PNG reader isn't there off the device)
        BitmapLoadTask.enablePngLoading = false;
        ui = new GlUi();
        LocationSelector location = prague();
        YoStage stage = ui.gl.run(() -> {
            // the built-in village, as the landscape repository registers it
            for (NativeLandscapes.Descriptor d : NativeLandscapes.descriptors()) {
                if (d.getId().equals(VILLAGE)) LandscapeInfoCollection.put(NativeLandscapes.createInfo("landscape", d));
            }
            // the stage with its sounds, as the main screen makes it
            SoundManager sounds = new SoundManager(RuntimeEnvironment.getApplication(), "sound");
            YoStage s = new YoStage(new MomentModel(location, "test"), ui.gl.renderer, sounds);
            ui.gl.stage().addChild(s);
            s.init();
            s.setSize(1000, 800);
            at(s, 6, 21, 10);
            // the stage's own textures (sky, shared art) load first, as the app's preload does
            s.getTextureController().requestLoadTask().start();
            return s;
        });
        loop(() -> stage.getTextureController().requestLoadTask().isFinished());
        ui.gl.run(() -> {
            new YoStageLandscapeSelectTask(stage, VILLAGE).start();
            return null;
        });
        loop(() -> stage.getLandscapeOrNull() instanceof SeasonalLandscape && !stage.getLandscape().isSeasonLoading()
                && seasonBook(stage.getLandscape()).getSeasonId() != null);

        SeasonalLandscape village = (SeasonalLandscape) stage.getLandscape();
        assertEquals(VILLAGE, village.info.getId());
        assertEquals("summer", ui.gl.run(() -> seasonBook(village).getSeasonId()));
        DisplayObject house = ui.gl.run(() -> village.house.dob);
        assertNotNull("the house is drawn from the season's page", house);
        float noon = ui.gl.run(() -> brightness(house));

        // a January night: the book turns to the winter page and the house stands in the dark
        ui.gl.run(() -> {
            at(stage, 1, 15, 23);
            return null;
        });
        loop(() -> "winter".equals(seasonBook(village).getSeasonId()) && village.house.dob != null);
        float night = ui.gl.run(() -> brightness(village.house.dob));
        assertTrue("night " + night + " is darker than noon " + noon, night < noon);
    }
}
