/*
 * Plays the horse's walk cycle one half at a time, with each half being a single step on one
 * leading leg. doStart selects the walk track, narrows it to the frames for the current leg and
 * hooks up handleClipEnd. At every clip end, handleClipEnd flips firstLeg, narrows the frames
 * again, calls controlPoint and onStep, and then either replays or finishes according to
 * myStepCount. HorseWalkScript drives this script and reads its fps.
 */
package yo.lib.gl.animals.horse.script;

import app.core.DebugLog;

import rs.lib.gl.display.Track;
import rs.lib.gl.display.TrackStack;

import yo.lib.gl.animals.horse.Horse;

public class HorseStepScript extends HorseScript {
	private Track myTrack;
	public Callback onStep;
	private Track.TrackListener handleClipEnd = new Track.TrackListener() {

		@Override
		public void onEvent(Track track) {
			Horse horse = getHorse();
			// Flipping the leg before updating the frames makes the next replay cover the other
			// half of the cycle. A firstLeg of 0 becomes 1.
			horse.firstLeg = horse.firstLeg == 1 ? 2 : 1;
			updateTrackForFirstLeg(track);
			horse.controlPoint();

			// onStep may finish this script (HorseWalkScript does so once its target is passed),
			// so the running check is repeated after the callback.
			if (!myIsRunning) return;
			if (onStep != null) onStep.run(HorseStepScript.this);
			if (!myIsRunning) return;
			// A count of -1 walks forever. A positive count finishes after that many clip ends;
			// for example, 2 plays two steps.
			boolean infiniteLoop = myStepCount == -1;
			if (infiniteLoop) {
				track.setPlay(true);
			} 
			else {
				--myStepCount;
				if (myStepCount != 0) {
					track.setPlay(true);
				} else {
					finish();
				}
			}
		}
	};
	private int myStepCount = -1;
	private int myFps = 30;

	public HorseStepScript(Horse horse) {
		super(horse);
	}
	
	private void updateTrackForFirstLeg(Track track) {
		Horse horse = getHorse();
		// Integer division splits the cycle. For role 0, 33 frames become 2..16 and then 17 to the
		// end, and 81 frames become 2..40 and then 41 to the end. Role 1 uses fixed split points
		// instead.
		int cycleLength = horse.headDown ? 81 : 33; 
		if (horse.firstLeg == 1) {
			if (horse.getRole() == 0) {
				track.setStartFrame(2);
				track.setEndFrame((int)Math.floor(cycleLength / 2));
			} 
			else if (horse.getRole() == 1) {
				if (horse.headDown) {
					track.setStartFrame(1);
					track.setEndFrame(52);
				} 
				else {
					track.setStartFrame(2);
					track.setEndFrame(23);
				} 
			}
		}
		else  {
			if (horse.getRole() == 0) {
				track.setStartFrame((int)(1 + Math.floor(cycleLength / 2)));
				track.setEndFrame(-1);
			} 
			else if (horse.getRole() == 1) {
				if (horse.headDown) {
					track.setStartFrame(52);
					track.setEndFrame(-1);
				} 
				else {
					track.setStartFrame(24);
					track.setEndFrame(-1);
				} 
			}
		}
	}

	@Override
	protected void doCancel() {
		myTrack.setPlay(false);
	}

	@Override
	protected void doPlay(boolean play) {
		if (!myIsRunning) return;
		myTrack.setPlay(play);
	}

	@Override
	protected void doStart() {
		Horse horse = getHorse();
		if (horse.isDisposed()) throw new RuntimeException("disposed, horse.script=" + horse.script);
		TrackStack trackStack = horse.getTrackStack();
		// A starting count of 0 would be decremented to -1 at the first clip end and then loop
		// forever. It is therefore logged and the script finishes at once.
		if (myStepCount == 0) {
			DebugLog.logSevere("HorseStepScript.doStart(), unexpected step count=" + myStepCount);
			finish();
			return;
		}
		
		String trackId = horse.headDown ? "walk_head_down" : "walk";
		Track track = trackStack.selectTrack(trackId);
		updateTrackForFirstLeg(track);
		// The fps is divided by DebugLog.logScale, the same factor the movement scripts use for
		// their per-tick shift.
		track.setFps((int)(myFps / DebugLog.logScale));
		track.listener = handleClipEnd;
		// The track plays only if the script is playing. doPlay later toggles this same track.
		track.setPlay(isPlay());
		myTrack = track;
	}
	
	public int getFps() {
		return myFps;
	}

	public Track getTrack() {
		return myTrack;
	}
	
	public void setFps(int value) {
		myFps = value;
	}

	public void setStepCount(int value) {
		myStepCount = value;
	}
}
