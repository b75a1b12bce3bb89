/*
 * Moves a man between the street and a cafe chair in one of two directions fixed at construction.
 * For direction 3, doStart marks the chair busy and runs a vertical walk sub-script to the chair's
 * x/z. When that walk ends, onWalkFinish arms a 500 pause, and onPause then puts the man on the
 * seat and finishes, so doFinish hands him to a ManCafeScript. For direction 4, doStart puts him
 * at the chair and arms the same pause, then onPause walks him to the street's z1 and onWalkFinish
 * frees the chair and finishes.
 */
package yo.lib.gl.town.cafe;

import dragonBones.animation.Animation;

import app.core.DebugLog;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.man.ManVerticalWalkScript;
import yo.lib.gl.town.street.Street;

public class ManCafeEntranceScript extends ManScript {
	/**
	 * Removes itself first so this walk can never call it twice; a cancelled walk leaves the chair
	 * and script state as they are.
	 */
	private EventListener onWalkFinish = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			myWalkScript.onFinishSignal.removeListener(this);

			if (myWalkScript.isCancelled()) {
				return;
			}

			// Direction 3 does not finish here: it strikes a still walk pose and arms the pause
			// that doTick counts down into onPause.
			if (myDirection == 3) {
				myState = PAUSE;
				myPauseTimer = 500;
				myMan.getBody().selectArmature("Profile");
				Animation animation = myMan.getBody().getCurrentArmature().getAnimation();
				myMan.getBody().stopAnimation();
				animation.gotoAndStop("walk");
				myMan.setDirection(myLocation.direction);
				return;
			}

			// On the way out the chair should still be busy from the way in; a mismatch is only
			// logged and the chair is freed anyway.
			if (!myLocation.isBusy()) {
				DebugLog.logSevere("ManCafeEntranceScript.onWalkFinish(), the chair is NOT busy");
			}

			myLocation.setBusy(false);
			myMan.setBigThreat(false);
			finish();
		}
	};

	public static final int IDLE = 0;
	public static final int WALK = 1;
	public static final int PAUSE = 2;

	private int myState = IDLE;

	private ManVerticalWalkScript myWalkScript;
	/**
	 * -1 means no pause is pending, and doTick counts down only while it differs from -1.
	 */
	private long myPauseTimer = -1L;
	private CafeChairLocation myLocation;

	private int myDirection;

	public ManCafeEntranceScript (Man man, CafeChairLocation location, int direction) {
		super(man);

		myLocation = location;
		myDirection = direction;
	}

	/**
	 * Runs once, when doTick sees the pause expire; direction 3 finishes at the seat, any other
	 * direction starts the walk back to the street.
	 */
	private void onPause () {
		if (myDirection == 3) {
			// enter cafe
			myMan.setScreenX(myLocation.seatX);
			myMan.setScreenY(myLocation.seatY);
			finish();
			return;
		}

		myMan.setDirection(4);
		myState = WALK;

		ManVerticalWalkScript vw = new ManVerticalWalkScript(myMan);
		myWalkScript = vw;
		vw.checkTargetOnTick = true;
		vw.setTargetX(myLocation.x);
		// The exit walk ends at the road's z1 rather than at the chair's z, and needs the
		// location's road to be a Street.
		vw.setTargetZ(((Street)myLocation.road).z1);
		vw.onFinishSignal.addListener(onWalkFinish);
		runSubScript(vw);
	}


	@Override
	protected void doFinish () {
		if (myIsCancelled) {
			return;
		}

		// Only an uncancelled finish in direction 3 chains on to the sitting script, which gets
		// the same chair.
		if (myDirection == 3) {
			ManCafeScript script = new ManCafeScript(myMan, myLocation);
			myMan.runScript(script);
		}
	}


	@Override
	protected void doStart () {
		if (myDirection == 3) {
			
			if (myLocation.isBusy()) {
				DebugLog.logSevere("ManCafeEntranceScript.doStart(), the chair is busy");
			}

			myLocation.setBusy(true);
			myMan.setBigThreat(true);
			myMan.streetLocation = myLocation;
			myMan.setDirection(myDirection);

			ManVerticalWalkScript vw = new ManVerticalWalkScript(myMan);
			vw.checkTargetOnTick = true;
			vw.setTargetX(myLocation.x);
			vw.setTargetZ(myLocation.z);
			myState = WALK;
			myWalkScript = vw;
			vw.onFinishSignal.addListener(onWalkFinish);
			runSubScript(vw);
			return;
		}

		if (myDirection == 4) {
			// leave cafe
			myMan.setWorldX(myLocation.x);
			myMan.setWorldY(0);
			myMan.setWorldZ(myLocation.z);

			myMan.getBody().selectArmature("Profile");
			myMan.getBody().getCurrentArmature().getAnimation().gotoAndStop("default");
			myState = PAUSE;
			myPauseTimer = 500;
			return;
		}

		DebugLog.logSevere("Unexpected man direction");
	}


	@Override
	protected void doTick (long dt) {
		// Example: pause 500 with dt 300 then 250 gives 200, then -50, which is below 0, so
		// onPause runs. Because the test is < 0, a value of exactly 0 waits one more tick.
		if (myPauseTimer != -1) {
			myPauseTimer -= dt;
			if (myPauseTimer < 0) {
				myPauseTimer = -1;
				onPause();
			}
		}
	}
}
