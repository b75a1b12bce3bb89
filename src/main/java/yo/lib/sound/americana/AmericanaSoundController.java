/*
 * Drives the Americana scene's sound from the stage model. The constructor builds one
 * UniversalSoundContext with its own TimerQueue, and both child controllers share it. start must
 * come after construction: it subscribes to stage model changes and applies the current state
 * once. Each later refresh makes the context re-read the stage model and then updates wind sound.
 * dispose unsubscribes first, then releases the children and the shared context last.
 */
package yo.lib.sound.americana;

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

public class AmericanaSoundController {
	private UniversalSoundContext mySoundContext;
	private WindSoundController myWindController;
	private YoStageModel myStageModel;
	private AmericanaAmbientSoundController myAmbientController;

	/**
	 * Full or weather deltas always refresh. Astro-only deltas refresh only when the sun's
	 * altitude actually changed, so ordinary time steps with the same altitude cost nothing.
	 */
	private EventListener<Event> onStageModelChange = new EventListener<Event>() {

		@Override
		public void onEvent (Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)e).delta;
			if (delta.all || delta.weather) {
				// The cache is updated here too, so a later astro delta with this same altitude
				// will not trigger a second refresh.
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
	 * Starts as NaN, and NaN is unequal to every double, so the first astro delta always passes
	 * the change check.
	 */
	private double myCurrentSunElevation = Double.NaN;
	public AmericanaSoundController (YoStageModel stage, DynamicWindModel w) {
		myStageModel = stage;
		
		mySoundContext = new UniversalSoundContext(myStageModel.soundManager, myStageModel);
		mySoundContext.timerQueue = new TimerQueue();
		myAmbientController = new AmericanaAmbientSoundController(mySoundContext);
		myWindController = new WindSoundController(mySoundContext, w);
		// Leaf sounds are switched off for this scene; only the wind itself is voiced.
		myWindController.leavesSupport = false;
	}
	
	
	private void reflectModel () {
		// The context must read the stage model before the wind controller updates, so wind sees
		// the current state rather than the previous one.
		mySoundContext.readStageModel();
		myWindController.update();
	}
	
	
	public void dispose() {
		// The listener is removed before any field is set to null, so no late change event reaches
		// a disposed controller.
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
		// Applies the current model straight away rather than waiting for the first change event.
		reflectModel();
	}
}
