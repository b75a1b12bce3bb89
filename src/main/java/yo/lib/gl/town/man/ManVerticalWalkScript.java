package yo.lib.gl.town.man;

import dragonBones.Armature;

import app.core.DebugLog;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

public class ManVerticalWalkScript extends ManScript {
	public boolean checkTargetOnTick = false;
	private float myStartZ = Float.NaN;
	private float myTargetZ = Float.NaN;
	private float myStartX = Float.NaN;
	private float myTargetX = Float.NaN;
	private Armature myArmature;

	public ManVerticalWalkScript(Man man) {
		super(man);
	}
	
	public void setTargetZ(float z) {
		myTargetZ = z;
	}
	
	@Override
	protected void doStart() {
		myMan.setDirection(myTargetZ > myMan.getWorldZ() ? 3 : 4);
		
		String skin = myMan.getDirection() == 3 ? "Back" : "Front";
		myMan.setPreviousMan(null);
		myMan.getBody().setAnimationName("walk");
		myArmature = myMan.getBody().selectArmature(skin);
		myStartX = myMan.getWorldX();
		if (Float.isNaN(myTargetX)) {
			myTargetX = myStartX;
		}
		myStartZ = myMan.getWorldZ();
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(myIsPlay);
		myArmature.addEventListener("loopComplete", onLoopComplete);
	}
	
	@Override
	protected void doFinish() {
		// The loop listener is detached on both finish and cancel.
		myArmature.removeEventListener("loopComplete", onLoopComplete);
		if (myIsCancelled) return;
	}

	@Override
	protected void doTick(long elapsed) {
		myMan.setWorldZ(myMan.getWorldZ() + myMan.vz * elapsed);
		// Progress along z is a ratio; for example, start z 10, target 20 and current z 15 give
		// 0.5, so x moves halfway to the target x. If the target z equals the start z, the
		// progress counts as complete and x goes to the target x.
		float dose = myTargetZ == myStartZ ? 1f : (myMan.getWorldZ() - myStartZ) / (myTargetZ - myStartZ);
		myMan.setWorldX(myStartX + (myTargetX - myStartX) * dose);

		// The target can be checked every tick, or only when a walk animation loop completes.
		if (checkTargetOnTick)  checkTargetZ();
	}
	
	private EventListener<Event> onLoopComplete = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			myMan.controlPoint();
			if (!myIsRunning) return;
			
			onStep();
			if (!myIsRunning) return;
		}
	};

	private void onStep() {
		if (!checkTargetOnTick) checkTargetZ();
	}

	/**
	 * The target counts as reached once z passes it in the walking direction, with direction 4
	 * meaning decreasing z. z is then clamped to the target, so overshoot never remains.
	 */
	private void checkTargetZ() {
		if (Float.isNaN(myTargetZ)) {
			DebugLog.logSevere("myTargetZ is Float.NaN");
			return;
		}
		if (myMan.getDirection() == 4) {
			if (myMan.getWorldZ() < myTargetZ) {
				myMan.setWorldZ(myTargetZ);
				finish();
			}
		}
		else {
			if (myMan.getWorldZ() > myTargetZ) {
				myMan.setWorldZ(myTargetZ);
				finish();
			}
		}
	}

	@Override
	protected void doPlay(boolean play) {
		myMan.getBody().setPlay(play);
	}

	public void setTargetX(float value) {
		myTargetX  = value;
	}
}
