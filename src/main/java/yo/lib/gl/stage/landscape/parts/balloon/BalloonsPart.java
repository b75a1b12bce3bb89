/*
 * Spawns hot-air balloons over the sky area of a landscape and keeps count of them. On attach it
 * sets up a shared projector, derives myBounds from the sky size, may place one balloon, and
 * schedules the spawn timer; each tick sends a balloon in from the upwind edge and re-checks the
 * schedule. canSpawn gates scheduling on play state, wind, weather, temperature and haveFun.
 * myCount rises when a balloon is built and falls when its onDisposed fires, and it limits fiesta
 * launches. doInit must run before any balloon is built, because it creates the factory.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import app.core.DebugLog;
import app.core.Scaler;
import app.gl.ColoredQuad;
import app.weather.current.CurrentWeather;

import rs.lib.gl.actor.Dob;
import rs.lib.gl.actor.NamedActorLink;
import rs.lib.mp.FloatRange;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.CommonUtils;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

public class BalloonsPart extends LandscapePart  {

	/**
	 * Gives a spawn x spread uniformly across the host's bounds, offset by their x. The public
	 * field lets callers supply a different spread.
	 */
	public static class FiestaSpawnScreenXRandomizer {
		
		final protected BalloonsPart myHost;

		public FiestaSpawnScreenXRandomizer(BalloonsPart host) {
			myHost = host;
		}

		public float randomize() {
			Rect2 bounds = myHost.getBounds();
			return bounds.getX() + RandomUtil.randomFloatBetween(0, bounds.getWidth());
		}
	}

	private ColoredQuad debugQuad;
	/**
	 * World z range for new balloons, sampled by randomiseTargetZ.
	 */
	public FloatRange zRange = new FloatRange(600, 1200);
	private BalloonFactory myBalloonFactory;
	private Scaler myProjector;

	private EventListener<DeltaEvent> onSkyChange = new EventListener<DeltaEvent>() {

		@Override
		public void onEvent(DeltaEvent event) {
			SkyModelDelta delta = (SkyModelDelta)((DeltaEvent)event).delta;
			// Only a full change or a size change of the sky moves the bounds.
			boolean needLayout = delta.all || delta.size;
			
			if (!needLayout) return;	
			
			layoutBounds();
		}	
	};
	
	private EventListener<Event> tickSpawn = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			// The new balloon enters from an edge; updateNextSpawn then stops the timer if
			// spawning is no longer allowed.
			spawnBalloon(true);
			updateNextSpawn();
		}
	};
	public FiestaSpawnScreenXRandomizer fiestaSpawnScreenXRandomizer = new FiestaSpawnScreenXRandomizer(this);
	/**
	 * NaN means no ground level has been set, and layoutBounds then leaves the height unchanged.
	 */
	private float myGroundLevel = Float.NaN;
	private Balloon myDebugBalloon;
	private int myCount = 0;
	/**
	 * The listener removes itself so that each balloon decrements myCount only once.
	 */
	private EventListener onBalloonDisposed = new EventListener<NamedActorLink>() {

		@Override
		public void onEvent(NamedActorLink e) {
			Dob balloon = e.actor;
			balloon.onDisposed.removeListener(this);
			myCount--;
		}
	};
	private Rect2 myBounds = new Rect2(0, 0, 200, 200);
	private MinuteTimer mySpawnTimer = new MinuteTimer(1000L, 1);

	public BalloonsPart(String id) {
		this(id, null);
	}

	public BalloonsPart(String id, String defs) {
		super(id, defs);
	}

	private boolean canSpawn() {
		float wind = stageModel.getWindSpeed2d();
		boolean result = isPlay();
		// The wind magnitude must be between 2 and 15 inclusive; -5 passes, while 1.5 and 20 fail.
		result = result && !(Math.abs(wind) < 2 || Math.abs(wind) > 15);
		CurrentWeather current = stageModel.momentModel.weather;
		result = result && !(current.sky.condition.isFog() || current.sky.condition.isStorm() || current.sky.condition.isRain());
		result = result && !(current.temperature.getValue() < -15);
		result = result && stageModel.haveFun();

		return result;
	}

	private void debugZoomIn() {
		myDebugBalloon.setWorldZ(myDebugBalloon.getWorldZ() - 10);
	}

	private void debugZoomOut() {
		myDebugBalloon.setWorldZ(myDebugBalloon.getWorldZ() + 10);
	}

	@Override
	protected void doAttach() {
		myProjector = new Scaler();
		float s = getVectorScale();
		// The same value serves as both offsets; a vector scale of 2 gives 2048.
		int center = (int)(1024 * s);
		myProjector.setOffsetFromIndex(center, center, 500);
		myProjector.setLength(400);
		myProjector.setScaleEnabled(false);
		myProjector.setClampEnabled(false);
		SkyModel sky = getView().getSkyModel();
		// Bounds are laid out before saturate and updateNextSpawn, because both spawn balloons
		// into myBounds.
		layoutBounds(); 
		saturate();
		updateNextSpawn();
		sky.onChange.addListener(onSkyChange);	
		mySpawnTimer.onTick.addListener(tickSpawn);
	}

	@Override
	protected void doDetach() {
		SkyModel sky = getView().getSkyModel();
		sky.onChange.removeListener(onSkyChange);
		mySpawnTimer.onTick.removeListener(tickSpawn);
	}

	@Override
	protected void doInit() {
		// The factory below needs the stage model to choose flags.
		if (stageModel == null) throw new RuntimeException("this.stageModel is null");

		myBalloonFactory = new BalloonFactory(stageModel);
	}

	@Override
	protected void doPlay(boolean value) {
		super.doPlay(value);
		// Pausing stops the timer. On resume, updateNextSpawn starts it again if canSpawn allows.
		if (!value)
			mySpawnTimer.stop();
		updateNextSpawn();
	}

	@Override
	protected boolean doSpecialEvent(String name) {
		if (CommonUtils.safeEquals(name, "fiesta")) {
			startFiesta();
			return true;
		}
		else if (CommonUtils.safeEquals(name, "spawnBalloon")) {
			spawnBalloon(false);
			return true;
		}
		else if (CommonUtils.safeEquals(name, "spawnDebugBalloon")) {
			spawnDebugBalloon();
			return true;
		}
		return false;
	}

	public Rect2 getBounds() {
		return myBounds;
	}

	public float randomiseTargetZ() {
		return RandomUtil.randomFloatInRangeUnseeded(zRange);
	}

	private void layoutBounds() {
		
		SkyModel sky = getView().getSkyModel();
		Rect2 bounds = myBounds;
		bounds.setX(0);
		bounds.setY(0);
		// Size in sky units times sky scale, then converted landscape to global to this part's
		// content container, reusing the one Rect2 in place.
		bounds.setWidth(sky.getWidth() * sky.getScale());
		bounds.setHeight(sky.getHeight() * sky.getScale());
		Rect2 global = getLandscape().rectLocalToGlobal(bounds, bounds);
		Rect2 local = parent.getContentContainer().rectGlobalToLocal(global, global);
		float skyLevel = getView().land.getSkyHorizonLevel();
		// A ground level extends the height by its distance from the sky horizon: ground 500 and
		// horizon 400 add 100.
		if (!Float.isNaN(myGroundLevel)) {
			float delta = myGroundLevel - skyLevel;
			local.setHeight(local.getHeight() + delta);
		}
	}

	private Balloon randomiseBalloon() {

		// A fresh display tree is built for every balloon, so painting one never affects another.
		DisplayObjectContainer template = (DisplayObjectContainer) getYostage().getTextureController().aircraftsTask.spriteTree.buildDob(Balloon.SYMBOL_ID);
		myBalloonFactory.randomiseBalloon(template);
		Balloon balloon = new Balloon(this, template);
		// Paired with onBalloonDisposed, so myCount tracks live balloons.
		myCount++;
		balloon.onDisposed.addListener(onBalloonDisposed);
		balloon.setProjector(myProjector);
		balloon.autodispose = true;
		balloon.autoHeatControl = true;
		balloon.autoZFloat = true;

		return balloon;
	}

	private void saturate() {
		
		if (!stageModel.haveFun()) return;
		
		if (!canSpawn())
			return;
		// On attach there is a 10% chance of placing one balloon at a random spot inside the
		// bounds.
		if (Math.random() < 0.1)
			spawnBalloon(false);
	}

	public void setGroundLevel(float value) {
		myGroundLevel = value;
		// Before attach the value is only stored; doAttach applies it through layoutBounds.
		if (!isAttached)
			return;
		layoutBounds(); // apply new bounds
	}

	public void spawnBalloon(boolean fromEdge) {
		Balloon balloon = randomiseBalloon();
		
		float x;
		if (fromEdge) {
			// Starts half a scaled width left of x=0 so the balloon is fully off-screen. A
			// negative wind puts it just past the right edge instead.
			x = 0 - balloon.getWidth() * balloon.getDobScale() / 2;
			if (stageModel.getWindSpeed2d() < 0) x = myBounds.getWidth() + balloon.getWidth() * balloon.getDobScale() / 2;
		}
		else x = (float)(myBounds.getX() + Math.random() * myBounds.getWidth());
		
		float y = (float)(myBounds.getY() + Math.random() * myBounds.getHeight());
		spawnBalloon(balloon, x, y);
	}

	private void spawnBalloon(float x, float y) {
		spawnBalloon(randomiseBalloon(), x, y);
	}

	private void spawnBalloon(Balloon balloon, float x, float y) {

		balloon.setScreenX(x);
		balloon.setScreenY(y);
		balloon.setScale(getVectorScale());
		balloon.setWorldZ(randomiseTargetZ());
		getContentContainer().addChild(balloon);
		// Only balloons spawned through here become the target of debugZoomIn and debugZoomOut,
		// which move it 10 units in z; fiesta balloons are not recorded.
		myDebugBalloon = balloon;
	}

	public void spawnDebugBalloon() {
		float x = myBounds.getX() + myBounds.getWidth() / 2;
		float y = (float)(myBounds.getY() + Math.random() * myBounds.getHeight());
		spawnBalloon(x, y);
	}

	public void startFiesta() {
		if (!isContentSet()) return;
		
		// With more than 5 live balloons the fiesta is skipped; otherwise 12 more are launched.
		if (myCount > 5) {
			DebugLog.logDebug("Fiesta skipped because there are more than 5 balloons");
			return;
		}
			
		for (int i = 0; i < 12; i++) {
			spawnFiestaBalloon();
		}

	}

	private void spawnFiestaBalloon() {
		
		Balloon balloon = randomiseBalloon();
		balloon.fiestaLaunch = true;
		float vectorScale = getVectorScale();
		// vy is between -15 and -40, times the vector scale.
		balloon.vy = (float)((-15 - Math.random() * 25) * vectorScale);
		balloon.setWorldZ(randomiseTargetZ());
		balloon.setScreenX(fiestaSpawnScreenXRandomizer.randomize());
		// Starts one scaled balloon height below the bottom of the bounds.
		balloon.setScreenY(myBounds.getY() + myBounds.getHeight() + balloon.getHeight() * balloon.getDobScale());
		getContentContainer().addChild(balloon);
	}
	
	private void updateNextSpawn() {
		
		if (!canSpawn()) {
			mySpawnTimer.stop();
			return;
		}
		else if (mySpawnTimer.isRunning()) return;
		
        // Delay is 5 to 2700 seconds, converted to milliseconds; 90.5 becomes 90500.
        float delay = RandomUtil.randomFloatBetween(5, 2700);
		mySpawnTimer.setDelay((long)(delay * 1000));
		mySpawnTimer.start();
	}
}
