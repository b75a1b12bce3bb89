/*
 * Drives a looping wind player, added to the shared sound context, by wind speed. The speed comes
 * from the dynamic wind model while that model plays, and from the context's value otherwise. The
 * volume is recomputed on each update and on each change signal of the wind model, and dispose
 * unhooks that listener and releases the players.
 */
package yo.lib.sound;

import app.sound.MusicPlayer;

import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.util.DynamicWindModel;

/**
 * The wind's howl, louder with stronger wind and following its gusts; with leavesSupport, also the
 * rustle of leaves while the trees have them.
 */
public class WindSoundController {
	/**
	 * Below this speed, meters a second, the wind is not heard.
	 */
	private static final float MIN_SPEED = 2;
	/**
	 * Speed, meters a second, at which the volume reaches its top of 1.
	 */
	private static final float MAX_SPEED = 15;

	public boolean leavesSupport = true;
	private final UniversalSoundContext myContext;
	private final DynamicWindModel myWindModel;
	private final MusicPlayer myWindPlayer;
	private MusicPlayer myLeavesPlayer;

	/**
	 * Kept in a field so dispose can remove the same listener that the constructor added.
	 */
	private final EventListener<Object> onWindChange = e -> updateVolume();

	public WindSoundController(UniversalSoundContext context, DynamicWindModel windModel) {
		myContext = context;
		myWindModel = windModel;
		myWindPlayer = new MusicPlayer(context.soundManager, "yolib/wind_loop_1");
		myWindPlayer.setLooping(true);
		context.add(myWindPlayer);
		windModel.onChange.addListener(onWindChange);
	}

	public void update() {
		// The leaves player is created once, on the first update with leavesSupport set; clearing
		// leavesSupport later does not remove it.
		if (leavesSupport && myLeavesPlayer == null) {
			myLeavesPlayer = new MusicPlayer(myContext.soundManager, "yolib/leaves_loop_1");
			myLeavesPlayer.setLooping(true);
			myContext.add(myLeavesPlayer);
		}
		updateVolume();
	}

	/**
	 * 0 at MIN_SPEED, 1 at MAX_SPEED and above.
	 */
	static float volumeForSpeed(float speed) {
		speed = Math.abs(speed);
		if (Float.isNaN(speed) || speed <= MIN_SPEED) return 0;
		// Example: 8.5 m/s gives (8.5 - 2) / 13 = 0.5, and 20 m/s is capped at 1.
		return Math.min(1, (speed - MIN_SPEED) / (MAX_SPEED - MIN_SPEED));
	}

	private void updateVolume() {
		float speed = myWindModel.getPlay() ? myWindModel.getSpeed() : myContext.windSpeed;
		float volume = volumeForSpeed(speed);
		myWindPlayer.setPlaying(volume > 0);
		if (volume > 0) myWindPlayer.setVolume(volume);
		if (myLeavesPlayer != null) {
			boolean leaves = volume > 0 && !"winter".equals(myContext.seasonId) && !"naked".equals(myContext.seasonId);
			myLeavesPlayer.setPlaying(leaves);
			if (leaves) myLeavesPlayer.setVolume(volume * 0.6f);
		}
	}

	public void dispose() {
		myWindModel.onChange.removeListener(onWindChange);
		myContext.remove(myWindPlayer);
		myWindPlayer.release();
		if (myLeavesPlayer != null) {
			myContext.remove(myLeavesPlayer);
			myLeavesPlayer.release();
			myLeavesPlayer = null;
		}
	}
}
