package rs.lib.gl.physics;

import app.core.DebugLog;
import app.event.Signal;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.time.MinuteTimer;

/**
 * An object assigned to a DisplayObject that will give it a physical inertia-effect
 *
 * To use it create a VerticalStick and give it a DisplayObject whose rotation you want to apply this inertia-effect to.
 * After that you can use setTargetAngle() to apply the effect in your controls
 *
 */
public class VerticalStick {

	private static float TIME_CONSTANT = 25;

	@SuppressWarnings("FieldCanBeLocal")
	private EventListener<Event> tickListener = e -> {
		if (this.disposed) {
			DebugLog.logSevere("VerticalStick.tick(), the object instanceof already disposed");
			return;
		}

		simulateStep();
		refreshRotation();
	};

	public float maxAngle = 90;

	private String label;

	/**
	 * Determines whether the vertical sticker instance is active.
	 */
	private boolean enabled = false;

	/**
	 * Set this to true when important properties change and we need to reschedule the next update cycle.
	 */
	private boolean dirty = false;

	/**
	 * Restoring factor applied to the current angle, see setDamping().
	 */
	private float damping = 1;

	/**
	 * Share of the previous step's velocity that is kept.
	 */
	private float friction = 0.8f;

	/**
	 * A target up angle.
	 */
	private float targetAngle = 0;

	private float angle = 0;

	private float previousAngle = 0;

	private boolean disposed = false;

	protected DisplayObject target;

	public Signal changeSignal;

	private float timeStep;

	private MinuteTimer ticker;

	public VerticalStick() {
		this(null);
	}

	/**
	 * With damping 1 the equilibrium pull is targetAngle - angle, and at damping 0 it is
	 * targetAngle alone.
	 */
	private float computeEquilibrium() {
		float a1 = -angle * damping;
		return targetAngle + a1;
	}

	private void updateAngle(float a) {
		if (angle == a)
			return;
		angle = a;

		// Fires only when the angle actually changes.
		changeSignal.dispatch(null);
		return;
	}

	private void refreshRotation() {
		this.setRotationDegrees(this.angle);
	}


	/**
	 * The ticker runs only while both enabled and dirty, and start or stop is called only when
	 * that state changes.
	 */
	private void updateTimer() {
		boolean v = enabled && dirty;
		if (ticker.isRunning() == v) return;
		if(v) {
			ticker.start();
		}
		else {
			ticker.stop();
		}
	}

	/**
	 * Verlet-style step: velocity is angle minus previousAngle, so both must be updated together.
	 */
	private void simulateStep() {

		float equilibrium = computeEquilibrium();

		float v = this.angle - previousAngle; // velocity
		float a = equilibrium * this.timeStep * this.timeStep; // aceleration
		// Example with equilibrium 10, timeStep 0.04 (1/25), v 2, friction 0.8: a=0.016,
		// newA=angle+1.6+0.016.
		float newA = v * friction + a + this.angle;

		previousAngle = this.angle;

		boolean stop = false;

		if (newA > maxAngle) {
			stop = true;
			newA = maxAngle;
			// Mirrors the previous angle past the limit, so the next step starts with its velocity
			// reversed, as a bounce off the limit.
			previousAngle = newA - this.angle + newA;
		} else if (newA < -maxAngle) {
			stop = true;
			newA = -maxAngle;
			previousAngle = newA - this.angle + newA;
		}

		updateAngle(newA);

		// Stops the timer once motion is negligible, or once the stick is pinned at a limit and
		// barely moving.
		if (Math.abs(v) + Math.abs(a) < 0.01f || Math.abs(v) < 0.01f && stop) {
			dirty = false;
			updateTimer();
		}
	}

	public void dispose() {
		ticker.onTick.removeListener(tickListener);
		ticker.stop();
		disposed = true;
	}

	protected void setRotationDegrees(float v) {
		if (target == null) return;
		target.setRotation((float)(Math.PI * v / 180.0));
	}

	public DisplayObject getTarget() {
		return target;
	}

	/**
	 * Setting previousAngle equal to the angle clears the velocity.
	 */
	public void reset() {
		updateAngle(0);
		previousAngle = this.angle;

		refreshRotation();
	}

	public void setTargetAngle(float value) {
		if (this.targetAngle == value)
			return;
		this.targetAngle = value;
		dirty = true;
		updateTimer();
	}

	public void setLabel(String value) {
		label = value;
	}

	public void setEnabled(boolean value) {
		if (enabled == value) return;

		enabled = value;
		updateTimer();
	}

	public void setFriction(float value) {
		friction = value;
		dirty = true;
		updateTimer();
	}

	public void setTarget(DisplayObject value) {
		target = value;
		refreshRotation();
	}

	/**
	 * Specifies the attenuation value, 0 - max attenuation (springless state), 1 - no attenuation
	 *
	 * @param value
	 */
	public void setDamping(float value) {
		if (damping == value) return;
		damping = value;
		dirty = true;
		updateTimer();
	}

	public VerticalStick(DisplayObject target) {
		this.target = target;
		changeSignal = new Signal();

		// 25 ticks per second gives timeStep 0.04 and a base interval of 40 ms before logScale.
		timeStep = 1f / TIME_CONSTANT;

		long interval = (long) (Math.max(0, timeStep * 1000) * DebugLog.logScale);

		ticker = new MinuteTimer(interval);

		ticker.onTick.addListener(tickListener);
		enabled = true;
		updateTimer();
	}
}
