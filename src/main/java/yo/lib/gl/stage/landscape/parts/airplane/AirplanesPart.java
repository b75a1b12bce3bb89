/*
 * Spawns airplanes into the landscape at random intervals and tracks the live ones in myPlanes.
 * doInit must run before doAttach, because it creates the delay script on the stage ticker that
 * scheduleSpawn restarts. Each finished delay spawns one plane and schedules the next, with the
 * delay drawn from DELAY_RANGE. Each plane removes itself from the list through its onDisposed
 * signal. Detaching cancels the pending delay and disposes every remaining plane. The
 * "spawnAirplane" special event spawns one plane immediately.
 */
package yo.lib.gl.stage.landscape.parts.airplane;

import java.util.ArrayList;

import app.core.DebugLog;
import app.core.script.DelayScript;
import app.core.time.Ticker;

import rs.lib.gl.actor.Dob;
import rs.lib.gl.actor.NamedActorLink;
import rs.lib.mp.FloatRange;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.CommonUtils;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapePart;

public class AirplanesPart extends LandscapePart {
	public FloatRange yRange = new FloatRange(500, 850);
	public FloatRange distanceRange = new FloatRange(400, 2500);
	public float identityDistance = 1000.0F;
	public float identityScale = 0.5F;
	public int color = 12627081;
	private ArrayList<Airplane> myPlanes;
	protected DelayScript myDelayScript;
	protected FloatRange myDelayRange;
	private Airplane myDebugPlane;
	/**
	 * Delays between spawns are drawn from 5000 to 480000.
	 */
	private static final FloatRange DELAY_RANGE = new FloatRange(5000.0F, 480000);


	public AirplanesPart() {
		this.myPlanes = new ArrayList<>();
		this.myDelayRange = null;
		this.myDelayRange = DELAY_RANGE;
	}
	
	protected void doAttach() {
		this.scheduleSpawn();
	}

	protected void doDetach() {
		// Cancelling first keeps the finish handler from spawning after detach.
		if(this.myDelayScript.isRunning()) {
			this.myDelayScript.cancel();
		}

		// Each disposed plane removes itself from myPlanes in onPlaneDisposed
		for(int i = 0, N = this.myPlanes.size(); i < N; ++i) {
			(this.myPlanes.get(this.myPlanes.size() - 1)).dispose();
		}

	}

	protected void doDispose() {
		// Unhooking the listener before dropping the script means a late finish cannot reach this
		// part.
		this.myDelayScript.onFinishSignal.removeListener(this.onDelay);
		this.myDelayScript = null;
	}

	protected void doInit() {
		Ticker ticker = this.getStageModel().ticker;
		this.myDelayScript = new DelayScript(1000L);
		this.myDelayScript.setTicker(ticker);
		this.myDelayScript.onFinishSignal.addListener(this.onDelay);
		this.myDelayScript.setPlay(true);
	}

	protected boolean doSpecialEvent(String name) {
		if(CommonUtils.safeEquals(name, "spawnAirplane")) {
			this.spawn();
			return true;
		} else {
			return false;
		}
	}

	protected void scheduleSpawn() {
		// Cancelling any running delay keeps only one spawn pending at a time.
		if(this.myDelayScript.isRunning()) {
			this.myDelayScript.cancel();
		}

		long delay = RandomUtil.randomLongInRange(this.myDelayRange);
		this.myDelayScript.setDelay(delay);
		this.myDelayScript.start();
	}

	public void spawn() {
		float y = RandomUtil.randomFloatInRangeUnseeded(this.yRange);
		// Height and speed are both multiplied by the vector scale.
		y *= this.getVectorScale();
		DisplayObjectContainer airPlaneContainer = (DisplayObjectContainer)this.getYostage().getTextureController().aircraftsTask.spriteTree.buildDob("AirplaneMc");
		Airplane airplane = new Airplane(this.getView(), airPlaneContainer);
		airplane.setColor(this.color);
		airplane.identityDistance = this.identityDistance;
		airplane.identityScale = this.identityScale;
		airplane.distance = RandomUtil.randomFloatInRangeUnseeded(this.distanceRange);
		// For example, distance 2000 gives 1000/2000 * 0.5 = 0.25.
		float scale = airplane.identityDistance / airplane.distance * airplane.identityScale;
		airplane.setScale(scale);
		airplane.autoSizeAndHitArea();
		airplane.speed = 0.07F * this.getVectorScale();
		airplane.manualRotationSpeed = 0.1308997F;
		airplane.setRotation(0.0F);
		// In 30% of spawns the plane gets a tilt of -5 to 5 degrees, converted to radians.
		if(Math.random() < 0.3D) {
			double fi = (double)RandomUtil.randomFloatBetween(-5.0F, 5.0F);
			airplane.setRotation((float)(Math.PI * fi / 180.0D));
		}

		airplane.setDirection(Math.random() < 0.5D ? 1 : 2);
		// Direction 2 starts half a width left of the land and flies right; direction 1 starts
		// half a width past the right edge and flies left, as set by Airplane.tick.
		airplane.setWorldX(airplane.getDirection() == 2 ? -airplane.getWidth() / 2.0F : this.getView().land.getWidth() + airplane.getWidth() / 2.0F);
		airplane.setWorldY(y);
		DisplayObjectContainer contentContainer = this.getContentContainer();
		this.landscape.nestAtDistance(contentContainer, airplane, airplane.distance);
		this.myDebugPlane = airplane;
		// The listener is registered before the plane joins the list, so every plane in the list
		// will remove itself on disposal.
		airplane.onDisposed.addListener(this.onPlaneDisposed);
		this.myPlanes.add(airplane);
	}

	private EventListener<Event> onDelay = (Event event) -> {
		// A finish that arrives after cancel spawns nothing.
		if(this.myDelayScript.isCancelled()) {
			return;
		}

		this.spawn();
		this.scheduleSpawn();

	};

	private EventListener<NamedActorLink> onPlaneDisposed = (NamedActorLink event) -> {
		NamedActorLink l = (NamedActorLink)event;
		Dob actor = (LandscapeActor)l.actor;
		actor.onDisposed.removeListener(this.onPlaneDisposed);
		int index = this.myPlanes.indexOf(actor);
		// A plane missing from the list is logged rather than removed.
		if(index == -1) {
			DebugLog.logSevere("plane not found");
		} else {
			this.myPlanes.remove(index);
		}

	};

}
