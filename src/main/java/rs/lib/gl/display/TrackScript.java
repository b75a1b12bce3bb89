/*
 * Runs a Track as a Script. It rewinds the track at start, plays it once, a set number of times or
 * in a loop, and finishes the script after the last repeat. Play, cancel and finish are forwarded
 * to the track.
 */
package rs.lib.gl.display;

import app.core.DebugLog;
import app.core.script.Script;

public class TrackScript extends Script {
	public Track.TrackListener listener;
	private Track track;
	/**
	 * Forwards every track event to the public listener first, even while the script is not
	 * running. It then loops or counts repeats.
	 */
	private Track.TrackListener trackListener = new Track.TrackListener() {
		@Override
		public void onEvent(Track t) {
			Track.TrackListener lis = listener;
			if (lis != null) lis.onEvent(t);

			if (!myIsRunning) return;
			// A counter of -1 means endless looping, so the event only reapplies the current play
			// state. Otherwise each event uses up one repeat; with a count of 3, the third event
			// brings it to 0 and finishes the script.
			if (repeatCounter == -1) track.setPlay(isPlay());
			else {
				repeatCounter--;
				if (repeatCounter== 0) finish();
			}
		}
	};
	
	private int repeatCounter = 1;
	
	public TrackScript(Track t) {
		track = t;
	}
	
	@Override
	protected void doCancel() {
		Track t = track;
		t.setPlay(false);
		t.listener= null;
	}

	@Override
	protected void doFinish() {
		Track t = track;
		t.setPlay(false);
		t.listener= null;
	}

	@Override
	protected void doPlay(boolean play) {
		if (!myIsRunning) return;
		track.setPlay(play);
	}

	@Override
	protected void doStart() {
		Track t = track;
		if (t == null) {
			DebugLog.logSevere("TrackScript.doStart(), myTrack missing");
			return;
		}
		
		// Starts from the end of a reversed track and from the start of a forward one.
		if (t.isReversed()) t.goToEnd();
		else t.goToStart();
		
		t.listener = trackListener;
		// The repeat count is read here, so setRepeatCount must be called before start for a loop
		// to take effect.
		if (repeatCounter == -1) {
			t.setLoop(true);
		}
		
		t.setPlay(isPlay());
	}
	
	/**
	 * Zero is rejected with a log entry and the previous count is kept; -1 selects endless
	 * looping.
	 */
	public void setRepeatCount(int n) {
		if (n == 0) {
			DebugLog.logSevere("TrackScript.repeatCount(), unexpected repeatCount, n=" + n);
			return;
		} 

		repeatCounter = n;
	}
}
