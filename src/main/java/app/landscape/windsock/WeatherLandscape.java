/*
 * Builds the windsock landscape: a view with sky, land and a skyline outline, then a season book
 * that holds ground, trees, signs, beacons, lanterns, poles, windsock, city, traffic, night scene,
 * birds, a Halloween pumpkin and, when enabled, the egg hunt. Optional ambient sound follows the
 * landscape's play state and is disposed with it. The night scene's umbrella is prepared for video
 * capture and repositioned for screenshots.
 */
package app.landscape.windsock;

import rs.lib.gl.actor.Dob;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;

import app.landscape.city.CityPart;
import app.main.stage.landscape.windsock.night.NightParts;
import app.main.stage.landscape.windsock.night.NightScene;
import app.main.stage.landscape.windsock.night.Umbrella;
import app.main.stage.landscape.windsock.traffic.TrafficPart;

import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.SkyLine;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.sky.ClassicSkyPart;

public class WeatherLandscape extends Landscape {

	private LandscapeSound sound;
	private NightParts nightParts;

	public WeatherLandscape() {
	}

	public NightScene getScene() {
		// Valid only after doInit has created nightParts.
		return nightParts.getScene();
	}

	@Override
	protected void doContentPlay(boolean play) {
		super.doContentPlay(play);
		if (this.sound != null) {
			// sound is null when the stage model has no sound manager.
			this.sound.setPlay(play);
		}
	}

	@Override
	protected void doDispose() {
		// The sound is disposed before the base teardown runs.
		if (this.sound != null) {
			this.sound.dispose();
			this.sound = null;
		}
		super.doDispose();
	}

	@Override
	protected void doInit() {
		LandscapeView view = new LandscapeView(this);
		view.setParallaxDistanceToLand(200);
		setView(view);
		view.addSkyPart(new ClassicSkyPart("sky"));
		LandPart land = new LandPart("land");
		view.addLandPart(land);
		// The skyline is a polyline from x 0 to x 960. Repeated x values make vertical steps; for
		// example, (150, 680) to (150, 760) drops 80 units at x 150.
		SkyLine skyLine = new SkyLine(new Point2[]{
			new Point2(0, 680), new Point2(150, 680), new Point2(150, 760), new Point2(225, 760), new Point2(225, 620), new Point2(328, 620), new Point2(328, 730), new Point2(390, 730),
			new Point2(460, 740), new Point2(460, 780), new Point2(520, 780), new Point2(520, 700), new Point2(640, 700), new Point2(640, 770), new Point2(690, 770), new Point2(690, 670),
			new Point2(757, 670), new Point2(757, 800), new Point2(757, 810), new Point2(960, 810)
		});
		view.setSkyLine(skyLine);
		SpriteTreeSeasonBook treeSectons = new SpriteTreeSeasonBook("seasonBook");
		treeSectons.setServerResidenceForNativeLandscape(this, 0);
		land.add(treeSectons);
		AirCoveredPart ground = new AirCoveredPart("ground_mc", 10.0F, 250.0F);
		ground.snowInWinter = true;
		treeSectons.add(ground);
		ground.setParallaxDistance(200);
		StaticObjectPart trees = new StaticObjectPart("trees_mc", 400);
		trees.setParallaxDistance(400);
		treeSectons.add(trees);
		LandscapePart signs = new SignsPart();
		signs.setParallaxDistance(200);
		treeSectons.add(signs);
		LandscapePart beacons = new BeaconsPart();
		beacons.setParallaxDistance(200);
		treeSectons.add(beacons);
		LandscapePart lanterns = new LanternsPart();
		lanterns.setParallaxDistance(250);
		treeSectons.add(lanterns);
		LandscapePart poles = new PolesPart();
		poles.setParallaxDistance(250);
		treeSectons.add(poles);
		LandscapePart sock = new WindSockPart();
		sock.setParallaxDistance(200);
		treeSectons.add(sock);
		treeSectons.add(new CityPart());
		LandscapePart traffic = new TrafficPart();
		traffic.setParallaxDistance(280);
		treeSectons.add(traffic);
		this.nightParts = new NightParts();
		nightParts.setParallaxDistance(250);
		treeSectons.add(nightParts);
		BirdsPart birds = new BirdsPart(300, "birds", "ground_mc");
		birds.setParallaxDistance(300);
		treeSectons.add(birds);
		birds.setVectorHeight(1000);
		HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(200);
		// The pumpkin sits at vector point (310, 940) at distance 200.
		pumpkin.x = 310;
		pumpkin.y = 940;
		pumpkin.scaleRadiusPercent = 0.1f;
		pumpkin.identityScale = 1;
		treeSectons.add(pumpkin);

		// Added only when the egg hunt is enabled; it relies on beacon1_mc from BeaconsPart, which
		// was added earlier.
		if (this.getStageModel().eggHuntModel.isEnabled()) {
			treeSectons.add(new EggHuntPart());
		}

		// Sound exists only with a sound manager. setPlay runs before start so the context already
		// matches the current play state when stage listening begins.
		if (this.getStageModel().soundManager != null) {
			this.sound = new LandscapeSound(this.getStageModel());
			this.sound.setPlay(this.isPlay());
			this.sound.start();
		}
	}

	@Override
	public void setupVideoCapture(String cacheDir) {
		nightParts.getScene().prepareVideoCapture();
	}

	@Override
	public void setupScreenshot(String cacheDir, Runnable callback) {
		// Lights, mirrors and rebuilds the umbrella, then places it for the shot and shows its top
		// light at half alpha before running the callback synchronously.
		LandPart land = this.getView().land;
		NightScene scene = nightParts.getScene();
		Umbrella umbrella = scene.getPart(scene.getRoot(), "elParaguas");
		umbrella.updateLight();
		Dob dob = umbrella.getDob();
		dob.setFlipX(true);
		umbrella.rebuild();
		// rebuild() may replace the Dob, so it is fetched again before it is positioned.
		dob = umbrella.getDob();
		dob.name = "screenshot-plane";
		float vectorScale = this.getView().getVectorScale();
		// The x position is half the land width, halved before the float cast, plus 50 scaled
		// units. For example, a width of 1000 at vector scale 2 gives 500 + 100 = 600.
		dob.setWorldX((float)(land.getWidth() / 2) +  vectorScale * 50f);
		// With vector scale 2 this places the umbrella at y = -400.
		dob.setWorldY(vectorScale * -200f);
		dob.setRotation(0.17453292f);
		dob.setScaleX(-1);
		DisplayObjectContainer container = dob.getContainer();
		DisplayObject topLight = container.getChildByNameOrNull("topLight_mc");
		topLight.setVisible(true);
		topLight.setAlpha(0.5f);
		callback.run();
	}
}
