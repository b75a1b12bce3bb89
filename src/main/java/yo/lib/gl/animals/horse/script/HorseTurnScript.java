/*
 * Turns the horse around by playing its "turn" track. When needed, a sub-script first raises the
 * head or stops the walk. When the turn track finishes, the head_down track is reset to its start,
 * the direction flips between 1 and 2, and the script finishes. doFinish then calls controlPoint
 * unless the horse is disposed.
 */
package yo.lib.gl.animals.horse.script;

import app.core.script.Script;
import app.core.script.ScriptList;

import rs.lib.gl.display.Track;
import rs.lib.gl.display.TrackScript;

import yo.lib.gl.animals.horse.Horse;

public class HorseTurnScript extends HorseScript {
	private TrackScript myTrackScript;
	private Script.Callback onSubScriptFinish = (s) -> {startTrack();};
	private Script.Callback onTrackScriptFinish = (s) -> {
		if (!myIsRunning) return;
		Horse horse = getHorse();
		horse.getTrackStack().selectTrack("head_down").goToStart();
		// A direction of 1 becomes 2, and any other value becomes 1.
		horse.setDirection(horse.getDirection() == 1 ? 2 : 1);
		finish();
	};

	public HorseTurnScript(Horse horse) {
		super(horse);
	}

	private void startTrack() {
		Horse horse = getHorse();
		if (horse.isDisposed()) throw new RuntimeException("disposed, horse.script=" + horse.script);
		Track track = horse.getTrackStack().getTrack("turn");
		// The turn track is taken out of the stack and driven on its own by a dedicated
		// TrackScript.
		horse.getTrackStack().removeTrack(track);
		myTrackScript = new TrackScript(track);
		myTrackScript.setPlay(isPlay());
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.start();
	}

	@Override
	protected void doFinish() {
		if (myTrackScript != null) {
			myTrackScript.cancel();
			myTrackScript = null;
		}
		if (getHorse().isDisposed()) return;
		getHorse().controlPoint();
	}

	@Override
	protected void doPlay(boolean play) {
		if (myTrackScript != null) myTrackScript.setPlay(play);
	}

	@Override
	protected void doStart() {
		ScriptList res = new ScriptList();
		Horse horse = getHorse(); 
		// A lowered head is handled first. Otherwise, a walking horse (nonzero firstLeg) is
		// stopped first, and a standing horse with its head up turns at once.
		if (horse.headDown) {
			HorseHeadScript script = new HorseHeadScript(getHorse());
			script.direction = 3;
			res.add(script);
		} else if (horse.firstLeg != 0) {
			res.add(new HorseStopScript(horse));
		}
		if (res.size() != 0) {
			runSubScript(res, onSubScriptFinish);
		} else {
			startTrack();
		}
	}
}
