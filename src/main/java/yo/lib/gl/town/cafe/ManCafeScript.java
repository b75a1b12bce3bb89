/*
 * Runs a man seated at a cafe chair: he drinks, toasts, and at last leaves along a street route.
 * doStart selects the Sit armature, registers listeners for animation completion, stage model
 * changes and cafe opening changes, then seeds the timers. doTick counts each timer down by dt (-1
 * means idle) and fires drinkUp, drinkDown or toast, or marks an exit as pending. drinkUp and
 * drinkDown schedule each other, and myIsDrinking stays true from drinkUp until the drinkDown
 * animation completes. A pending exit waits for that and runs a ManRouteScript, and doFinish
 * removes the listeners and clears the chair's man.
 */
package yo.lib.gl.town.cafe;

import dragonBones.Armature;
import dragonBones.animation.Animation;
import dragonBones.events.AnimationEvent;

import java.util.ArrayList;

import rs.lib.mp.FloatRange;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.CommonUtils;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.street.StreetLocation;

public class ManCafeScript extends ManScript {
	/**
	 * The ranges are in the same units as the dt that doTick subtracts; each timer picks a random
	 * value from its range.
	 */
	private static final FloatRange DRINK_UP_RANGE = new FloatRange(5000, 60000);
	private static final FloatRange DRINK_DOWN_RANGE = new FloatRange(2000, 4000);
	private static final FloatRange TOAST_RANGE = new FloatRange(5000, 60000);
	private static final FloatRange LEAVING_RANGE = new FloatRange(2000, 10000);
	private CafeChairLocation myLocation;
	private EventListener onCafeOpenChange = (e)->{
		updateLeaving();
	};

