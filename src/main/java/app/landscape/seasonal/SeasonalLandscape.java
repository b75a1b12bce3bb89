/*
 * Builds a countryside landscape scene that changes with the seasons. doInit creates the view with
 * a sky part and a land part. Under the land part it places a season book, which holds most scene
 * parts: balloons, house, trees, fence, ground, horses, festive decorations, birds, planes and an
 * optional egg hunt. It also creates a wind model and, when the stage has a sound manager, a sound
 * controller. doContentPlay and doDispose pass play state and disposal on to those two objects.
 * setupScreenshot and setupVideoCapture replace the animals with fixed poses for repeatable
 * captures; the lighteningsAdded flag ties the lightning helpers to doDetach.
 */
package app.landscape.seasonal;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.core.DeviceProfile;

import rs.lib.gl.display.Track;
import rs.lib.mp.FloatRange;
import rs.lib.mp.task.Task2;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.effects.newyearTree.NewyearTreePart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.FlowerForegroundPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsePart;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.lightening.Lightening;
import yo.lib.gl.stage.sky.lightening.LighteningBox;
import yo.lib.gl.stage.util.DynamicWindModel;

/**
 * A final Landscape subclass whose scene parts are created in doInit, so the fields below stay
 * null until init has run.
 */
public final class SeasonalLandscape extends Landscape {

    /**
     * Single holder instance created once when the class loads; the Companion type declares no
     * members of its own.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Created in doInit only when the stage model has a sound manager, otherwise left null, which
     * is why doContentPlay and doDispose check it before use.
     */
    private SoundController soundController;
    /**
     * Created in doInit and handed to the SoundController constructor, so both objects share one
     * wind state; its play state follows content play.
     */
    private DynamicWindModel windModel;
    /**
     * Public reference to the house part, assigned in doInit; its parallax distance comes from
     * HousePart.parallaxDistance, the same value used for the trees, fence and garland.
     */
    public HousePart house;
    /**
     * Typed as HorseHostPart but also assigned to WalkingHorsesPart and LandscapePart variables,
     * so it serves as both. Screenshot and video setup read its first walking area and refill its
     * content with fixed animals.
     */
    private HorseHostPart horseHostPart;
    /**
     * Added straight to the land part rather than to the season book, unlike most other parts
     * built in doInit.
     */
    public FlowerForegroundPart foreground;
    public BalloonsPart balloonsPart;
    /**
     * Set true only by addLightenings. It keeps later calls from adding a second pair, and
     * doDetach checks it before clearing the lightning box.
     */
    private boolean lighteningsAdded;

