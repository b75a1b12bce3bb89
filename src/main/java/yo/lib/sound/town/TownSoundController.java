/*
 * Drives the town scene's sound from the stage model. The constructor builds one
 * UniversalSoundContext with its own TimerQueue, shared by the ambient and wind controllers. start
 * must follow construction: it subscribes to stage model changes and applies the current state
 * once. Each refresh re-reads the model into the context, then updates wind. dispose unsubscribes
 * first, then releases the children and the context.
 */
package yo.lib.sound.town;

import app.core.timer.TimerQueue;

import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

public class TownSoundController {
	private UniversalSoundContext mySoundContext;
	private WindSoundController myWindController;
	private YoStageModel myStageModel;
	private TownAmbientSoundController myAmbientController;

	/**
	 * Full or weather deltas always refresh. Astro-only deltas refresh only when the sun altitude
	 * changed.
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
				// The altitude is rounded to float before it is compared and stored, so changes
				// below float resolution do not trigger a refresh.
				float se = (float) myStageModel.momentModel.astro.sunMoonState.sunPosition.altitude;
				if (myCurrentSunElevation != se) {
					myCurrentSunElevation = se;
					reflectModel();
				}
			}
		}
	};
	
	
	/**
	 * NaN is unequal to any value, so the first astro delta always refreshes.
	 */
	private double myCurrentSunElevation = Double.NaN;
	public TownSoundController (YoStageModel stage, DynamicWindModel w) {
		myStageModel = stage;
		
		mySoundContext = new UniversalSoundContext(myStageModel.soundManager, myStageModel);
		mySoundContext.timerQueue = new TimerQueue();
		myAmbientController = new TownAmbientSoundController(mySoundContext);
		myWindController = new WindSoundController(mySoundContext, w);
		// Leaf sounds are disabled; only the wind is voiced.
		myWindController.leavesSupport = false;
	}
	
	
	private void reflectModel () {
		// The context must load the model before the wind update reads from it.
		mySoundContext.readStageModel();
		myWindController.update();
	}
	
	
	public void dispose() {
		// The listener goes first so no change event arrives after the children are nulled.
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
		// Applies the current state immediately on start.
		reflectModel();
	}
}
