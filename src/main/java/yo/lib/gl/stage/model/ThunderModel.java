/*
 * Drives thunderstorm effects while the weather reports thunder and playback is allowed. A timer
 * tick spawns a burst of randomized thunderbolts, attaches a sound to the first one and
 * reschedules itself with a random delay. The bolts report flash start, flash end and finish
 * through callbacks. These keep myPower equal to the strongest currently flashing bolt, notify the
 * stage model when it changes, and re-dispatch each event on a public signal. validatePlay starts
 * or stops the whole cycle whenever the weather or the play flag changes.
 */
package yo.lib.gl.stage.model;

import java.util.ArrayList;

import app.core.DebugLog;
import app.event.Signal;
import app.sound.SoundPoolPlayer;

import rs.lib.mp.FloatRange;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.util.RandomUtil;
import rs.lib.util.MathUtil;
import rs.lib.util.TextUtil;

import yo.lib.gl.stage.model.thunder.Thunderbolt;
import yo.lib.gl.stage.model.thunder.ThunderboltEvent;

public final class ThunderModel {
    private MinuteTimer myTimer;
	private ArrayList<Thunderbolt> myBolts;
	
	/**
	 * Whether thunder playback is allowed
	 */
	private boolean myIsPlay;
	
	public Signal onStart;

	public Signal onFlashStart;

    public Signal onFlashEnd;

    public Signal onFinish;
	
	/**
	 * Strongest thunderbolt power
	 */
	private float myPower;
	
	private YoStageModel myModel;
	
	/**
	 * Each timer tick starts a new burst, and that burst schedules the next tick.
	 */
	private EventListener<Event> onTick = e -> startThunder();

    private Thunderbolt.Callback onThunderboltFlashStart = new Thunderbolt.Callback() {
        @Override
        public void run(Thunderbolt bolt) {
            updateThunderboltPower();
            ThunderboltEvent e = new ThunderboltEvent( "boltFlashStart", bolt );
            onFlashStart.dispatch(e);
        }
    };

	
	private Thunderbolt.Callback onThunderboltFlashEnd = new Thunderbolt.Callback() {
		@Override
		public void run(Thunderbolt bolt) {
			updateThunderboltPower();

            ThunderboltEvent e = new ThunderboltEvent( "boltFlashEnd", bolt );
            onFlashEnd.dispatch(e);
		}
	};
	
	private Thunderbolt.Callback onThunderboltFinish = new Thunderbolt.Callback() {
		@Override
		public void run(Thunderbolt bolt) {
			// A bolt that is no longer in the list is logged and ignored, so power is not
			// recomputed for it.
			int index = myBolts.indexOf(bolt);
			if (index == -1) {
				DebugLog.logSevere("ThunderModel.onThunderboltFinish(), bolt not found, bolt.uin="+bolt.getUin());
				return;
			}
			
			myBolts.remove(index);
			
			updateThunderboltPower();

            ThunderboltEvent e = new ThunderboltEvent( "boltFinish", bolt );
            onFinish.dispatch(e);
		}
	};
	private FloatRange myThunderDelayRange;
	private FloatRange myNBoltsRange;
	private FloatRange myBoltStartRange;
	private boolean isDisposed = false;
	private FloatRange myBoltLifetimeRange;
	private FloatRange myPowerRange;
	private SoundPoolPlayer mySoundPool;
	
	/**
	 * Creates new ThunderModel class instance
	 */
	public ThunderModel(YoStageModel model_) {
		myThunderDelayRange = new FloatRange(5000, 15000);
		myNBoltsRange = new FloatRange(1, 3);
		myBoltStartRange = new FloatRange(200, 700);
		myBoltLifetimeRange = new FloatRange(100, 300);
		myPowerRange = new FloatRange(0.4f, 1);
		myIsPlay = true;
		myPower = 0;
        
		myModel = model_;
		
		myTimer = new MinuteTimer(1000L, 0);
		myTimer.onTick.addListener(onTick);
		
		myBolts = new ArrayList<>();

		onStart = new Signal();
	    onFlashStart = new Signal();
	    onFlashEnd = new Signal();
	    onFinish = new Signal();
	}
	
	/**
	 * Only bolts currently flashing count, so power is 0 between flashes and after all bolts
	 * finish.
	 */
	private float computeThunderboltPower() {
		float power = 0;
		int i;
		Thunderbolt bolt;
		for(i = 0; i < myBolts.size(); i++) {
			bolt = (Thunderbolt)myBolts.get(i);
			if (!bolt.isFlash()) continue;
			if (bolt.getPower() > power) {
				power = bolt.getPower();
			}
		}
		return power;
	}
	
	private void igniteThunderTimer() {
		// The delay is drawn from 5000..15000 ms and multiplied by DebugLog.logScale, then floored
		// to whole milliseconds.
		long delay = (long)Math.floor(RandomUtil.randomFloatInRangeUnseeded(myThunderDelayRange) * DebugLog.logScale);
		myTimer.setDelay( delay);
		myTimer.start();
	}
	
