package yo.lib.sound;

import app.sound.MusicPlayer;

/**
 * Birds singing by day in the warm season, silent in rain, snow and frost.
 */
public class BirdMultiSoundController1 {
	private final UniversalSoundContext myContext;
	private final MusicPlayer myPlayer;

	public BirdMultiSoundController1(UniversalSoundContext context) {
		myContext = context;
		myPlayer = new MusicPlayer(context.soundManager, "yolib/birds_loop_1");
		myPlayer.setLooping(true);
		context.add(myPlayer);
	}

	public void update() {
		UniversalSoundContext c = myContext;
		boolean sing = c.isDay() && !c.isRaining && !c.isSnowing && !"winter".equals(c.seasonId)
				&& (Float.isNaN(c.temperature) || c.temperature > 0);
		myPlayer.setPlaying(sing);
		// The birds quiet down as the wind grows.
		if (sing) myPlayer.setVolume(Math.max(0.2f, 1 - c.windSpeed / 15f) * 0.7f);
	}
}
