package yo.lib.sound;

import java.util.ArrayList;

import app.core.timer.TimerQueue;
import app.sound.MusicPlayer;
import app.sound.SoundManager;

import yo.lib.gl.stage.model.YoStageModel;

/**
 * What the landscape sound controllers share: the sound manager, the players they started, and
 * the weather and daylight read from the stage model by readStageModel().
 */
public class UniversalSoundContext {
	public final SoundManager soundManager;
	public final YoStageModel stageModel;
	public TimerQueue timerQueue;
	/**
	 * Degrees Celsius, NaN when unknown.
	 */
	public float temperature = Float.NaN;
	/**
	 * Wind speed, meters a second, never NaN.
	 */
	public float windSpeed = 0;
	public double sunElevation = Double.NaN;
	public boolean isRaining = false;
	public boolean isSnowing = false;
	public String seasonId;
	private final ArrayList<MusicPlayer> myPlayers = new ArrayList<>();
	private boolean myIsPlay = false;

	public UniversalSoundContext(SoundManager soundManager, YoStageModel stageModel) {
		this.soundManager = soundManager;
		this.stageModel = stageModel;
	}

	public void readStageModel() {
		temperature = stageModel.getWeather().temperature.getValue();
		float wind = stageModel.getWindSpeed2d();
		windSpeed = Float.isNaN(wind) ? 0 : Math.abs(wind);
		sunElevation = stageModel.momentModel.astro.sunMoonState.sunPosition.altitude;
		isRaining = stageModel.getWeather().sky.precipitation.isRain();
		isSnowing = stageModel.getWeather().sky.precipitation.isSnow();
		seasonId = stageModel.getDay().getSeasonId();
	}

	public boolean isDay() {
		return sunElevation > -3;
	}

	/**
	 * The player is paused while the context does not play.
	 */
	public void add(MusicPlayer player) {
		myPlayers.add(player);
		player.setEnabled(myIsPlay);
	}

	public void remove(MusicPlayer player) {
		myPlayers.remove(player);
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public void setPlay(boolean play) {
		if (myIsPlay == play) return;
		myIsPlay = play;
		for (MusicPlayer player : myPlayers) player.setEnabled(play);
	}

	public void dispose() {
		for (MusicPlayer player : myPlayers) player.release();
		myPlayers.clear();
		timerQueue = null;
	}
}
