/*
 * Plays a cry for one bird at random times, choosing a crow or seagull sound by the bird's type,
 * with volume set from depth and pan from screen position. start must run before tick does
 * anything, since the countdown begins as NaN; each cry schedules the next.
 */
package yo.lib.gl.effects.birds;

import app.core.DebugLog;
import app.sound.SoundPoolPlayer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.FloatRange;
import rs.lib.util.CommonUtils;
import rs.lib.util.RandomUtil;

public class BirdSoundController {
	private static final String CRY_CROW = "crow1";
	private static final String[] CRY_SEAGULL = {"seagull1", "seagull2"};
	private static final FloatRange CRY_CROW_RANGE = new FloatRange(0, 600000);
	private static final FloatRange CRY_SEAGULL_RANGE = new FloatRange(0, 48000);
	private FloatRange myCryRange = CRY_CROW_RANGE;
	private Bird myBird;
	private float myCryTimer = Float.NaN;


	public BirdSoundController(Bird bird) {
		myBird = bird;
	}

	private void onCry() {
		String cryName = CRY_CROW;
		float volumeFactor = 0.8f;
		String type = myBird.type;
		if (CommonUtils.safeEquals(type,"seagull")) {
			cryName = RandomUtil.pickString(CRY_SEAGULL);
			volumeFactor = 4;
		}

		BirdHost host = myBird.getNest();
		v3d position = myBird.getPosition();
		DisplayObject body = myBird.getBody();
		float minVolume = 0.2f;
		// Volume grows from 0.2 at z 0 to 1.0 at skyZdepth and is then scaled by type. At z 100 of
		// 200 it is 0.6; a crow's 0.8 gives 0.48, while a seagull's 4 gives 2.4, clamped to 1.
		float volume = minVolume + ((position.z - 0) * 0.8f / (host.skyZdepth - 0));
		volume *= volumeFactor;
		float width = host.getWidth();
		float x = body.getX();
		// Pan runs from -1 at x 0 to 1 at the host width, and is 0 at mid-width.
		float balance = ((x / width) * 2) - 1;

		SoundPoolPlayer.PoolSound s = host.getSoundPool().load("yolib/" + cryName);
		s.pan = Math.min(1, Math.max(-1, balance));
		s.volume = Math.min(1, Math.max(0, volume));
		s.play();
		scheduleNextSpawn();
	}

	private void scheduleNextSpawn() {
		// The delay is truncated to a whole number; a crow waits up to 600000 and a seagull up to
		// 48000, in the units of tick's deltaMs.
		myCryTimer = (long)RandomUtil.randomFloatInRangeUnseeded(myCryRange);
	}

	public void start() {
		myCryRange = CRY_CROW_RANGE;
		if (myBird.type.equals("seagull")) {
			myCryRange = CRY_SEAGULL_RANGE;
		}
		scheduleNextSpawn();
	}

	public void tick(long deltaMs) {
		if (!Float.isNaN(myCryTimer)) {
			// Elapsed time is divided by DebugLog.logScale, the same factor the host applies to
			// its frame rate.
			myCryTimer -= deltaMs / DebugLog.logScale;
			if (myCryTimer <= 0) {
				onCry();
			}
		}
	}

	public void dispose() {
	}

}
