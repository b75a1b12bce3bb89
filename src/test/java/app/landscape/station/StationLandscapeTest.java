package app.landscape.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.landscape.parts.TownLandscapeTest;
import app.sound.SoundEffect;
import kotlin.Lazy;
import rs.lib.mp.FloatRange;
import rs.lib.mp.display.DisplayObject;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.bench.BenchSeat;
import yo.lib.gl.town.bench.StreetBenchPart;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.train.Carriage;
import yo.lib.gl.town.train.DieselLocomotive;
import yo.lib.gl.town.train.GoodsVan;
import yo.lib.gl.town.train.Locomotive;
import yo.lib.gl.town.train.SteamerLocomotive;
import yo.lib.gl.town.train.Train;
import yo.lib.gl.ui.GlUi;

/**
 * The station landscape loads with its train track, whose trains (locomotives, carriages and goods vans) are built
 * from the station's train art and the steam engine's armature.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = app.gl.ShadowGles20.class)
public class StationLandscapeTest {
    private static final String STATION = "com.yowindow.station";

    private GlUi ui;
    private StationLandscape station;

    private void loop(BooleanSupplier done) throws InterruptedException {
        TownLandscapeTest.loop(ui, done);
    }

    /**
     * Loads the station with its sounds, as the main screen makes it (the locomotives' engines play), into
     * {@link #station}, and gives its track once it is attached, i.e. once the train art has loaded: a train runs
     * or one is due.
     */
    private TrainTrackPart loadTrack() throws Exception {
        ui = new GlUi();
        YoStage stage = TownLandscapeTest.loadLandscape(ui, STATION, true);
        station = (StationLandscape) stage.getLandscape();
        TrainTrackPart track = ui.gl.run(() -> track(station));
        assertNotNull(track);
        loop(() -> track.getCurrentTrain() != null || track.getNextTrainTime() != -1);
        return track;
    }

    private static TrainTrackPart track(StationLandscape station) {
        for (LandscapePart part : station.getLand().children.get(0).children) {
            if (part instanceof TrainTrackPart) return (TrainTrackPart) part;
        }
        return null;
    }

    @Test
    public void aTrainComesToTheStation() throws Exception {
        TrainTrackPart track = loadTrack();
        assertEquals(STATION, station.info.getId());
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

    /**
     * The tank train (the "q" event) runs along the land at x 300, in the left half of the screen: its engine sounds
     * louder on the left than on the right.
     */
    @Test
    public void aLocomotiveInTheLeftHalfSoundsFromTheLeft() throws Exception {
        TrainTrackPart track = loadTrack();
        Locomotive engine = ui.gl.run(() -> {
            track.spawnTankTrain();
            Train train = track.getCurrentTrain();
            train.setX(300 * station.getView().getVectorScale());
            Locomotive locomotive = (Locomotive) train.getContainer().getChildren().get(0);
            locomotive.tick(16);
            return locomotive;
        });
        assertTrue(ui.gl.run(() -> engine.getTrain().getScreenX() < station.getView().getWidth() / 2));
        // the stereo volumes the engine's loop gives its sound pool
        Field delegate = Locomotive.class.getDeclaredField("engineSoundLoopDelegate");
        delegate.setAccessible(true);
        SoundEffect loop = (SoundEffect) ((Lazy<?>) delegate.get(engine)).getValue();
        Field left = SoundEffect.class.getDeclaredField("leftVolume");
        Field right = SoundEffect.class.getDeclaredField("rightVolume");
        left.setAccessible(true);
        right.setAccessible(true);
        assertTrue(left.getFloat(loop) + " > " + right.getFloat(loop), left.getFloat(loop) > right.getFloat(loop));
    }

    /** The steam a running train lets off (as on a tap) stops after its duration, while the train runs on. */
    @Test
    public void theSteamOfARunningTrainStops() throws Exception {
        TrainTrackPart track = loadTrack();
        Train train = ui.gl.run(() -> {
            track.spawnTankTrain();
            Train t = track.getCurrentTrain();
            t.releaseBoostStream(500L);
            for (int i = 0; i < 40; i++) {
                t.tick(16);
            }
            return t;
        });
        assertEquals(0, (int) ui.gl.run(train::getState));
        assertFalse(ui.gl.run(train::getReleasingBoostSteam));
    }

    /** Two men take the two seats of a station bench (as the station builds its second bench): one at each end of it. */
    @Test
    public void twoMenSitAtTheTwoEndsOfABench() throws Exception {
        ui = new GlUi();
        YoStage stage = TownLandscapeTest.loadLandscape(ui, STATION, true);
        StationLandscape station = (StationLandscape) stage.getLandscape();
        StationStreet street = ui.gl.run(station::getStreet);
        loop(() -> street.getMenController() != null);
        ui.gl.run(() -> {
            float vectorScale = street.getVectorScale();
            StreetBenchPart bench = new StreetBenchPart(street, street.getMenController().randomiseStreet(), "bench2", 170f, 2);
            bench.screenXRange = new FloatRange(489 * vectorScale, 512 * vectorScale);
            Man first = street.getMenController().getFactory().createMan("gentleman");
            Man second = street.getMenController().getFactory().createMan("woman");
            BenchSeat a = bench.reserveSeat(first);
            BenchSeat b = bench.reserveSeat(second);
            assertEquals(489 * vectorScale, Math.min(a.getX(), b.getX()), 0.001f);
            assertEquals(512 * vectorScale, Math.max(a.getX(), b.getX()), 0.001f);
            return null;
        });
    }
}
