/*
 * Brings a walking horse to a stand. The horse's stop TrackScript plays while a MinuteTimer slides
 * the horse along x by myDx on each tick, and the track's finish ends the script. Unless the
 * script was cancelled, doFinish sets firstLeg to 0, the standing state that HorseStartScript
 * requires, and calls controlPoint.
 */
package yo.lib.gl.animals.horse.script;

import app.core.DebugLog;
import app.core.script.Script;

import rs.lib.gl.actor.Dob;
import rs.lib.gl.display.TrackScript;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.animals.horse.Horse;

public class HorseStopScript extends HorseScript {
	private MinuteTimer myTimer;
	private TrackScript myTrackScript;
	private EventListener<Event> tick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			Dob horse = getHorse();
			horse.setWorldX(horse.getWorldX() + myDx);
		}

	};
	private Script.Callback onTrackScriptFinish = (Script res) -> {if (!myIsRunning) return; finish();};
	private float myDx = 1;

	public HorseStopScript(Horse horse) {
		super(horse);
	}
	
	private void validateTimer() {
		myTimer.setRunning(isPlay());
	}

	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.stop();
			myTimer.onTick.removeListener(tick);
			myTimer = null;
		}
		if (myTrackScript != null) {
			myTrackScript.cancel();
			myTrackScript = null;
		}
		// Cancelling leaves firstLeg unchanged, so the horse still counts as walking.
		if (isCancelled()) return;
		
		getHorse().firstLeg = 0;
		getHorse().controlPoint();
	}

	@Override
	protected void doPlay(boolean play) {
		if (myTrackScript == null) return;
		myTrackScript.setPlay(play);
		validateTimer();
	}

	@Override
	protected void doStart() {
		// The horse is already standing, so there is no stop motion to play.
		if (getHorse().firstLeg == 0) {
			finish();
			return;
		}

		// The slide is 25 for role 0, 10 for role 1 and 8 with the head down. It is negated for
		// direction 1; for example, role 1 facing direction 1 slides -10.
		float distance = 25;
		if (getHorse().getRole() == 1) distance = 10;
		if (getHorse().headDown) distance = getHorse().getRole() == 0 ?  8 : 8;
		if (getHorse().getDirection() == 1) distance = -distance;

		myTrackScript = getHorse().createStopTrackScript();
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		
		myTimer = new MinuteTimer(33);
		float horseDistance = distance; 
		// This is the same per-tick shift as in the start script: the distance divided by the
		// timer delay and then by DebugLog.logScale.
		myDx = horseDistance / myTimer.getDelay() / DebugLog.logScale;
		myTimer.onTick.addListener(tick);
		validateTimer();
	}

}