	private EventListener onStageModelChange = (event) -> {
		YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)event).delta;
		// Only a full change or a weather change can change the result of updateLeaving.
		if (delta.all || delta.weather) {
			updateLeaving();
		}
	};

	private EventListener onAnimationComplete = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			AnimationEvent event = (AnimationEvent)e;
			// Clearing the flag here, rather than when drinkDown is called, keeps exits and new
			// drinks waiting until the lowering animation has played out.
			if (myIsDrinking && CommonUtils.safeEquals(event.getAnimationName(), "drinkDown")) {
				myIsDrinking = false;
			}
		}
	};
	
	private Armature mySitArmature;


	private long myDrinkUpTimer = -1;
	private long myDrinkDownTimer = -1;
	private boolean myIsDrinking = false;
	private long myToastTimer = -1;
	private long myExitTimer = -1;
	private long myLeavingTimer = -1;
	private boolean myExitPending = false;

	public ManCafeScript (Man man) {
		this(man, null);
	}

	public ManCafeScript (Man man, CafeChairLocation location) {
		super(man);
		myLocation = location;
	}

	/**
	 * A toast needs a table, at least two men at it and no drink in progress.
	 */
	private boolean canToast () {
		if (myLocation.table == null) {
			return false;
		}
		if (myLocation.table.findMenCount() < 2) {
			return false;
		}
		if (myIsDrinking) {
			return false;
		}

		return true;
	}

	private void drinkDown () {
		Animation animation = myMan.getManBody().getCurrentArmature().getAnimation();
		animation.setTimeScale(1);
		animation.gotoAndPlay("drinkDown", 1);
		scheduleDrinkUp();
	}

	/**
	 * While still drinking, it tries again after a new random delay instead of playing over the
	 * running drink.
	 */
	private void drinkUp () {
		if (myIsDrinking) {
			scheduleDrinkUp();
			return;
		}

		myIsDrinking = true;
		Animation animation = myMan.getManBody().getCurrentArmature().getAnimation();
		animation.setTimeScale(1);
		animation.gotoAndPlay("drinkUp", 1);
		scheduleDrinkDown();
	}

	/**
	 * With no chair there is nothing to leave from, so a tap or pending exit does nothing.
	 */
	private void exitCafe () {
		if (myLocation == null) return;
		StreetLocation finish = myMan.getStreetLife().getMenController().randomiseRouteFinish(myMan, myLocation);
		ArrayList<StreetLocation> list = myMan.getStreetLife().getMenController().randomiseRoute(myLocation, finish);
		ManRouteScript script = new ManRouteScript(myMan, list);
		myMan.runScript(script);
	}

	private void scheduleDrinkDown () {
		myDrinkDownTimer = (long)RandomUtil.randomFloatInRangeUnseeded(DRINK_DOWN_RANGE);
	}

	private void scheduleDrinkUp () {
		myDrinkUpTimer = (long)RandomUtil.randomFloatInRangeUnseeded(DRINK_UP_RANGE);
	}

	private void scheduleToast () {
		myToastTimer = (long)RandomUtil.randomFloatInRangeUnseeded(TOAST_RANGE);
	}

	private void toast () {
		if (!canToast()) {
			return;
		}

		if (myLocation.table == null) return;

		myLocation.table.requestToast(myMan);
		drinkUp();
	}

	private void updateLeaving () {
		if (myLocation == null) return;
		boolean isBusy = myLocation.cafe.isOpen() && myLocation.cafe.isGoodWeather();
		// isLeaving is true when the leaving timer is idle. Example: the cafe closes while the
		// timer is idle, so false != true and a 2000–10000 timer is armed; if it reopens before
		// that timer fires, the timer is reset to -1.
		boolean isLeaving = myLeavingTimer == -1;
		if (isBusy == isLeaving) return;

		if (isBusy) {
			myLeavingTimer = -1;
			return;
		}

		myLeavingTimer = (long)RandomUtil.randomFloatInRangeUnseeded(LEAVING_RANGE); 
	}

	@Override
	protected void doFinish () {
		if (myLocation != null) {
			myLocation.man = null;
		}
		// This depends on doStart having run, because mySitArmature is set only there.
		mySitArmature.removeEventListener("complete", onAnimationComplete);
		if (myLocation != null) {
			myLocation.cafe.onOpenChange.removeListener(onCafeOpenChange);
		}
		myMan.getStageModel().onChange.removeListener(onStageModelChange);
		mySitArmature = null;

		if (myIsCancelled) {
			return;
		}
	}

	@Override
	protected void doStart () {
		if (myLocation != null) {
			myLocation.man = myMan;
		}
		
		// The Sit armature is kept so that doFinish can remove the same listener from it.
		mySitArmature = myMan.getBody().selectArmature("Sit");
		mySitArmature.getAnimation().gotoAndStop("drinkUp");
		mySitArmature.addEventListener("complete", onAnimationComplete);
		myMan.getBody().setPlay(true);
		if (myLocation != null) {
			myExitTimer = (long)RandomUtil.randomFloatInRangeUnseeded(myLocation.cafe.stayRange);
			scheduleToast();
		}
		myMan.getStageModel().onChange.addListener(onStageModelChange);
		if (myLocation != null) {
			myLocation.cafe.onOpenChange.addListener(onCafeOpenChange); 
		}
		myMan.getBody().getCurrentArmature().getAnimation().stop();
		// The first sip comes a random 5000–60000 after the start.
		scheduleDrinkUp();
	}
	
	@Override
	protected void doTap () {
		exitCafe();
	}


	@Override
	protected void doTick (long dt) {
		if (myDrinkUpTimer != -1) {
			myDrinkUpTimer -= dt;
			if (myDrinkUpTimer < 0) {
				myDrinkUpTimer = -1;
				drinkUp();
			}
		}

		if (myDrinkDownTimer != -1) {
			myDrinkDownTimer -= dt;
			if (myDrinkDownTimer < 0) {
				myDrinkDownTimer = -1;
				drinkDown();
			}
		}

		if (myToastTimer != -1) {
			myToastTimer -= dt;
			if (myToastTimer < 0) {
				myToastTimer = -1;
				toast();
				// The toast is re-armed whether or not toast() went through, so it is tried again
				// every period.
				scheduleToast();
			}
		}

		if (myExitTimer != -1) {
			myExitTimer -= dt;
			if (myExitTimer < 0) {
				myExitTimer = -1;
				// The timers only set a flag, so an exit never cuts a drink short.
				myExitPending  = true;
			}
		}

		if (myLeavingTimer != -1) {
			myLeavingTimer -= dt;
			if (myLeavingTimer < 0) {
				myLeavingTimer = -1;
				myExitPending = true;
			}
		}

		// The exit also needs the street life, which exitCafe uses to build the random route.
		if (myExitPending && !myIsDrinking && myMan.getStreetLife() != null) {
			exitCafe();
		}
	}

	/**
	 * A toast started from elsewhere only plays drinkUp; unlike toast(), it does not call the
	 * table's requestToast.
	 */
	public void requestToast () {
		if (!canToast()) {
			return;
		}
		drinkUp();
	}

}
