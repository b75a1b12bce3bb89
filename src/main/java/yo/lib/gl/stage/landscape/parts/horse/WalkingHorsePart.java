/*
 * Runs one animal's endless walk-and-graze cycle once browse is called and the animal exists. The
 * horse is created asynchronously when the landscape supplies a horse source after attach, and
 * browse may come before or after that, so whichever comes second calls next. From next it walks
 * or grazes at even odds; a walk ends in grazing, grazing lowers the head and starts a timer, and
 * the timer's end raises the head and walks again. Detaching stops the cycle, the timer and the
 * running script and disposes the horse.
 */
package yo.lib.gl.stage.landscape.parts.horse;

import app.core.script.Script;

import rs.lib.gl.display.HorseSource;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.animals.horse.script.HorseHeadScript;
import yo.lib.gl.animals.horse.script.HorseWalkScript;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * One horse or cow of a walking area. Once it browses, it walks to a random point of the area,
 * grazes there for a while with its head down, raises its head and walks on.
 */
public class WalkingHorsePart extends LandscapePart {
	/**
	 * Each graze lasts a random time between these bounds, in milliseconds.
	 */
	private static final long MIN_GRAZE_MS = 5000;
	private static final long MAX_GRAZE_MS = 20000;

	public final int role;
	public HorseWalkingArea area;
	private Horse myHorse;
	private boolean myIsBrowsing = false;
	private MinuteTimer myGrazeTimer;

	private final EventListener<Event> onGrazeEnd = e -> {
		// Stopping the timer first makes it end only one graze.
		stopGrazeTimer();
		HorseHeadScript script = new HorseHeadScript(myHorse);
		script.direction = HorseHeadScript.UP;
		runThen(script, s -> walk());
	};

	private final HorseSource.Callback onSourceReady = source -> {
		// Ignores a missing source, a part detached since the request, and a second delivery once
		// the horse exists.
		if (source == null || !isAttached || myHorse != null) return;
		Horse horse = new Horse(getView(), source);
		float k = getVectorScale();
		horse.setScale(horse.getScale() * area.scale);
		// A random point of the area in vector units, turned into world units: x1 100, x2 300,
		// random 0.25 gives 150, and vector scale 2 gives 300.
		horse.setWorldX(k * (area.x1 + (float) Math.random() * (area.x2 - area.x1)));
		horse.setWorldY(k * area.y);
		horse.setDirection(Math.random() < 0.5 ? 1 : 2);
		myHorse = horse;
		getContentContainer().addChild(horse);
		// Picks up a browse call made before the horse existed.
		if (myIsBrowsing) next();
	};

	public WalkingHorsePart(int role, HorseWalkingArea area) {
		super(null);
		this.role = role;
		this.area = area;
		name = role == Horse.ROLE_COW ? "cow" : "horse";
	}

	public Horse getHorse() {
		return myHorse;
	}

	/**
	 * Starts the horse's walking and grazing.
	 */
	public void browse() {
		// A second call would start a second cycle on the same horse, so it is ignored.
		if (myIsBrowsing) return;
		myIsBrowsing = true;
		if (myHorse != null) next();
	}

	private void next() {
		if (!myIsBrowsing || myHorse == null || myHorse.isDisposed()) return;
		if (Math.random() < 0.5) walk();
		else graze();
	}

	private void walk() {
		HorseWalkScript script = new HorseWalkScript(myHorse);
		float k = getVectorScale();
		script.setTargetX(k * (area.x1 + (float) Math.random() * (area.x2 - area.x1)));
		runThen(script, s -> graze());
	}

	private void graze() {
		HorseHeadScript script = new HorseHeadScript(myHorse);
		script.direction = HorseHeadScript.DOWN;
		runThen(script, s -> {
			// 5000 plus a random share of 15000 ms, e.g. random 0.4 grazes for 11000 ms.
			myGrazeTimer = new MinuteTimer(MIN_GRAZE_MS + (long) (Math.random() * (MAX_GRAZE_MS - MIN_GRAZE_MS)));
			myGrazeTimer.onTick.addListener(onGrazeEnd);
			myGrazeTimer.start();
		});
	}

	private void runThen(Script script, Script.Callback then) {
		// The chain continues only from a script that ran to its end while still browsing, so a
		// cancel on detach ends the cycle.
		script.onFinishCallback = s -> {
			if (!s.isCancelled() && myIsBrowsing) then.run(s);
		};
		myHorse.runScript(script);
	}

	private void stopGrazeTimer() {
		if (myGrazeTimer == null) return;
		myGrazeTimer.stop();
		myGrazeTimer.onTick.removeListener(onGrazeEnd);
		myGrazeTimer = null;
	}

	@Override
	protected void doAttach() {
		landscape.requestHorseSource(role, onSourceReady);
	}

	@Override
	protected void doDetach() {
		// Cleared before the script is cancelled, so its finish callback cannot start another
		// step.
		myIsBrowsing = false;
		stopGrazeTimer();
		if (myHorse != null) {
			if (myHorse.script != null) myHorse.script.cancel();
			myHorse.dispose();
			myHorse = null;
		}
	}
}
