/*
 * Walks the horse, turning it first if needed, toward an optional target x. doStart builds a
 * MinuteTimer and queues sub-scripts: HorseTurnScript plus HorseStartScript when the horse faces
 * the wrong way or the target lies behind it, or HorseStartScript alone when the horse is
 * standing. After that, startTrack runs the reused HorseStepScript. Each timer tick shifts world x
 * by myDx, and each step checks whether the target has been passed, finishing the walk if so.
 * Finishing the step script also finishes this one.
 */
package yo.lib.gl.animals.horse.script;

import app.core.DebugLog;
import app.core.script.Script;
import app.core.script.ScriptList;

import rs.lib.gl.actor.Dob;
import rs.lib.gl.display.Track;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.animals.horse.Horse;

public class HorseWalkScript extends HorseScript {
	private MinuteTimer myTimer;
	private Callback onSubScriptFinish = (Script res) -> {startTrack();};
	/**
	 * This runs after every step, so the target is checked at step ends rather than on every tick.
	 */
	private Callback handleStep = (Script res) -> {checkTargetX();};
	private EventListener<Event> tick = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			Horse horse = getHorse();
			if (horse.isDisposed()) {
				DebugLog.logStackTrace("disposed, horse.script=" + horse.script + ", myTimer=" + myTimer);
				return;
			}
			Track track = myTrackScript.getTrack();
			// Keeps the track fps in line with speedFactor, which callers may change while the
			// horse is walking.
			track.setFps((int)(speedFactor * 30));
			int frame = track.getMc().getIndex();
			// For role 1 with the head down, the horse moves only on frames 15 to 39 and 63 to 89,
			// and stays put on all other frames.
			if (horse.getRole() == 1 && horse.headDown)
				if (frame < 15 || (frame >= 40 && frame <= 62) || frame >= 90) return;
			horse.setWorldX(horse.getWorldX() + myDx);
		}

	};
	private Callback onTrackScriptFinish = (Script res) -> {if (!myIsRunning) return; finish();};
	/**
	 * The required facing; 0 means any direction is accepted.
	 */
	public int direction = 0;
	public float speedFactor = 1; 
	private float myDx = 1;
	/**
	 * NaN means there is no target, in which case checkTargetX does nothing.
	 */
	private float myTargetX = Float.NaN;
	private HorseStepScript myTrackScript;

	public HorseWalkScript(Horse horse) {
		super(horse);
		// One step script is used per walk. It is created here so that setStepCount can configure
		// it before the walk starts.
		myTrackScript = new HorseStepScript(getHorse());
	}
	
	private void checkTargetX() {
		if (Float.isNaN(myTargetX)) return;
		
		Dob horse = getHorse();
		// Direction 1 moves toward smaller x, so the target counts as passed once x drops below
		// it.
		if (horse.getDirection() == 1) {
			if (horse.getWorldX() < myTargetX) finish();
		} else {
			if (horse.getWorldX() > myTargetX) finish();
		}
	}

	
	private void startTrack() {
		Horse horse = getHorse();
		float distance = horse.getRole() == 1 ? 15f : 22f;
		if (horse.headDown) distance = 4f;
		// Example: role 0, vectorScale 1 and direction 1 give a distance of -22.
		distance = getHorse().vectorScale * (getHorse().getDirection() == 1 ? -distance : distance);
		
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.onStep = handleStep;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		
		float horseDistance = distance; 
		// The delay was set to 1000/(speedFactor*fps), so delay*speedFactor stays near 33. Higher
		// speed therefore comes from more frequent ticks, not from larger shifts. For example, -22
		// gives about -0.667 per tick before the DebugLog.logScale division.
		myDx = horseDistance / (myTimer.getDelay() * speedFactor) / DebugLog.logScale;
		
		validateTimer();
	}

	private void validateTimer() {
		myTimer.setRunning(isPlay());
	}

	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.onTick.removeListener(tick);
			myTimer.stop();
			myTimer = null;
		}
		if (myTrackScript.isRunning()) myTrackScript.cancel();
	}

	@Override
	protected void doPlay(boolean play) {
		if (!myTrackScript.isRunning()) return;
		myTrackScript.setPlay(play);
		validateTimer();
	}

	@Override
	protected void doStart() {
		Horse horse = getHorse();
		if (horse.isDisposed()) {
			DebugLog.logStackTrace("disposed, horse.script=" + horse.script + ", myTimer=" + myTimer);
			return;
		}
		// An fps of 30 with speedFactor 1 gives a delay of 1000/30, truncated to 33. A speedFactor
		// of 2 gives 16.
		myTimer = new MinuteTimer((long) (1000.f / (speedFactor * myTrackScript.getFps())));
		myTimer.onTick.addListener(tick);
		
		ScriptList res = new ScriptList();
		boolean directionCheck = direction != 0;
		boolean directionNeeded = directionCheck && horse.getDirection() != direction;
		boolean stopCheck = !Float.isNaN(myTargetX);
		// Direction 2 moves toward larger x, so a target below x when facing 2, or above x when
		// facing 1, lies behind the horse.
		boolean stopNeeded = stopCheck && ((horse.getDirection() == 2 && myTargetX < horse.getWorldX()) || (horse.getDirection() == 1 && myTargetX > horse.getWorldX()));
		if (directionNeeded || stopNeeded) {
			// turn required
			res.add(new HorseTurnScript(getHorse()));
			res.add(new HorseStartScript(getHorse()));
		}
		else if (getHorse().firstLeg == 0) res.add(new HorseStartScript(horse));

		if (res.size() != 0) {
			runSubScript(res, onSubScriptFinish);
		} else {
			startTrack();
		}
		
	}

	public void setStepCount(int value) {
		myTrackScript.setStepCount(value);
	}

	public void setTargetScreenX(float targetScreenX) {
		// The screen x is divided by the actor's z scale to get the world target.
		setTargetX(targetScreenX / myActor.getZScale());
	}

	public void setTargetX(float targetX) {
		myTargetX = targetX;
	}
}
