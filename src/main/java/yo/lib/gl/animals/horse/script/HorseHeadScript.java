/*
 * A head script exists to move the head between states. Its track finish callback records the new
 * state before calling finish. The script base class then runs doFinish, which hands control back
 * to the horse.
 */
package yo.lib.gl.animals.horse.script;

import app.core.script.Script;

import rs.lib.gl.display.Track;
import rs.lib.gl.display.TrackScript;

import yo.lib.gl.animals.horse.Horse;

/**
 * Lowers (direction DOWN) or raises (direction UP) the head of a standing horse by playing the
 * head_down track forwards or backwards. A head already there finishes at once.
 */
public class HorseHeadScript extends HorseScript {
	public static final int UP = 3;
	public static final int DOWN = 4;

	public int direction = DOWN;
	private TrackScript myTrackScript;
	private Script.Callback onTrackScriptFinish = (Script s) -> {
		// A finish that arrives after the script has already ended or been cancelled does not
		// change headDown.
		if (!myIsRunning) return;
		getHorse().headDown = direction == DOWN;
		finish();
	};

	public HorseHeadScript(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart() {
		Horse horse = getHorse();
		// If the head is already in the requested position, the script finishes at once and no
		// frames play.
		if (horse.headDown == (direction == DOWN)) {
			finish();
			return;
		}
		Track track = horse.getTrackStack().selectTrack("head_down");
		// With five frames, last is 4: DOWN plays frames 0 to 4, and UP plays 4 to 0.
		int last = track.getMc().getCount() - 1;
		track.setStartFrame(direction == DOWN ? 0 : last);
		track.setEndFrame(direction == DOWN ? last : 0);
		myTrackScript = new TrackScript(track);
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		// The track starts in the script's current play state, so a paused script does not
		// animate.
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
	}

	@Override
	protected void doFinish() {
		if (myTrackScript != null) {
			// Cancelling covers a finish from outside while the track is still playing; headDown
			// then keeps its old value.
			myTrackScript.cancel();
			myTrackScript = null;
		}
		// A disposed horse does not get controlPoint.
		if (!getHorse().isDisposed()) getHorse().controlPoint();
	}

	@Override
	protected void doPlay(boolean play) {
		if (myTrackScript != null) myTrackScript.setPlay(play);
	}
}
