/*
 * Moves a cat through a cycle of walking and sitting. Starting adds a control-point listener and
 * begins a walk, which runs a profile walk sub-script. A sit timer then has the cat slow down;
 * once the target speed reads NaN, the walk is cancelled and the cat sits in a random pose. While
 * the cat sits, a timer may turn it around, swap its pose or send it walking again. The script
 * finishes when the cat passes right moving forward, or left moving back.
 */
package yo.lib.gl.town.cat;

import rs.lib.gl.dragonbones.ArmatureContainer;
import rs.lib.mp.Direction;
import rs.lib.mp.FloatRange;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.CommonUtils;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.creature.CreatureScript;
import yo.lib.gl.town.creature.ProfileWalkScript;

public class CatBrowseScript extends CreatureScript {

	private static final int IDLE = 0;
	private static final int WALK = 1;
	private static final int SIT = 2;
	private static final FloatRange SIT_REQUEST_TIME_RANGE = new FloatRange(1000, 60000);
	private static final FloatRange SIT_TIME_RANGE = new FloatRange(500, 15000);
	private static final float STOP_SPEED = 0.02f;
	private static final FloatRange SPEED_CHANGE_TIME_RANGE = new FloatRange(1000, 15000);
	
	/**
	 * Horizontal world bounds; passing right while facing positive, or left while facing negative,
	 * finishes the script.
	 */
	public float left;
	public float right;
	
	private ProfileWalkScript myWalkScript;
	private EventListener<Event> onControlPoint = (event) -> {
		
		float direction = myCreature.getDirectionSign();
		if ((direction > 0 && myCreature.getWorldX() > right) ||
			(direction < 0 && myCreature.getWorldX() < left)) {
			exited();
		}
	};
	private int myState = IDLE;
	/**
	 * Timers count tick deltas in milliseconds down past zero; -1 means the timer is not running.
	 */
	private float mySitRequestTimer = -1;
	private boolean mySitPending = false;
	private float mySitTimer = -1;
	private float mySpeedChangeTimer = -1;

	public CatBrowseScript(Cat cat) {
		super(cat);
	}

	@Override
	protected void doStart() {
		myCreature.onControlPoint.addListener(onControlPoint);
		enterWalk();
	}
	
	private void enterWalk() {
		myState  = WALK;
		myWalkScript = new ProfileWalkScript(myCreature);
		myCreature.targetSpeed = myCreature.getPreferredSpeed();
		mySitRequestTimer = SIT_REQUEST_TIME_RANGE.randomValue();
		mySpeedChangeTimer = SPEED_CHANGE_TIME_RANGE.randomValue();
		runSubScript(myWalkScript);
	}

	@Override
	protected void doFinish() {
		if (myState == WALK) {
			myState = IDLE;
		}
		myCreature.onControlPoint.removeListener(onControlPoint);
	}

	@Override
	protected void doTick(long deltaTime) {
		if (myState == WALK) {
			
			if (mySitRequestTimer != -1) {
				mySitRequestTimer -= deltaTime;
				if (mySitRequestTimer < 0) {
					mySitRequestTimer = -1;
					mySitPending = true;
					// The current speed is saved as preferred, so the next walk resumes at it, and
					// the target drops to the scaled stop speed.
					myCreature.setPreferredSpeed(myCreature.getSpeed());
					myCreature.targetSpeed = STOP_SPEED * myCreature.vectorScale; 
				}
			}
			else if (mySitPending && Float.isNaN(myCreature.targetSpeed)) {
				myWalkScript.cancel();
				enterSit();
			}
			
			// Random speed changes pause while a sit is pending, so they cannot override the
			// slowdown.
			if (!mySitPending) {
				mySpeedChangeTimer -= deltaTime;
				if (mySpeedChangeTimer < 0) {
					randomiseTargetSpeed();
					mySpeedChangeTimer = RandomUtil.randomFloatInRangeUnseeded(SPEED_CHANGE_TIME_RANGE);
				}
			}
		}
		else if (myState == SIT) {
			if (mySitTimer != -1) {
				mySitTimer -= deltaTime;
				if (mySitTimer < 0) {
					mySitTimer = -1;
					// The draws run in order: 10% turn around, then 20% of the rest (18% overall)
					// swap pose, otherwise walk (72%). Only the first two restart the sit timer.
					if (Math.random() < 0.1) {
						myCreature.setDirection(Direction.getOpposite(myCreature.getDirection()));
						mySitTimer = SIT_TIME_RANGE.randomValue();
					}
					else if (Math.random() < 0.2) {
						ArmatureContainer body = myCreature.getBody();
						String name = body.getCurrentArmature().name;
						body.selectArmature(CommonUtils.safeEquals(name, CatBody.SITDOWN) ? CatBody.SITUP : CatBody.SITDOWN);
						mySitTimer = SIT_TIME_RANGE.randomValue();
					}
					else {
						enterWalk();
					}
				}
			}
		}
	}
	
	private void enterSit() {
		myState = SIT;
		mySitPending = false;
		myCreature.getBody().setAnimationName("default");
		myCreature.getBody().selectArmature(Math.random() < 0.5 ? CatBody.SITUP : CatBody.SITDOWN);
		mySitTimer = SIT_TIME_RANGE.randomValue();
	}
	
	private void exited() {
		finish();
	}
	
	private void randomiseTargetSpeed() {
		FloatRange sr = Cat.SPEED_RANGE;
		// The step is one eighth of the speed range: (0.12 - 0.02) / 8 = 0.0125 before scaling.
		float delta = (sr.getEnd() - sr.getStart()) / 8f;
		boolean speedIsTooSmall = myCreature.getSpeed() - Cat.REGULAR_SPEED * myCreature.vectorScale < 0;
		boolean addDelta = Math.random() < 0.5f;
		// addDelta is a fair coin, so the step goes up or down with equal chance at any speed. For
		// example, with vectorScale 0.5 and speed 0.03, a positive step of 0.00625 gives 0.03625,
		// which is inside the clamp of 0.01 to 0.06.
		if (speedIsTooSmall == addDelta) {
			delta = -delta;
		}
		delta *= myCreature.vectorScale;
		myCreature.targetSpeed = Math.min(sr.getEnd() * myCreature.vectorScale, Math.max(sr.getStart() * myCreature.vectorScale, myCreature.getSpeed() + delta));
	}

	void tapped() {
		// A tap wakes a sitting cat. It then sets preferred, target and current speed to the
		// scaled maximum, so the change takes effect at once instead of ramping.
		if (myState == SIT) {
			enterWalk();
		}
		
		float speed = Cat.SPEED_RANGE.getEnd() * myCreature.vectorScale;
		myCreature.setPreferredSpeed(speed);
		myCreature.targetSpeed = speed; 
		myCreature.setSpeed(speed);
	}
}