    /**
     * Ensures the two lightnings exist, then runs the callback. If the lightning box is already
     * preloaded, both happen at once on the caller's thread; otherwise they run when the preload
     * task signals finish. Throws IllegalStateException when the view has no sky part.
     */
    private void runAfterLighteningPreload(final Runnable callback) {
        ClassicSkyPart skyPart = getView().skyPart;
        if (skyPart == null) {
            throw new IllegalStateException("Required value was null.");
        }
        LighteningBox lighteningBox = skyPart.getSkyView().lightening;
        if (lighteningBox.isPreloaded()) {
            addLightenings();
            callback.run();
            return;
        }
        // The preload task is captured as final so the anonymous listener below can detach itself
        // from the same task's signal.
        final Task2 preloadTask = lighteningBox.preload();
        preloadTask.onFinishSignal.addListener(new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // The listener removes itself before doing any work, so a later finish signal from
                // this task neither adds lightnings again nor reruns the callback.
                preloadTask.onFinishSignal.removeListener(this);
                addLightenings();
                callback.run();
            }
        });
    }

    // Places two lightnings in the sky, raised higher on bigger screens
    private void addLightenings() {
        // Early exit makes repeated calls harmless, for example when shot "10" is set up more than
        // once, so lightnings never stack.
        if (this.lighteningsAdded) {
            return;
        }
        ClassicSkyPart skyPart = getView().skyPart;
        if (skyPart == null) {
            throw new IllegalStateException("Required value was null.");
        }
        ClassicSky skyView = skyPart.getSkyView();
        LighteningBox lighteningBox = skyView.lightening;
        // The two lightnings are created with different arguments, 5 here and 2 below, and each is
        // attached to the box before it is positioned.
        Lightening firstLightening = lighteningBox.createLightening(5);
        lighteningBox.addChild(firstLightening);
        float vectorScale = getView().getVectorScale();
        float width = skyView.getWidth();
        // Centres the body horizontally, then shifts it 180 scaled units left. Example:
        // vectorScale 1, sky width 1000, body width 100 gives x = -180 + 500 - 50 = 270.
        firstLightening.setX(-180 * vectorScale + width / 2 - firstLightening.getBody().getWidth() / 2);
        // The base offset is shifted by device class, and the large tablet test comes first, so it
        // wins when both flags are set. Example with vectorScale 2: phone -80, tablet -80 - 360 =
        // -440, large tablet -80 - 500 = -580.
        float firstY = -40 * vectorScale;
        if (DeviceProfile.isLargeTablet) {
            firstY -= 250 * vectorScale;
        } else if (DeviceProfile.isTablet) {
            firstY -= 180 * vectorScale;
        }
        firstLightening.setY(firstY);
        Lightening secondLightening = lighteningBox.createLightening(2);
        lighteningBox.addChild(secondLightening);
        // Same centring as the first lightning, but the shift is only 120 scaled units left, so
        // the two sit 60 scaled units apart horizontally.
        secondLightening.setX(-120 * vectorScale + skyView.getWidth() / 2 - secondLightening.getBody().getWidth() / 2);
        // Starts 80 scaled units away from the first lightning's base and gets the same device
        // shifts. The vertical gap between the two therefore stays 80 * vectorScale on every
        // device class.
        float secondY = 40 * vectorScale;
        if (DeviceProfile.isLargeTablet) {
            secondY -= 250 * vectorScale;
        } else if (DeviceProfile.isTablet) {
            secondY -= 180 * vectorScale;
        }
        secondLightening.setY(secondY);
        this.lighteningsAdded = true;
    }

    /**
     * Removes every child of the lightning box, not just the two added by addLightenings. Throws
     * IllegalStateException when the view has no sky part.
     */
    private void removeLightenings() {
        ClassicSkyPart skyPart = getView().skyPart;
        if (skyPart == null) {
            throw new IllegalStateException("Required value was null.");
        }
        skyPart.getSkyView().lightening.removeChildren();
    }

    /**
     * The base class handles content first; the wind model then follows the flag, and the sound
     * controller follows only when one was created in doInit.
     */
    @Override
    protected void doContentPlay(boolean play) {
        super.doContentPlay(play);
        windModel.setPlay(play);
        SoundController soundController = this.soundController;
        if (soundController != null) {
            soundController.setPlay(play);
        }
    }

    /**
     * Replaces the horse host part's animals with a fixed arrangement chosen by device class and
     * shotId, then runs the callback. Intrinsics.checkNotNullParameter throws at once on a null
     * argument.
     */
    @Override
    public void setupScreenshot(String shotId, Runnable callback) {
        Intrinsics.checkNotNullParameter(shotId, "shotId");
        Intrinsics.checkNotNullParameter(callback, "callback");
        WalkingHorsesPart walkingHorsesPart = this.horseHostPart;
        if (walkingHorsesPart == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
        // Assumes the horse host part has at least one walking area; every animal created below is
        // placed in that first area.
        HorseWalkingArea horseWalkingArea = walkingHorsesPart.areas.get(0);
        Intrinsics.checkNotNullExpressionValue(horseWalkingArea, "horseHostPart.areas[0]");
        LandscapePart landscapePart = this.horseHostPart;
        if (landscapePart == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
        // Clears the displayed content first, so only the animals added below appear. Any shotId
        // other than "0" or "1" leaves the container empty.
        landscapePart.getContentContainer().removeChildren();
        LandscapeView view = getView();
        // Positions below are given in vector units and multiplied by k. Example: with k = 2 the
        // first horse lands at x = 82.089554 * 2 ≈ 164.18.
        float k = view.getVectorScale();
        if (DeviceProfile.isTablet) {
            // Tablet shot "0": one horse shown at the end of its head-down walk start, one cow
            // frozen mid walk start, and one grazing cow enlarged 1.5 times.
            if (Intrinsics.areEqual(shotId, "0")) {
                WalkingHorsesPart walkingHorsePart1 = this.horseHostPart;
                if (walkingHorsePart1 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
                WalkingHorsePart walkingHorsePart = walkingHorsePart1.createHorsePart(Horse.ROLE_HORSE, horseWalkingArea);
                Intrinsics.checkNotNullExpressionValue(walkingHorsePart, "horseHostPart.createHors\u2026t(Horse.ROLE_HORSE, area)");
                landscapePart = this.horseHostPart;
                if (landscapePart == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
                landscapePart.add(walkingHorsePart);
                Horse horse = walkingHorsePart.getHorse();
                Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
                Track track = horse.getTrackStack().selectTrack("start_walk_head_down_left");
                Intrinsics.checkNotNullExpressionValue(track, "horse.trackStack.selectT\u2026art_walk_head_down_left\")");
                // Jumping to the end of the track shows the finished pose of the head-down start
                // instead of its first frame.
                track.goToEnd();
                horse.setWorldX(82.089554f * k);
                // The same y value is reused for the second animal, so the horse and the first cow
                // stand on one line.
                float f = 860.44775f * k;
                horse.setWorldY(f);
                walkingHorsePart1 = this.horseHostPart;
                if (walkingHorsePart1 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
                walkingHorsePart = walkingHorsePart1.createHorsePart(Horse.ROLE_COW, horseWalkingArea);
                Intrinsics.checkNotNullExpressionValue(walkingHorsePart, "horseHostPart.createHors\u2026art(Horse.ROLE_COW, area)");
                landscapePart = this.horseHostPart;
                if (landscapePart == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
                landscapePart.add(walkingHorsePart);
                horse = walkingHorsePart.getHorse();
                Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
                track = horse.getTrackStack().selectTrack("start_walk_left");
                Intrinsics.checkNotNullExpressionValue(track, "horse.trackStack.selectT\u2026ByName(\"start_walk_left\")");
                // Jumps the cow's walk-start clip to frame 11, giving a fixed mid-stride pose in
                // place of the start of the clip.
                track.getMc().gotoFrame(11);
                horse.setDirection(1);
                horse.setWorldX(820.8955f * k);
                horse.setWorldY(f);
                walkingHorsePart1 = this.horseHostPart;
                if (walkingHorsePart1 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
                walkingHorsePart = walkingHorsePart1.createHorsePart(Horse.ROLE_COW, horseWalkingArea);
                Intrinsics.checkNotNullExpressionValue(walkingHorsePart, "horseHostPart.createHors\u2026art(Horse.ROLE_COW, area)");
                landscapePart = this.horseHostPart;
                if (landscapePart == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
                landscapePart.add(walkingHorsePart);
                horse = walkingHorsePart.getHorse();
                Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
                horse.getTrackStack().selectTrack("graze_left");
                horse.setDirection(1);
                horse.setWorldX(671.6418f * k);
                horse.setWorldY(k * 895.52234f);
                // Multiplies the scale the part already has, so 1.5 is relative to whatever size
                // createHorsePart gave the animal.
                horse.setScale(horse.getScale() * 1.5f);
            }
            else if (Intrinsics.areEqual(shotId, "1")) {
                WalkingHorsesPart walkingHorsePart2 = this.horseHostPart;
                if (walkingHorsePart2 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
                WalkingHorsePart walkingHorsePart = walkingHorsePart2.createHorsePart(Horse.ROLE_HORSE, horseWalkingArea);
                Intrinsics.checkNotNullExpressionValue(walkingHorsePart, "horseHostPart.createHors\u2026t(Horse.ROLE_HORSE, area)");
                LandscapePart landscapePart2 = this.horseHostPart;
                if (landscapePart2 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
                landscapePart2.add(walkingHorsePart);
                Horse horse2 = walkingHorsePart.getHorse();
                Intrinsics.checkNotNullExpressionValue(horse2, "part.horse");
                Track track2 = horse2.getTrackStack().selectTrack("start_walk_head_down_left");
                Intrinsics.checkNotNullExpressionValue(track2, "horse.trackStack.selectT\u2026art_walk_head_down_left\")");
                track2.goToEnd();
                horse2.setWorldX(320.8955f * k);
                horse2.setWorldY(869.40295f * k);
                WalkingHorsesPart walkingHorsePart2b = this.horseHostPart;
                if (walkingHorsePart2b == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
                WalkingHorsePart walkingHorsePart3 = walkingHorsePart2b.createHorsePart(Horse.ROLE_COW, horseWalkingArea);
                Intrinsics.checkNotNullExpressionValue(walkingHorsePart3, "horseHostPart.createHors\u2026art(Horse.ROLE_COW, area)");
                LandscapePart landscapePart3 = this.horseHostPart;
                if (landscapePart3 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
                landscapePart3.add(walkingHorsePart3);
                Horse horse3 = walkingHorsePart3.getHorse();
                Intrinsics.checkNotNullExpressionValue(horse3, "part.horse");
                horse3.getTrackStack().selectTrack("graze_left");
                horse3.setWorldX(82.089554f * k);
                horse3.setWorldY(873.1343f * k);
                horse3.setScale(horse3.getScale() * 1.3f);
                WalkingHorsesPart walkingHorsePart1 = this.horseHostPart;
                if (walkingHorsePart1 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
                WalkingHorsePart part = walkingHorsePart1.createHorsePart(Horse.ROLE_COW, horseWalkingArea);
                Intrinsics.checkNotNullExpressionValue(part, "horseHostPart.createHors\u2026art(Horse.ROLE_COW, area)");
                landscapePart2 = this.horseHostPart;
                if (landscapePart2 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
                landscapePart2.add(part);
                Horse horse4 = part.getHorse();
                Intrinsics.checkNotNullExpressionValue(horse4, "part.horse");
                horse4.getTrackStack().selectTrack("graze_left");
                horse4.setDirection(1);
                horse4.setWorldX(783.5821f * k);
                horse4.setWorldY(k * 860.44775f);
            }
            // On tablets the callback always runs synchronously and the method returns here, so
            // the shot "10" lightning wait further down applies only to non-tablet devices.
            callback.run();
            return;
        }
        // Non-tablet shot "0": horse at the head-down walk end, a cow at frame 11 of its walk
        // start scaled by 0.9, and a grazing cow scaled by 1.1.
        if (Intrinsics.areEqual(shotId, "0")) {
            WalkingHorsesPart walkingHorsePart3 = this.horseHostPart;
            if (walkingHorsePart3 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
            WalkingHorsePart part1 = walkingHorsePart3.createHorsePart(Horse.ROLE_HORSE, horseWalkingArea);
            Intrinsics.checkNotNullExpressionValue(part1, "horseHostPart.createHors\u2026t(Horse.ROLE_HORSE, area)");
            LandscapePart landscapePart4 = this.horseHostPart;
            if (landscapePart4 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
            landscapePart4.add(part1);
            Horse horse5 = part1.getHorse();
            Intrinsics.checkNotNullExpressionValue(horse5, "part.horse");
            Track track3 = horse5.getTrackStack().selectTrack("start_walk_head_down_left");
            Intrinsics.checkNotNullExpressionValue(track3, "horse.trackStack.selectT\u2026art_walk_head_down_left\")");
            track3.goToEnd();
            horse5.setWorldX(253.73134f * k);
            horse5.setWorldY(865.67163f * k);
            WalkingHorsesPart walkingHorsePart4 = this.horseHostPart;
            if (walkingHorsePart4 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
            WalkingHorsePart part2 = walkingHorsePart4.createHorsePart(Horse.ROLE_COW, horseWalkingArea);
            Intrinsics.checkNotNullExpressionValue(part2, "horseHostPart.createHors\u2026art(Horse.ROLE_COW, area)");
            LandscapePart landscapePart5 = this.horseHostPart;
            if (landscapePart5 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
            landscapePart5.add(part2);
            Horse horse6 = part2.getHorse();
            Intrinsics.checkNotNullExpressionValue(horse6, "part.horse");
            Track track4 = horse6.getTrackStack().selectTrack("start_walk_left");
            Intrinsics.checkNotNullExpressionValue(track4, "horse.trackStack.selectT\u2026ByName(\"start_walk_left\")");
            track4.getMc().gotoFrame(11);
            horse6.setDirection(1);
            horse6.setWorldX(708.9552f * k);
            horse6.setWorldY(860.44775f * k);
            // Scales the cow down to 0.9 of its current size.
            horse6.setScale(horse6.getScale() * 0.9f);
            WalkingHorsesPart walkingHorsePart5 = this.horseHostPart;
            if (walkingHorsePart5 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
            WalkingHorsePart part3 = walkingHorsePart5.createHorsePart(Horse.ROLE_COW, horseWalkingArea);
            Intrinsics.checkNotNullExpressionValue(part3, "horseHostPart.createHors\u2026art(Horse.ROLE_COW, area)");
            landscapePart5 = this.horseHostPart;
            if (landscapePart5 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
            landscapePart5.add(part3);
            Horse horse7 = part3.getHorse();
            Intrinsics.checkNotNullExpressionValue(horse7, "part.horse");
            horse7.getTrackStack().selectTrack("graze_left");
            horse7.setDirection(1);
            horse7.setWorldX(634.32837f * k);
            horse7.setWorldY(k * 880.597f);
            horse7.setScale(horse7.getScale() * 1.1f);
        }
        else if (Intrinsics.areEqual(shotId, "1")) {
            WalkingHorsesPart walkingHorsePart6 = this.horseHostPart;
            if (walkingHorsePart6 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
            WalkingHorsePart part4 = walkingHorsePart6.createHorsePart(Horse.ROLE_HORSE, horseWalkingArea);
            Intrinsics.checkNotNullExpressionValue(part4, "horseHostPart.createHors\u2026t(Horse.ROLE_HORSE, area)");
            LandscapePart landscapePart6 = this.horseHostPart;
            if (landscapePart6 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
            landscapePart6.add(part4);
            Horse horse8 = part4.getHorse();
            Intrinsics.checkNotNullExpressionValue(horse8, "part.horse");
            Track track5 = horse8.getTrackStack().selectTrack("start_walk_head_down_left");
            Intrinsics.checkNotNullExpressionValue(track5, "horse.trackStack.selectT\u2026art_walk_head_down_left\")");
            track5.goToEnd();
            horse8.setWorldX(k * 320.8955f);
            horse8.setWorldY(869.40295f * k);
            WalkingHorsesPart walkingHorsePart7 = this.horseHostPart;
            if (walkingHorsePart7 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
            WalkingHorsePart part5 = walkingHorsePart7.createHorsePart(Horse.ROLE_COW, horseWalkingArea);
            Intrinsics.checkNotNullExpressionValue(part5, "horseHostPart.createHors\u2026art(Horse.ROLE_COW, area)");
            LandscapePart landscapePart7 = this.horseHostPart;
            if (landscapePart7 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
            landscapePart7.add(part5);
            Horse horse9 = part5.getHorse();
            Intrinsics.checkNotNullExpressionValue(horse9, "part.horse");
            Track track6 = horse9.getTrackStack().selectTrack("start_walk_left");
            Intrinsics.checkNotNullExpressionValue(track6, "horse.trackStack.selectT\u2026ByName(\"start_walk_left\")");
            track6.getMc().gotoFrame(11);
            horse9.setDirection(1);
            horse9.setWorldX(708.9552f * k);
            horse9.setWorldY(k * 860.44775f);
            horse9.setScale(horse9.getScale() * 0.9f);
            WalkingHorsesPart walkingHorsePart8 = this.horseHostPart;
            if (walkingHorsePart8 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
            WalkingHorsePart part6 = walkingHorsePart8.createHorsePart(Horse.ROLE_COW, horseWalkingArea);
            Intrinsics.checkNotNullExpressionValue(part6, "horseHostPart.createHors\u2026art(Horse.ROLE_COW, area)");
            landscapePart7 = this.horseHostPart;
            if (landscapePart7 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
            landscapePart7.add(part6);
            Horse horse10 = part6.getHorse();
            Intrinsics.checkNotNullExpressionValue(horse10, "part.horse");
            horse10.getTrackStack().selectTrack("graze_left");
            // The only animal placed in this method with direction 2; every other cow that gets a
            // direction receives 1.
            horse10.setDirection(2);
            horse10.setWorldX(634.32837f * k);
            horse10.setWorldY(k * 880.597f);
            horse10.setScale(horse10.getScale() * 1.1f);
        }
        // Only shot "10" waits for the lightning preload; the callback may then run later, from
        // the preload task's finish signal. Every other shotId calls back immediately.
        if (Intrinsics.areEqual("10", shotId)) {
            runAfterLighteningPreload(callback);
        }
        else {
            callback.run();
        }
    }

    /**
     * Clears the lightning box only when lightnings were added, and does so before the base class
     * detaches.
     */
    @Override
    protected void doDetach() {
        if (this.lighteningsAdded) {
            removeLightenings();
        }
        super.doDetach();
    }

    /**
     * Disposes the wind model first, then the sound controller if one was created, and the base
     * class last.
     */
    @Override
    protected void doDispose() {
        DynamicWindModel dynamicWindModel = this.windModel;
        if (dynamicWindModel == null) Intrinsics.throwUninitializedPropertyAccessException("windModel");
        dynamicWindModel.dispose();
        if (this.soundController != null) {
            SoundController soundController = this.soundController;
            if (soundController == null) Intrinsics.throwUninitializedPropertyAccessException("soundController");
            soundController.dispose();
        }
        super.doDispose();
    }

    /**
     * Builds the whole scene graph. Order matters: the view is set before any part is added, and
     * the wind model exists before the sound controller, which is handed that wind model.
     */
    @Override
    protected void doInit() {
        LandscapeView view = new LandscapeView(this);
        setView(view);
        // Parallax focal length 1 and land distance 500. Several parts below (single tree
        // container, ground, horses, snowman, pumpkin) also use 500.
        view.setParallaxFocalLength(1.0f);
        view.setParallaxDistanceToLand(500.0f);
        view.addSkyPart(new ClassicSkyPart("sky"));
        LandPart landPart = new LandPart("land");
        view.addLandPart(landPart);

        // Parent for most of the parts added below; only the foreground is attached to the land
        // part directly.
        LandscapePart landscapePart = new SpriteTreeSeasonBook("seasonBook");
        landPart.add(landscapePart);
        this.windModel = new DynamicWindModel();
        DynamicWindModel dynamicWindModel = this.windModel;
        if (dynamicWindModel == null) Intrinsics.throwUninitializedPropertyAccessException("windModel");
        // The wind model is linked to the stage model before play is set; its initial play state
        // copies the current content play, so it is right without waiting for a doContentPlay
        // call.
        dynamicWindModel.setStageModel(getStageModel());
        dynamicWindModel = this.windModel;
        if (dynamicWindModel == null) Intrinsics.throwUninitializedPropertyAccessException("windModel");
        dynamicWindModel.setPlay(isContentPlay());
        BalloonsPart balloonsPart = new BalloonsPart("balloons", "trees_mc");
        this.balloonsPart = balloonsPart;
        if (balloonsPart == null) Intrinsics.throwUninitializedPropertyAccessException("balloonsPart");
        // Ground level is 855 vector units times the view's scale. Example: scale 2 gives 1710.
        balloonsPart.setGroundLevel(view.getVectorScale() * 855.0f);
        BalloonsPart balloonsPart2 = this.balloonsPart;
        if (balloonsPart2 == null) Intrinsics.throwUninitializedPropertyAccessException("balloonsPart");
        balloonsPart = balloonsPart2;
        landscapePart.add(balloonsPart);
        landscapePart.add(new LandscapeDecorPart());
        LandscapePart singleTreeContainerPart = new SingleTreeContainerPart("singleTreeContainer_mc");
        singleTreeContainerPart.setParallaxDistance(500.0f);
        landscapePart.add(singleTreeContainerPart);
        HousePart housePart = new HousePart("house_mc");
        this.house = housePart;
        if (housePart == null) Intrinsics.throwUninitializedPropertyAccessException("house");
        housePart.setParallaxDistance(HousePart.parallaxDistance);
        housePart = this.house;
        if (housePart == null) Intrinsics.throwUninitializedPropertyAccessException("house");
        landscapePart.add(housePart);
        // The "trees_mc" name is also passed to BalloonsPart and BirdsPart as their second
        // argument.
        StaticObjectPart staticObjectPart = new StaticObjectPart("trees_mc", HousePart.parallaxDistance);
        staticObjectPart.setParallaxDistance(HousePart.parallaxDistance);
        staticObjectPart.snowInWinter = true;
        landscapePart.add(staticObjectPart);
        LandscapePart landscapePart2 = new StaticObjectPart("distantFence_mc", HousePart.parallaxDistance);
        landscapePart2.setParallaxDistance(HousePart.parallaxDistance);
        landscapePart.add(landscapePart2);
        // The ground part gets distance 5000 and parallax distance 500; snow in winter is switched
        // on after it is added, just as the trees part has it switched on before.
        AirCoveredPart airCoveredPart = new AirCoveredPart("ground_mc", 50.0f, 1000.0f);
        airCoveredPart.setDistance(5000.0f);
        airCoveredPart.setParallaxDistance(500.0f);
        landscapePart.add(airCoveredPart);
        airCoveredPart.snowInWinter = true;
        // The horse host part is stored in the field before being configured, because
        // setupScreenshot and setupVideoCapture reach it through that field later.
        this.horseHostPart = new HorseHostPart("horses");
        HorseHostPart horseHostPart = this.horseHostPart;
        if (horseHostPart == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
        horseHostPart.setDistance(500.0f);
        LandscapePart landscapePart3 = this.horseHostPart;
        if (landscapePart3 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
        landscapePart3.setParallaxDistance(500.0f);
        HorseHostPart horseHostPart2 = this.horseHostPart;
        if (horseHostPart2 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
        LandscapePart landscapePart4 = horseHostPart2;
        landscapePart.add(landscapePart4);
        // The New Year tree stands at vector (630, 910) at 1.3 scale, and its parallax distance is
        // then set to 700.
        NewyearTreePart newyearTreePart = new NewyearTreePart(HousePart.parallaxDistance, "newyearTree", null);
        newyearTreePart.vectorX = 630.0f;
        newyearTreePart.vectorY = 910.0f;
        newyearTreePart.scale = 1.3f;
        newyearTreePart.setParallaxDistance(700.0f);
        landscapePart.add(newyearTreePart);
        // The asset directory is set on the foreground before it is added to the land part.
        FlowerForegroundPart frontForeground = new FlowerForegroundPart("foreground");
        this.foreground = frontForeground;
        if (frontForeground == null) Intrinsics.throwUninitializedPropertyAccessException("foreground");
        frontForeground.assetsDir = "landscape/foreground/burdocks";
        FlowerForegroundPart flowerForegroundPart = this.foreground;
        if (flowerForegroundPart == null) Intrinsics.throwUninitializedPropertyAccessException("foreground");
        FlowerForegroundPart frontForeground2 = flowerForegroundPart;
        frontForeground2.setParallaxDistance(300.0f);
        FlowerForegroundPart flowerForegroundPart1 = this.foreground;
        if (flowerForegroundPart1 == null) Intrinsics.throwUninitializedPropertyAccessException("foreground");
        landPart.add(flowerForegroundPart1);
        // Crows drawn at vector height 125, with 300 passed as the first constructor argument.
        BirdsPart birds = new BirdsPart(300.0f, "birds", "trees_mc");
        birds.birdType = "crow";
        birds.setVectorHeight(125.0f);
        landscapePart.add(birds);
        // The snowman stands at vector (330, 930); its parallax distance is set after it is added.
        LandscapePart landscapePart5 = new SnowmanPart("snowman");
        landscapePart5.vectorX = 330.0f;
        landscapePart5.vectorY = 930.0f;
        landscapePart.add(landscapePart5);
        landscapePart5.setParallaxDistance(500.0f);
        AirplanesPart planes = new AirplanesPart();
        // Planes are limited to y between 550 and 750 and distance between 1200 and 2000.
        planes.yRange = new FloatRange(550f, 750f);
        planes.distanceRange = new FloatRange(1200f, 2000f);
        landscapePart.add(planes);
        LandscapePart garlandPart = new GarlandPart("garland_mc");
        garlandPart.setParallaxDistance(HousePart.parallaxDistance);
        landscapePart.add(garlandPart);
        // The pumpkin is placed at (340, 930), next to the snowman's (330, 930).
        HalloweenPumpkinPart pumpkinPart = new HalloweenPumpkinPart(1000.0f);
        pumpkinPart.setParallaxDistance(500.0f);
        pumpkinPart.x = 340.0f;
        pumpkinPart.y = 930.0f;
        pumpkinPart.scaleRadiusPercent = 0.1f;
        pumpkinPart.identityScale = 0.75f;
        landscapePart.add(pumpkinPart);
        // The egg hunt part is added only if egg hunt is enabled when doInit runs; enabling it
        // later does not add the part.
        if (getStageModel().eggHuntModel.isEnabled()) {
            landscapePart.add(new EggHuntPart());
        }
        // Sound is set up only when the stage has a sound manager. Its play state is set before
        // start() so it begins in the current content play state.
        if (getStageModel().soundManager != null) {
            DynamicWindModel dynamicWindModel2 = this.windModel;
            if (dynamicWindModel2 == null) Intrinsics.throwUninitializedPropertyAccessException("windModel");
            dynamicWindModel = dynamicWindModel2;
            this.soundController = new SoundController(getStageModel(), dynamicWindModel);
            SoundController soundController2 = this.soundController;
            if (soundController2 == null) Intrinsics.throwUninitializedPropertyAccessException("soundController");
            soundController2.setPlay(isContentPlay());
            SoundController soundController = this.soundController;
            if (soundController == null) Intrinsics.throwUninitializedPropertyAccessException("soundController");
            soundController.start();
        }
    }

    /**
     * Rebuilds the horse host part with the same horse and first cow, in the same poses and
     * positions, as tablet screenshot shot "0". It works synchronously and takes no callback.
     */
    @Override
    public void setupVideoCapture(String trackId) {
        Intrinsics.checkNotNullParameter(trackId, "trackId");
        WalkingHorsesPart walkingHorsesPart = this.horseHostPart;
        if (walkingHorsesPart == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
        // Assumes at least one walking area exists, as in setupScreenshot.
        HorseWalkingArea horseWalkingArea = walkingHorsesPart.areas.get(0);
        LandscapePart landscapePart = this.horseHostPart;
        if (landscapePart == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
        // Uses removeAll on the part, whereas setupScreenshot clears the content container's
        // children.
        landscapePart.removeAll();
        WalkingHorsesPart walkingHorsePart1 = this.horseHostPart;
        if (walkingHorsePart1 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
        WalkingHorsePart walkingHorsePart = walkingHorsePart1.createHorsePart(Horse.ROLE_HORSE, horseWalkingArea);
        Intrinsics.checkNotNullExpressionValue(walkingHorsePart, "horseHostPart.createHors\u2026t(Horse.ROLE_HORSE, area)");
        landscapePart = this.horseHostPart;
        if (landscapePart == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
        landscapePart.add(walkingHorsePart);
        Horse horse = walkingHorsePart.getHorse();
        Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
        Track track = horse.getTrackStack().selectTrack("start_walk_head_down_left");
        Intrinsics.checkNotNullExpressionValue(track, "horse.trackStack.selectT\u2026art_walk_head_down_left\")");
        track.goToEnd();
        LandscapeView view = getView();
        float k = view.getVectorScale();
        horse.setWorldX(82.089554f * k);
        float f = 860.44775f * k;
        horse.setWorldY(f);
        // Each placed part gets browse() only after its pose and position are set.
        walkingHorsePart.browse();
        WalkingHorsesPart walkingHorsesPart1 = this.horseHostPart;
        if (walkingHorsesPart1 == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
        walkingHorsePart = walkingHorsesPart1.createHorsePart(Horse.ROLE_COW, horseWalkingArea);
        Intrinsics.checkNotNullExpressionValue(walkingHorsePart, "horseHostPart.createHors\u2026art(Horse.ROLE_COW, area)");
        landscapePart = this.horseHostPart;
        if (landscapePart == null) Intrinsics.throwUninitializedPropertyAccessException("horseHostPart");
        landscapePart.add(walkingHorsePart);
        horse = walkingHorsePart.getHorse();
        Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
        track = horse.getTrackStack().selectTrack("start_walk_left");
        Intrinsics.checkNotNullExpressionValue(track, "horse.trackStack.selectT\u2026ByName(\"start_walk_left\")");
        track.getMc().gotoFrame(11);
        horse.setDirection(1);
        horse.setWorldX(820.8955f * k);
        horse.setWorldY(f);
        walkingHorsePart.browse();
    }

    /**
     * Holds no state. The public constructor taking the marker just delegates to the private one,
     * so the outer class can create its one instance.
     */
    public static final class Companion  {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
