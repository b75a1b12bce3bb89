/*
 * Rings town clock chimes on whole, half and quarter hours of the moment's local time. A
 * MinuteTimer runs only while the moment is live and playback is on. Each timer tick converts
 * local time to a minute count and chimes only when that count advanced by exactly one. Hour
 * chimes run as a ChimesScript, which calls back into startSound and getTicker. All sounds go
 * through one SoundPoolPlayer.
 */
package yo.lib.sound.town;

import app.core.time.Ticker;

import app.sound.SoundManager;
import app.sound.SoundPoolPlayer;

import rs.lib.mp.time.Clock;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.time.Moment;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.model.YoStageModel;

public class TownClockSoundController {

	private EventListener<Event> onMomentChange = new EventListener<Event>() {

		@Override
		public void onEvent (Event e) {
			validateLiveMode();
		}
	};
	
	private EventListener<Event> liveTick = new EventListener<Event>() {

		@Override
		public void onEvent (Event e) {
			reflectLiveTime();
		}
	};

	private Moment myMoment;
	private MinuteTimer myLiveTimer;
	private SoundPoolPlayer myPool;
	private Ticker myTicker;
	public float volumeFactor = 1;
	/**
	 * -1 means no minute has been seen yet, so the first reading only records a baseline and never
	 * chimes.
	 */
	private long myLastMinuteCount = -1;
	private ChimesScript myChimesScript;
	private boolean myIsPlay = false;

	public TownClockSoundController (SoundManager manager, YoStageModel stageModel) {
		myMoment = stageModel.moment;
		myTicker = stageModel.ticker;
		myMoment.onChanged.addListener(onMomentChange);
		myLiveTimer =  new MinuteTimer(1000);
		myPool = new SoundPoolPlayer(manager);
		validateLiveMode();
	}


	public void dispose() {
		if (myChimesScript != null) {
			myChimesScript.cancel();
			myChimesScript = null;			
		}
		myPool.release();
		myPool = null;
		// validateLiveMode attaches the listener only while the timer runs, so it is removed under
		// the same condition.
		if (myLiveTimer.isRunning()) {
			myLiveTimer.onTick.removeListener(liveTick);
		}
		myLiveTimer= null;
		myMoment.onChanged.removeListener(onMomentChange);
		myMoment = null;
	}


	private void playHalfHour () {
		startSound("chimes_half_hour");
	}


	private void playQuaterHour () {
		startSound("chimes_quarter_hour");
	}


	private void reflectLiveTime () {
		long nowTime = Clock.toMinutes(myMoment.getLocalNow());
		if (myLastMinuteCount == nowTime) {
			return;
		}
		// Only a one-minute step chimes. Larger jumps, such as a time change, only resync the
		// baseline.
		if (myLastMinuteCount != -1 && (nowTime - myLastMinuteCount) == 1) {
			int minute = (int)(nowTime % 60);
			// For example, nowTime 750 gives minute 30 and hour (int)(12.5 % 24) = 12, which plays
			// the half-hour chime.
			int hour = (int)(nowTime / 60f % 24); 
			// Since minute is already below 60, this holds only at minute 0.
			if (minute % 60 == 0) {
				playHour(hour);
			}
			else if (minute == 30) {
				playHalfHour();
			}
			else if (minute == 15 || minute == 45){
				playQuaterHour();
			}
		}
		myLastMinuteCount = nowTime;
	}


	private void validateLiveMode () {
		// The timer should run only when the moment is live and playback is on.
		boolean v = myMoment.isLive() && myIsPlay ? true : false;
		// Returning early when nothing changes avoids adding the tick listener twice.
		if (myLiveTimer.isRunning() == v) return;
		myLiveTimer.setRunning(v);
		if (v) {
			myLiveTimer.onTick.addListener(liveTick);
			// Reading the time at once sets the minute baseline when the timer starts.
			reflectLiveTime();				
		}
		else {
			myLiveTimer.onTick.removeListener(liveTick);
		}
	}
	
	
	public void playHour (int hour) {
		if (myChimesScript != null) {
			// A running sequence is cancelled so two hour chimes never overlap.
			myChimesScript.cancel();
		}
		myChimesScript = new ChimesScript(this);
		// Maps the 24-hour value to strikes: 0 and 12 give 12 strikes, and 13 gives 1.
		myChimesScript.strikeCount = hour % 12;
		if (myChimesScript.strikeCount == 0) {
			myChimesScript.strikeCount = 12;
		}
		myChimesScript.melodyName = null;
		// At hours 12 and 20, a 2000 ms melody comes before the strikes.
		if (hour == 12 || hour == 20) {
			myChimesScript.melodyName = "chimes_melody";
			myChimesScript.melodyMs = 2000;
		}
		myChimesScript.start();
		// The new script takes on the controller's current play state.
		myChimesScript.setPlay(myIsPlay);
	}


	public void setPlay (boolean v) {
		if (myIsPlay == v) return;
		myIsPlay = v;
		validateLiveMode();
		myPool.setAutoPaused(v);
		if (myChimesScript != null) {
			myChimesScript.setPlay(myIsPlay);
		}
	}


	public void playCuckoo() {
		startSound("cuckoo_chime_1");
	}

	
	public void startSound (String id) {
		startSound(id, 1);
	}
	
	
	public void startSound (String id, float volume) {
		// Sound ids are resolved under the "yolib/" prefix in the pool.
		SoundPoolPlayer.PoolSound sound = myPool.load("yolib/" + id);
		sound.priority = 0;
		sound.pan = 0;
		// The volume is halved, scaled by volumeFactor and clamped to 0..1. For example, volume 1
		// with factor 3 gives 1.5, which clamps to 1.
		sound.volume = Math.min(1, Math.max(0, volume * 0.5f * volumeFactor));
		sound.play();
	}


	public Ticker getTicker () {
		return myTicker;
	}
}
