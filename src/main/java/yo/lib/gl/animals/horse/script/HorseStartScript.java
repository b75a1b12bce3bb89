/*
 * Moves a standing horse into its first walking step. doStart picks a start-walk track from the
 * head pose and the leading leg, and plays it through a TrackScript. Meanwhile a MinuteTimer
 * shifts the horse's world x by myDx on each tick. When the track finishes, the script finishes
 * too. doFinish stops the timer and the track, then, unless the script was cancelled, records the
 * leading leg and calls controlPoint.
 */
package yo.lib.gl.animals.horse.script;

import app.core.DebugLog;
import app.core.script.Script;

import rs.lib.gl.actor.Dob;
import rs.lib.gl.display.Track;
import rs.lib.gl.display.TrackScript;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.animals.horse.Horse;

public class HorseStartScript extends HorseScript {
	private MinuteTimer myTimer;
	private TrackScript myTrackScript;
	private EventListener<Event> tick = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			Dob horse = getHorse();
			horse.setWorldX(horse.getWorldX() + myDx);
		}
	};
	/**
	 * Does nothing once this script has stopped running, for example after a cancel.
	 */
	private Script.Callback onTrackScriptFinish = (Script res) -> {if (!myIsRunning) return; finish();};
	private float myDx = 1;
	/**
	 * 1 selects the left start tracks, and this value is written to the horse's firstLeg at
	 * finish.
	 */
	private int myFirstLeg = 1;

	public HorseStartScript(Horse horse) {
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
		}
		// The leg and control point are not updated when the script was cancelled, or when doStart
		// returned before creating a track because the horse was already walking.
		if (isCancelled() || myTrackScript == null) return;
		
		getHorse().firstLeg = myFirstLeg;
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
		// A nonzero firstLeg means the horse is already mid-walk, so there is nothing to start.
		if (getHorse().firstLeg != 0) {
			finish();
			return;
		}
		// Example: vectorScale 1 and direction 1 give a distance of -10, so the horse moves toward
		// smaller x.
		float distance = 10 * getHorse().vectorScale;
		if (getHorse().getDirection() == 1) distance = -distance;
		
		String trackId = getHorse().headDown ? 
				(myFirstLeg == 1 ? "start_walk_head_down_left"   : "start_walk_head_down_right"  ) :
				(myFirstLeg == 1 ? "start_walk_left"             : "start_walk_right"            );

		Track track = getHorse().getTrackStack().selectTrack(trackId);
		myTrackScript = new TrackScript(track);
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		
		myTimer = new MinuteTimer(33);
		float horseDistance = distance; 
		// The distance is divided by the timer delay and then by DebugLog.logScale. For example,
		// -10 / 33 ≈ -0.303 per tick before the logScale division.
		myDx = horseDistance / myTimer.getDelay() / DebugLog.logScale;
		myTimer.onTick.addListener(tick);
		// The timer runs only while the script is playing.
		validateTimer();
	}
}
