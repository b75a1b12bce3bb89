/*
 * Each update switches one looping crickets player, registered with the shared sound context, on
 * or off by the context's daylight and weather, at a fixed volume while on.
 */
package yo.lib.sound;

import app.sound.MusicPlayer;

/**
 * Crickets chirping on warm dry nights.
 */
public class CricketSoundController {
	/**
	 * Crickets are heard above this temperature, degrees Celsius.
	 */
	private static final float MIN_TEMPERATURE = 12;

	private final UniversalSoundContext myContext;
	private final MusicPlayer myPlayer;

	public CricketSoundController(UniversalSoundContext context) {
		myContext = context;
		myPlayer = new MusicPlayer(context.soundManager, "yolib/crickets_loop_1");
		myPlayer.setLooping(true);
		context.add(myPlayer);
	}

	public void update() {
		UniversalSoundContext c = myContext;
		// An unknown (NaN) temperature fails this comparison, so the crickets stay silent.
		boolean chirp = !c.isDay() && !c.isRaining && !c.isSnowing && c.temperature > MIN_TEMPERATURE;
		myPlayer.setPlaying(chirp);
		if (chirp) myPlayer.setVolume(0.5f);
	}
}
