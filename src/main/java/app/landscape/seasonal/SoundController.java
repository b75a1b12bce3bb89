/*
 * Builds wind, bird and cricket sound controllers on one shared UniversalSoundContext and
 * refreshes them together from the stage model. start() subscribes to the model's changes and
 * refreshes once. Each refresh reads the model into the context and then updates each controller.
 * dispose() unsubscribes and disposes the wind controller and the context.
 */
package app.landscape.seasonal;

import app.core.timer.TimerQueue;

import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

/**
 * Sounds of the village: wind with rustling leaves, birds by day and crickets at night, following
 * the weather and the sun.
 */
public class SoundController {
	private UniversalSoundContext mySoundContext;
	private WindSoundController myWindController;
	private BirdMultiSoundController1 myBirdController;
	private CricketSoundController myCricketController;
	private YoStageModel myStageModel;
	/**
	 * NaN never equals any altitude, so the first astro change always counts as the sun moving.
	 */
	private double myCurrentSunElevation = Double.NaN;

	private final EventListener<Event> onStageModelChange = e -> {
		YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) e).delta;
		double se = myStageModel.momentModel.astro.sunMoonState.sunPosition.altitude;
		MomentModelDelta momentModelDelta = delta.momentModelDelta;
		// Astro changes trigger a refresh only when the altitude differs from the last one
		// reflected: a last value of 10.0 and a new value of 10.0 cause no refresh.
		boolean sunMoved = momentModelDelta != null && momentModelDelta.astro && myCurrentSunElevation != se;
		if (delta.all || delta.weather || delta.day || sunMoved) {
			// Recorded only when a refresh runs, so the next comparison is made against the
			// altitude the sounds last reflected.
			myCurrentSunElevation = se;
			reflectModel();
		}
	};

	public SoundController(YoStageModel stageModel, DynamicWindModel windModel) {
		myStageModel = stageModel;
		mySoundContext = new UniversalSoundContext(stageModel.soundManager, stageModel);
		// Gives this controller its own TimerQueue on the shared context.
		mySoundContext.timerQueue = new TimerQueue();
		myWindController = new WindSoundController(mySoundContext, windModel);
		myBirdController = new BirdMultiSoundController1(mySoundContext);
		myCricketController = new CricketSoundController(mySoundContext);
	}

	private void reflectModel() {
		// The context must read the model before the controllers update, because they use what it
		// reads.
		mySoundContext.readStageModel();
		myWindController.update();
		myBirdController.update();
		myCricketController.update();
	}

	public void setPlay(boolean play) {
		mySoundContext.setPlay(play);
	}

	public void start() {
		myStageModel.onChange.addListener(onStageModelChange);
		// The first refresh brings the sounds in line with the model before any change event
		// arrives.
		reflectModel();
	}

	public void dispose() {
		myStageModel.onChange.removeListener(onStageModelChange);
		myWindController.dispose();
		myWindController = null;
		mySoundContext.dispose();
		mySoundContext = null;
	}
}
