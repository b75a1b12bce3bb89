/*
 * Drives the station scene's sound (wind, birds and crickets) from the stage model. The
 * constructor builds one UniversalSoundContext with its own TimerQueue, and all four child
 * controllers share it. start must follow construction: it subscribes to stage model changes and
 * applies the current state once. Each refresh re-reads the model into the context, then updates
 * wind, birds and crickets in that order. setPlay only toggles the shared context. dispose
 * unsubscribes before tearing down.
 */
package yo.lib.sound.station;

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

public class StationSoundController {
	private UniversalSoundContext mySoundContext;
	private WindSoundController myWindController;
	private YoStageModel myStageModel;
	private StationAmbientSoundController myAmbientController;
	private CricketSoundController myCricketController;
	private BirdMultiSoundController1 myBirdMultiController;

	/**
	 * Full or weather deltas always refresh. Astro-only deltas refresh only when the sun altitude
	 * differs from the cached value.
	 */
	private EventListener<Event> onStageModelChange = new EventListener<Event>() {

		@Override
		public void onEvent (Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)e).delta;
			if (delta.all || delta.weather) {
				myCurrentSunElevation = myStageModel.momentModel.astro.sunMoonState.sunPosition.altitude;
				reflectModel();
				return;
			}
			MomentModelDelta momentModelDelta = delta.momentModelDelta;
			if (momentModelDelta != null && momentModelDelta.astro) {
				double se = myStageModel.momentModel.astro.sunMoonState.sunPosition.altitude;
				if (myCurrentSunElevation != se) {
					myCurrentSunElevation = se;
					reflectModel();
				}
			}
		}
	};
	
	
	/**
	 * NaN compares unequal to any altitude, so the first astro delta always refreshes.
	 */
	private double myCurrentSunElevation = Double.NaN;
	public StationSoundController (YoStageModel stage, DynamicWindModel w) {
		myStageModel = stage;
		
		mySoundContext = new UniversalSoundContext(myStageModel.soundManager, myStageModel);
		mySoundContext.timerQueue = new TimerQueue();
		myAmbientController = new StationAmbientSoundController(mySoundContext);
		myWindController = new WindSoundController(mySoundContext, w);
		// Leaf sounds are disabled; only the wind is voiced here.
		myWindController.leavesSupport = false;
		
		// The bird and cricket controllers share the same context, so they see whatever state
		// readStageModel last loaded.
		myBirdMultiController = new BirdMultiSoundController1(mySoundContext);
		myCricketController = new CricketSoundController(mySoundContext);
	}
	
	
	private void reflectModel () {
		// Reading the stage model first ensures all three child updates work from the same fresh
		// snapshot.
		mySoundContext.readStageModel();
		myWindController.update();
		myBirdMultiController.update();
		myCricketController.update();
	}
	
	
	public void dispose() {
		// The listener is removed before fields are nulled, so no change event runs against
		// torn-down controllers.
		myStageModel.onChange.removeListener(onStageModelChange);
		myAmbientController.dispose();
		myAmbientController = null;
		myWindController.dispose();
		myWindController = null;
		mySoundContext.dispose();
		mySoundContext = null;
	}


	public void setPlay (boolean v) {
		mySoundContext.setPlay(v);
	}
	
	
	public void start() {
		myStageModel.onChange.addListener(onStageModelChange);
		// Applies the current state immediately instead of waiting for the first change.
		reflectModel();
	}
}
