package app.landscape.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.bitmap.BitmapLoadTask;
import app.core.lib.model.server.ServerConfig;
import rs.lib.mp.cache.FontSpec;
import app.res.landscape.builtin.info.NativeLandscapes;
import app.sound.SoundManager;
import rs.lib.mp.display.DisplayObject;
import server.StandInServer;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.train.Carriage;
import yo.lib.gl.town.train.DieselLocomotive;
import yo.lib.gl.town.train.GoodsVan;
import yo.lib.gl.town.train.SteamerLocomotive;
import yo.lib.gl.town.train.Train;
import yo.lib.gl.ui.GlUi;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.Location3;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;

/**
 * The station landscape loads with its train track, whose trains (locomotives, carriages and goods vans) are built
 * from the station's train art and the steam engine's armature.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = app.gl.ShadowGles20.class)
public class StationLandscapeTest {
    private static final String STATION = "com.yowindow.station";

    private GlUi ui;

    private void loop(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !ui.gl.run(done::getAsBoolean); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ui.gl.drawFrame();
            Thread.sleep(10);
        }
        assertTrue("condition reached", ui.gl.run(done::getAsBoolean));
    }

    private static LocationSelector prague() throws Exception {
        String url = StandInServer.start().baseUrl;
        ServerConfig.serverUrl = url;
        ServerConfig.locationServerUrl = url;
        String prague = "gn:3067696";
        if (LocationInfoCollection.findInfo(prague) == null) {
            LocationInfoDownloadTask info = new LocationInfoDownloadTask(new Location3(prague));
            info.start();
            for (int i = 0; i < 500 && !info.isFinished(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        LocationManager2 manager = new LocationManager2();
        manager.start();
        LocationSelector location = new LocationSelector(manager, "test");
        location.select(prague);
        return location;
    }

    private static TrainTrackPart track(StationLandscape station) {
        for (LandscapePart part : station.getLand().children.get(0).children) {
            if (part instanceof TrainTrackPart) return (TrainTrackPart) part;
        }
        return null;
    }

    @Test
    public void aTrainComesToTheStation() throws Exception {
        BitmapLoadTask.enablePngLoading = false;
        ui = new GlUi();
        LocationSelector location = prague();
        YoStage stage = ui.gl.run(() -> {
            for (NativeLandscapes.Descriptor d : NativeLandscapes.descriptors()) {
                if (d.getId().equals(STATION)) LandscapeInfoCollection.put(NativeLandscapes.createInfo("landscape", d));
            }
            // the stage with its sounds, as the main screen makes it (the locomotives' engines play)
            SoundManager sounds = new SoundManager(RuntimeEnvironment.getApplication(), "sound");
            YoStage s = new YoStage(new MomentModel(location, "test"), ui.gl.renderer, sounds);
            ui.gl.stage().addChild(s);
            s.init();
            // the fonts of the stage's texts (the station's location label)
            s.smallFontStyle = s.mediumFontStyle = new FontSpec("sans-serif", 20);
            s.setSize(1000, 800);
            s.getModel().moment.setTimeZone(0);
            s.getModel().moment.setLocalTimeMs(LocalDateTime.of(2026, 6, 21, 8, 30).toInstant(ZoneOffset.UTC).toEpochMilli());
            s.getModel().apply();
            s.getTextureController().requestLoadTask().start();
            return s;
        });
        loop(() -> stage.getTextureController().requestLoadTask().isFinished());
        ui.gl.run(() -> {
            new YoStageLandscapeSelectTask(stage, STATION).start();
            return null;
        });
        loop(() -> stage.getLandscapeOrNull() instanceof StationLandscape && !stage.getLandscape().isSeasonLoading());
        StationLandscape station = (StationLandscape) stage.getLandscape();
        assertEquals(STATION, station.info.getId());
        TrainTrackPart track = ui.gl.run(() -> track(station));
        assertNotNull(track);
        // the track is attached once the train art has loaded: a train runs or one is due
        loop(() -> track.getCurrentTrain() != null || track.getNextTrainTime() != -1);
        // the scripted scene's passenger train: a steam engine (its armature from the station's skeleton) and its
        // carriages wait at the platform
        Train passenger = ui.gl.run(() -> {
            station.stationPart.start();
            return track.getCurrentTrain();
        });
        assertEquals("passenger", passenger.getType());
        List<DisplayObject> vans = ui.gl.run(() -> new ArrayList<>(passenger.getContainer().getChildren()));
        assertTrue(vans.get(0) instanceof SteamerLocomotive);
        assertTrue(vans.get(1) instanceof Carriage);
        assertTrue(vans.size() >= 4);
        // a tank train: a diesel locomotive and tank vans, each with its tank
        Train goods = ui.gl.run(() -> {
            track.spawnTankTrain();
            return track.getCurrentTrain();
        });
        assertEquals("goods", goods.getType());
        vans = ui.gl.run(() -> new ArrayList<>(goods.getContainer().getChildren()));
        assertTrue(vans.get(0) instanceof DieselLocomotive);
        assertTrue(vans.size() >= 4);
        for (DisplayObject van : vans.subList(1, vans.size())) {
            assertNotNull(ui.gl.run(() -> ((GoodsVan) van).getContainer().getChildByNameOrNull("tank")));
        }
    }
}
