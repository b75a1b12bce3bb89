package yo.lib.gl.town.creature;

import dragonBones.Armature;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * Walks a creature in profile, along x, in its direction. Its speed moves toward targetSpeed by
 * the creature's acceleration, and targetSpeed is cleared (NaN) once reached. With a target x the
 * walk finishes on passing it, checked every tick or at each step.
 */
public class ProfileWalkScript extends CreatureScript {
	private static final float DEFAULT_ACCELERATION = 0.0001f;

	public boolean checkTargetOnTick = false;
	protected float myTargetX = Float.NaN;
	private Armature myArmature;

	private final EventListener<Event> onLoopComplete = e -> {
		myCreature.controlPoint();
		if (!myIsRunning) return;
		if (!checkTargetOnTick) checkTargetX();
	};

	public ProfileWalkScript(Creature creature) {
		super(creature);
	}

	public void setTargetX(float x) {
		myTargetX = x;
	}

	@Override
	protected void doStart() {
		myCreature.getBody().setAnimationName("walk");
		myArmature = myCreature.getBody().selectArmature("Profile");
		myCreature.getBody().startAnimation();
		myCreature.getBody().setPlay(myIsPlay);
		myCreature.updateXSpeed();
		if (myArmature != null) myArmature.addEventListener("loopComplete", onLoopComplete);
	}

	@Override
	protected void doFinish() {
		if (myArmature != null) myArmature.removeEventListener("loopComplete", onLoopComplete);
	}

	@Override
	protected void doPlay(boolean play) {
		myCreature.getBody().setPlay(play);
	}

	@Override
	protected void doTick(long elapsed) {
		tickSpeed(elapsed);
		myCreature.setWorldX(myCreature.getWorldX() + myCreature.vx * elapsed);
		if (checkTargetOnTick) checkTargetX();
	}

	private void tickSpeed(long elapsed) {
		float target = myCreature.targetSpeed;
		if (Float.isNaN(target)) return;
		float a = Float.isNaN(myCreature.acceleration) ? DEFAULT_ACCELERATION * myCreature.vectorScale : myCreature.acceleration;
		float speed = myCreature.getSpeed();
		float step = a * elapsed;
		if (Math.abs(target - speed) <= step) {
			speed = target;
			myCreature.targetSpeed = Float.NaN;
		} else {
			speed += speed < target ? step : -step;
		}
		myCreature.setSpeed(speed);
		myCreature.updateXSpeed();
	}

	/**
	 * The target is passed once x is beyond it in the walking direction; x is then held on it.
	 */
	protected void checkTargetX() {
		if (Float.isNaN(myTargetX)) return;
		float sign = myCreature.getDirectionSign();
		float x = myCreature.getWorldX();
		if ((sign > 0 && x >= myTargetX) || (sign < 0 && x <= myTargetX)) {
			myCreature.setWorldX(myTargetX);
			finish();
		}
	}
}
