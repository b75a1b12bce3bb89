/*
 * Times one lightning strike as a chain of MinuteTimer ticks. start() subscribes to the timer and
 * arms it with the start delay. Each tick then advances the state: it fires onFlashStart and waits
 * the flash delay, then fires onFlashEnd and waits the sound delay, then plays the sound. After
 * the sound, or right after the flash when there is no sound, finish() stops the timer and
 * unsubscribes. Calling dispose() also runs finish(), so a bolt cut short mid-flash still reports
 * onFlashEnd before onFinish.
 */
package yo.lib.gl.stage.model.thunder;

import app.sound.SoundPoolPlayer;

import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

public class Thunderbolt {

	public static abstract class Callback {
		public abstract void run(Thunderbolt bolt);
	}

	private static final int STATE_FLASH = 2;

	private static final int STATE_SOUND = 4;

	private static final int STATE_SOUND_DELAY = 3;

	private static final int STATE_START = 0;

	private static long ourUinCounter = 1;

	public Callback onFinish;

	public Callback onFlashEnd;

	public Callback onFlashStart;

	public SoundPoolPlayer.PoolSound sound;

	private EventListener<Event> onTick = new EventListener<Event>() {

		@Override
		public void onEvent (Event event) {
			if (myState == STATE_START) {
				myState = STATE_FLASH;
				if (onFlashStart != null) {
					onFlashStart.run(Thunderbolt.this);
				}
				// flash lasts for myFlashDelay
				myTimer.setDelay(myFlashDelay);
				myTimer.reset();
				myTimer.start();
			}
			else if (myState == STATE_FLASH) {
				myState = STATE_SOUND_DELAY;
				if (onFlashEnd != null) {
					onFlashEnd.run(Thunderbolt.this);
				}
				// With no sound set, the bolt ends here and skips the sound delay entirely.
				if (sound == null) {
					finish();
					return;
				}

				myTimer.setDelay(mySoundDelay);
				myTimer.reset();
				myTimer.start();
			}
			else if (myState == STATE_SOUND_DELAY) {
				myState = STATE_SOUND;
				if (sound != null) {
					sound.play();
				}
				finish();
			}

		}
	};

	private int myState = STATE_START;

	public float pan = 0f;

	private float myPower;

	private long myStartDelay;

	private long myFlashDelay;

	private long mySoundDelay;

	private String myUin;

	private MinuteTimer myTimer;

	public Thunderbolt (float power, long startDelay, long flashDelay, long soundDelay) {
		myPower = power;
		myStartDelay = startDelay;
		myFlashDelay = flashDelay;
		mySoundDelay = soundDelay;
		// Ids come from a static counter starting at 1, so bolts created in one process get
		// increasing decimal strings.
		myUin = "" + ourUinCounter++;

		// The timer starts out armed with the start delay; the tick handler later re-arms it with
		// the flash and sound delays.
		myTimer = new MinuteTimer(myStartDelay, 1);
	}

	private void finish () {
		myTimer.stop();
		myTimer.onTick.removeListener(onTick);

		// A flash interrupted by dispose() still gets its onFlashEnd, so every onFlashStart is
		// matched before onFinish.
		if (myState == STATE_FLASH) {
			if (onFlashEnd != null) {
				onFlashEnd.run(this);
			}
		}
		if (onFinish != null) {
			onFinish.run(this);
		}
	}

	public void dispose () {
		finish();

	}

	public float getPower () {
		return myPower;
	}

	public String getUin () {
		return myUin;

	}

	public boolean isFlash () {
		return myState == STATE_FLASH;
	}

	public void start () {
		// Resetting to STATE_START makes the first tick open the flash, even if the bolt had
		// advanced before.
		myState = STATE_START;
		myTimer.onTick.addListener(onTick);
		myTimer.start();
	}
}