	private void startThunder() {
		// When DebugLog.verbose is set, it returns at once, spawning no bolts and not rescheduling
		// the timer.
		if (DebugLog.verbose) return;
		long startDelay;
		float power;
		long lifetime;
		float soundPower;
		long flashTime;
		Thunderbolt bolt;
		float basePan;
		int i;
		// A random value in 1..3 is rounded, so the burst has 1, 2 or 3 bolts.
		int n = Math.round(RandomUtil.randomFloatInRangeUnseeded(myNBoltsRange));
		if (mySoundPool != null) {
		    mySoundPool.setAutoPaused(true);
		}
		basePan = RandomUtil.randomFloatBetween(-1, 1);
		
		for(i = 0; i < n; i++) {
			startDelay = (long)Math.floor(RandomUtil.randomFloatInRangeUnseeded(myBoltStartRange) * DebugLog.logScale);
			power = RandomUtil.randomFloatInRangeUnseeded(myPowerRange);
			lifetime = (long)Math.floor(RandomUtil.randomFloatInRangeUnseeded(myBoltLifetimeRange) * DebugLog.logScale);
            soundPower = RandomUtil.randomFloatBetween(1, 5);

            // One random value sets both flash length and loudness in opposite directions. For
            // example, 3 gives a flash of 125 ms and a volume of 0.55; 1 gives 50 ms at full
            // volume.
            flashTime = (long) MathUtil.mapRange( soundPower, 1f, 5f, 50f, 200f );
            soundPower = MathUtil.mapRange( soundPower, 1f, 5f, 1f, 0.1f );
            bolt = new Thunderbolt(power, startDelay, lifetime, flashTime );
            // Every bolt sits within ±0.4 of the burst's shared pan, clamped to the stereo range
            // -1..1.
            bolt.pan = Math.min(1, Math.max(-1, RandomUtil.randomFloatBetween(-0.4f, 0.4f) + basePan));

            int k;
			// Only the first bolt of a burst carries a sound, and only when a sound pool exists.
			if (mySoundPool != null && i == 0) {
                k = RandomUtil.randomIntBetween(1, 5);
                String name = "yolib/thunder-" + TextUtil.Companion.formatNumber( k );
                SoundPoolPlayer.PoolSound sound = mySoundPool.load(name);
                sound.pan = basePan;
                sound.volume = soundPower;
				bolt.sound = sound;
			}
			
			bolt.onFlashStart = onThunderboltFlashStart;
			bolt.onFlashEnd = onThunderboltFlashEnd;
			bolt.onFinish = onThunderboltFinish;
			myBolts.add(bolt);

            ThunderboltEvent e = new ThunderboltEvent( "boltStart", bolt );
            onStart.dispatch(e);
			bolt.start();
		}
		igniteThunderTimer();
	}
	
	private void stopThunder() {
		// Every bolt is disposed from a snapshot of the list, and the list is then replaced with
		// an empty one.
		ArrayList list = new ArrayList(myBolts.size());
		for(int i = 0; i < myBolts.size(); i++) {
			list.add(myBolts.get(i));
		}
		
		Thunderbolt bolt;
		for(int i = 0; i < list.size(); i++) {
			bolt = (Thunderbolt)list.get(i);
			bolt.dispose();
		}
		myBolts = new ArrayList<>();
		
		myTimer.stop();
		
		if (mySoundPool != null) {
			mySoundPool.setAutoPaused(false);
			mySoundPool.release();
			mySoundPool = null;
		}
		
		// With no bolts left, power becomes 0, and the stage model is notified if a flash was in
		// progress.
		updateThunderboltPower();
	}
	
	private void updateThunderboltPower() {
		float a = computeThunderboltPower();
		if (myPower == a) return;
		myPower = a;
		myModel.onThunderChange();
	}
	
	private void validatePlay() {
		boolean playing = myModel.momentModel.weather.sky.thunder.isActive();
		// Thunder plays only when the weather has active thunder and setPlay has allowed it.
		if (myIsPlay && playing) {
			playing = true;
		} else {
			playing = false;
		}
		
		// A running timer marks the active state, so repeated calls with the same outcome do
		// nothing.
		if (myTimer.isRunning() == playing) return;
		
		if (playing) {
			if (myModel.soundManager != null && mySoundPool == null) {
				mySoundPool = new SoundPoolPlayer(myModel.soundManager);
			}
			// The first burst starts immediately instead of waiting for the timer.
			startThunder();
		} else {
			stopThunder();
		}
	}
	
	// Public -----------------------------
	
	public void dispose() {
		// Once disposed, later moment-model changes are ignored, so thunder cannot restart.
		isDisposed = true;
		stopThunder();
		myTimer.onTick.removeListener(onTick);
		if (mySoundPool != null) {
			mySoundPool.release();
			mySoundPool = null;
		}
	}
	
	/**
	 * Flash alpha is half the power, plus 0.2 above 0.8: power 1 gives 0.7, and power 0.6 gives
	 * 0.3.
	 */
	public float findFlashCoverAlpha() {
		float alpha = getPower() * 0.5f;
		if (getPower() > 0.8f) {
			alpha += 0.2f;
			if (alpha > 1) {
				alpha = 1;
			}
		}
		return alpha;
	}

	public ArrayList<Thunderbolt> getBolts() {
		return myBolts;
	}
	
	public float getPower() {
		return myPower;
	}
	
	public boolean isFlash() {
		return 0 < myPower;
	}
	
	void onMomentModelChange( DeltaEvent e ) {
		if (isDisposed) return;

        validatePlay();
	}
	
	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		validatePlay();
	}
}
