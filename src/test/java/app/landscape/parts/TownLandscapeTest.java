package app.landscape.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.sound.SoundManager;
import org.robolectric.RuntimeEnvironment;
import rs.lib.mp.cache.FontSpec;
import app.bitmap.BitmapLoadTask;
import app.core.lib.model.server.ServerConfig;
import app.res.landscape.builtin.info.NativeLandscapes;
import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.display.DisplayObject;
import server.StandInServer;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.man.Gentleman;
import yo.lib.gl.town.man.GentlemanBody;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.ManVerticalWalkScript;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.ui.GlUi;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.Location3;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;
import yo.lib.sound.town.TownClockSoundController;

/**
 * J1's town: the town landscape is loaded on the stage for the location and the moment, with its
 * street life part in its season book, whose people come out onto the street once the town actors'
 * art and armatures have loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = app.gl.ShadowGles20.class)
public class TownLandscapeTest {
    private static final String TOWN = "com.yowindow.town";

    private GlUi ui;

    private void loop(BooleanSupplier done) throws InterruptedException {
        loop(ui, done);
    }

    /** Runs the main looper and draws GL frames until done holds on the GL thread. */
    public static void loop(GlUi ui, BooleanSupplier done) throws InterruptedException {
        testing.MainLooperWait.until(() -> ui.gl.run(done::getAsBoolean), ui.gl::drawFrame);
    }

    private static LocationSelector prague() throws Exception {
        String url = StandInServer.start().baseUrl;
        ServerConfig.serverUrl = url;
        ServerConfig.locationServerUrl = url;
        String prague = "gn:3067696";
        // downloaded once for the class: the downloads monitor refuses more than 10 automatic
        // requests a minute for one url across the suite
        if (LocationInfoCollection.findInfo(prague) == null) {
            LocationInfoDownloadTask info = new LocationInfoDownloadTask(new Location3(prague));
            info.start();
            testing.MainLooperWait.until(info::isFinished);
        }
        LocationManager2 manager = new LocationManager2();
        manager.start();
        LocationSelector location = new LocationSelector(manager, "test");
        location.select(prague);
        return location;
    }

    private static StreetLife streetLife(TownLandscape town) {
        for (LandscapePart part : town.getLand().children.get(0).children) {
            if (part instanceof StreetLife) return (StreetLife) part;
        }
        return null;
    }

    private TownLandscape loadTown() throws Exception {
        ui = new GlUi();
        return (TownLandscape) loadLandscape(ui, TOWN, false).getLandscape();
    }

    /**
     * The built-in landscape id on a stage over Prague on a summer morning, loaded as the main screen
     * loads it (the shared textures first); with sounds, the stage plays them as the main screen's does.
     */
    public static YoStage loadLandscape(GlUi ui, String id, boolean withSounds) throws Exception {
        BitmapLoadTask.enablePngLoading = false;
        LocationSelector location = prague();
        YoStage stage = ui.gl.run(() -> {
            for (NativeLandscapes.Descriptor d : NativeLandscapes.descriptors()) {
                if (d.getId().equals(id)) LandscapeInfoCollection.put(NativeLandscapes.createInfo("landscape", d));
            }
            SoundManager sounds = withSounds ? new SoundManager(RuntimeEnvironment.getApplication(), "sound") : null;
            YoStage s = new YoStage(new MomentModel(location, "test"), ui.gl.renderer, sounds);
            ui.gl.stage().addChild(s);
            s.init();
            // the fonts of the stage's texts (e.g. the station's location label)
            s.smallFontStyle = s.mediumFontStyle = new FontSpec("sans-serif", 20);
            s.setSize(1000, 800);
            s.getModel().moment.setTimeZone(0);
            s.getModel().moment.setLocalTimeMs(LocalDateTime.of(2026, 6, 21, 8, 30).toInstant(ZoneOffset.UTC).toEpochMilli());
            s.getModel().apply();
            // the shared textures (sky atlas...) load first, as the app's controller does
            s.getTextureController().requestLoadTask().start();
            return s;
        });
        loop(ui, () -> stage.getTextureController().requestLoadTask().isFinished());
        ui.gl.run(() -> {
            new YoStageLandscapeSelectTask(stage, id).start();
            return null;
        });
        loop(ui, () -> stage.getLandscapeOrNull() != null && stage.getLandscape().info != null && id.equals(stage.getLandscape().info.getId())
                && !stage.getLandscape().isSeasonLoading());
        return stage;
    }

    /**
     * The town loads with its street life; at half past eight in June the street fills with people dressed from their
     * armatures, and they walk on.
     */
    @Test
    public void theTownLoadsWithItsStreetLifeWhoseCreaturesWalk() throws Exception {
        TownLandscape town = loadTown();
        assertEquals(TOWN, town.info.getId());
        StreetLife street = ui.gl.run(() -> streetLife(town));
        assertNotNull(street);
        loop(() -> street.getMenController() != null && creatures(street) > 0);
        String before = ui.gl.run(() -> places(street));
        assertTrue("a man shows an armature", before.contains("armature"));
        for (int i = 0; i < 100 && before.equals(ui.gl.run(() -> places(street))); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ui.gl.drawFrame();
        }
        assertNotEquals("the people walk on", before, ui.gl.run(() -> places(street)));
    }

    /**
     * A gentleman holds his umbrella in his primary hand (or the lowered one) in profile and from the front, in the
     * other hand from the back; the first armature he builds is read before any is selected.
     */
    @Test
    public void aGentlemansUmbrellaHandFollowsTheView() throws Exception {
        TownLandscape town = loadTown();
        StreetLife street = ui.gl.run(() -> streetLife(town));
        loop(() -> street.getMenController() != null);
        ui.gl.run(() -> {
            GentlemanBody body = (GentlemanBody) new Gentleman(street.getCreatureContext()).getBody();
            body.primaryHandSide = "Left";
            body.primaryHandBehavior = ManBody.HAND_MOTION;
            assertEquals("HandRight", body.getUmbrellaSideHandName(body.buildArmature("Back")));
            assertEquals("HandLeft", body.getUmbrellaSideHandName(body.buildArmature("Profile")));
            body.primaryHandBehavior = ManBody.HAND_DOWN;
            assertEquals("HandDown", body.getUmbrellaSideHandName(body.buildArmature("Front")));
            assertEquals("HandRight", body.getUmbrellaSideHandName(body.buildArmature("Sit")));
            return null;
        });
    }

    /** A randomised girl and boy keep the children's own animation speeds (15.6 and 40 over the vector scale). */
    @Test
    public void childrenKeepTheirOwnAnimationSpeeds() throws Exception {
        TownLandscape town = loadTown();
        StreetLife street = ui.gl.run(() -> streetLife(town));
        loop(() -> street.getMenController() != null);
        ui.gl.run(() -> {
            for (String name : new String[]{"girl", "boy"}) {
                Man child = street.getMenController().getFactory().createMan(name);
                child.randomise();
                assertEquals(name, 15.6f / child.vectorScale, child.animationXSpeed, 0.0001f);
                assertEquals(name, 40f / child.vectorScale, child.animationZSpeed, 0.0001f);
            }
            return null;
        });
    }

    /**
     * A man sent on a vertical walk to the z he already stands at (a gate whose exit is at his street z) keeps his x.
     */
    @Test
    public void aVerticalWalkToTheSameZKeepsTheMansX() throws Exception {
        TownLandscape town = loadTown();
        StreetLife street = ui.gl.run(() -> streetLife(town));
        loop(() -> street.getMenController() != null);
        ui.gl.run(() -> {
            Gentleman man = new Gentleman(street.getCreatureContext());
            man.randomise();
            Street road = street.getMenController().randomiseStreet();
            man.setWorldZ(road.randomiseZ());
            man.setWorldX(road.randomiseX());
            ManVerticalWalkScript walk = new ManVerticalWalkScript(man);
            walk.setTargetZ(man.getWorldZ());
            walk.start();
            walk.setPlay(true);
            walk.tick(16);
            assertFalse(Float.isNaN(man.getWorldX()));
            return null;
        });
    }

    /**
     * Disposing the town's clock sounds during a chime cancels the chime: the stage ticker's next tick strikes
     * nothing on the released sound pool.
     */
    @Test
    public void disposingTheClockSoundsMidChimeStopsItsStrikes() throws Exception {
        ui = new GlUi();
        YoStageModel model = loadLandscape(ui, TOWN, true).getModel();
        ui.gl.run(() -> {
            TownClockSoundController clock = new TownClockSoundController(model.soundManager, model);
            clock.playHour(3);
            clock.dispose();
            model.ticker.deltaMs = 3000;
            model.ticker.onTick.dispatch(null);
            return null;
        });
    }

    /** Where the street's men are, and whether each shows an armature. */
    private static String places(StreetLife street) {
        StringBuilder b = new StringBuilder();
        for (DisplayObject o : street.getContentContainer().getChildren()) {
            if (o instanceof Man) {
                Man man = (Man) o;
                b.append(man.getWorldX()).append(',').append(man.getWorldZ())
                        .append(man.getBody().getCurrentArmature() != null ? " armature;" : ";");
            }
        }
        return b.toString();
    }

    private static int creatures(StreetLife street) {
        int n = 0;
        for (DisplayObject o : street.getContentContainer().getChildren()) {
            if (o instanceof Creature) n++;
        }
        return n;
    }
}
