/*
 * A landscape actor that moves across the view on each tick along its rotation angle, at a speed
 * that eases toward targetSpeed and is scaled by identityDistance over distance. The first tap
 * puts it into a loop state in which it spins through one to three full turns, counting a turn
 * each time its rotation passes the angle it had at the tap. It also raises its target speed
 * during the loop. Adding it subscribes to stage model changes, which recolor it by distance, and
 * attaches the tap listener; removing it undoes both. When it is past either edge of the land and
 * not looping, it disposes itself.
 */
package yo.lib.gl.stage.landscape.parts.airplane;

import rs.lib.gl.display.TapListener;
import rs.lib.mp.Direction;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.astro.AngleUtil;
import rs.lib.util.RandomUtil;
import app.event.Signal;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class Airplane extends LandscapeActor {
	public final static String EVENT_EXIT = "exit";
	/**
	 * Static and shared by all planes, so each instance gets its own name suffix.
	 */
	private static int ourCounter = 0;
	public static int IDLE = 0;
	public static int LOOP = 1;
	public Signal onExit = new Signal<>();
	protected int myState = IDLE;
	public float speed = 0.05f;
	public float preferredSpeed = 0.05f;
	public float targetSpeed = 0.05f;
	public float acceleration = 0.0002f;
	public float manualRotationSpeed = 5;
	public float rotationSpeed = 0;
	public float rotationTargetSpeed = 0;
	/**
	 * Rotation speeds are multiplied by milliseconds in tick, and this acceleration is added per
	 * millisecond to the rotation speed.
	 */
	public float rotationAcceleration = (float)Math.PI / 1800000;
	public float identityDistance = 1000;
	public float identityScale = 0.5f;
	private float myStartRotation;
	private boolean myLoopSeen = false;
	private int myLoopCount = 0;
	private TapListener myTapListener;


	public Airplane(LandscapeView v, DisplayObjectContainer container) {
		super(v, container);
		this.myTapListener = new TapListener();
		this.name = "airplane-" + Airplane.ourCounter++;
		this.setMcDirection(1);
		this.distance = 1000;
		this.setInteractive(true);
	}

	protected void doDispose() {
		super.doDispose();
	}

	protected void doAdded() {
		super.doAdded();

		if(this.landscapeView != null) {
			this.landscapeView.getStageModel().onChange.addListener(this.onStageModelChange);
		}

		this.myTapListener.attach(this, this.onTap);
		this.updateLight();
	}

	protected void doRemoved() {
		if(this.landscapeView != null) {
			this.landscapeView.getStageModel().onChange.removeListener(this.onStageModelChange);
		}

		this.myTapListener.detach();
		super.doRemoved();
	}

	public void exited() {
		this.dispose();
	}

	protected void updateLight() {
		if(this.landscapeView == null) {
			return;
		}
		// The colour lookup uses distance plus 1000, so a plane at distance 400 gets the transform
		// for 1400.
		float linearDistance = this.distance + 1000f;
		float[] colorTransform = this.requestColorTransform();
		this.landscapeView.getStageModel().findColorTransform(colorTransform, linearDistance);
		this.applyColorTransform();
	}

	public void setColor(int color) {
		// The sprite container must hold a child named "color".
		this.getContainer().getChildByNameOrNull("color").setColorLight(color);
	}

	public void down() {
		// The sign taken from the direction makes down and up turn opposite ways for the two
		// headings.
		this.setRotation(this.getRotation() + this.manualRotationSpeed * Direction.getSign(this.getDirection()));
	}

	public void up() {
		this.setRotation(this.getRotation() - this.manualRotationSpeed * Direction.getSign(this.getDirection()));
	}

	public void tick(long passedMs) {
		super.tick(passedMs);
		boolean rotated = false;
		boolean used = false;
		if(this.rotationSpeed != 0) {
			// The step is negative rotationSpeed times the direction sign times the elapsed
			// milliseconds.
			float rotation = -this.rotationSpeed * Direction.getSign(this.getDirection()) * passedMs;
			// Both angles are normalised into 0 to 2π, so a rotation of -0.1 becomes 2π-0.1 and
			// matches the normalised myStartRotation.
			float oldRotation = (float)(((double)this.getRotation() + 2 * Math.PI) % (2 * Math.PI));
			float newRotation = (float)(((double)(oldRotation + rotation) + 2 * Math.PI) % (2 * Math.PI));
			// Passing the start angle completes one loop
			rotated = AngleUtil.isBetween(oldRotation, newRotation, this.myStartRotation, rotation < 0) || newRotation == this.myStartRotation;
			// Upside down on the last loop: slow the rotation down
			used = AngleUtil.isBetween(oldRotation, newRotation, (float)Math.PI, rotation < 0) || (float)Math.PI == newRotation;
			// Only on the last remaining loop, once the plane passes π, are the target speed and
			// acceleration lowered, so the final turn ends more slowly.
			if(used && this.myLoopCount == 1) {
				this.rotationTargetSpeed = (float)Math.PI / 4500;
				this.rotationAcceleration = (float)Math.PI / 3000000;
			}
			this.setRotation(newRotation);
		}

		float delta;
		if(this.myState == LOOP) {
			if(this.rotationSpeed != this.rotationTargetSpeed) {
				delta = this.rotationAcceleration;
				float tempDelta;
				if(this.rotationSpeed < this.rotationTargetSpeed) {
					tempDelta = delta * passedMs;
				} else {
					tempDelta = -delta * passedMs;
				}

				// If the step would reach or pass the target, the product is not positive and the
				// speed snaps to the target. For example, speed 0.002, target 0.0026 and step
				// 0.001 leave -0.0004, so the speed becomes 0.0026.
				float remain = this.rotationTargetSpeed - (this.rotationSpeed + tempDelta);
				if(remain * tempDelta > 0.0F) {
					this.rotationSpeed += tempDelta;
				} else {
					this.rotationSpeed = this.rotationTargetSpeed;
				}
			}

			// A finished turn decrements the count; at zero the plane returns to IDLE with no
			// spin. With one loop left, there is a 50% chance targetSpeed rises by 20%.
			if(rotated) {
				if(--this.myLoopCount == 0) {
					this.myState = IDLE;
					this.rotationSpeed = 0;
					this.rotationTargetSpeed = 0;
				} else if(Math.random() < 0.5D && this.myLoopCount == 1) {
					this.targetSpeed = (float)((double)this.targetSpeed * 1.2D);
				}
			}
		}

		// Linear speed eases toward targetSpeed with the same snap-on-overshoot rule.
		if(this.speed != this.targetSpeed) {
			delta = this.acceleration;
			if(this.speed < this.targetSpeed) {
				delta *= (float)passedMs;
			} else {
				delta *= -((float)passedMs);
			}

			float remain = this.targetSpeed - (this.speed + delta);
			if(remain * delta > 0.0F) {
				this.speed += delta;
			} else {
				this.speed = this.targetSpeed;
			}
		}

		// Planes farther than identityDistance move less per millisecond; at distance 2000 the
		// scale is 1000/2000 = 0.5.
		float scale = this.identityDistance / this.distance;
		float rotation = this.getRotation();
		// Direction 2 adds π, so at rotation 0 dx is +cos-based and positive (moving right), while
		// direction 1 gives negative dx (moving left).
		if(this.getDirection() == 2) {
			rotation += Math.PI;
		}

		float dy = -(float)Math.sin((double)rotation);
		delta = -(float)Math.cos((double)rotation);
		float dx = delta * this.speed * (float)passedMs * scale;
		this.setWorldX(this.getWorldX() + dx);
		this.setWorldY(this.getWorldY() + dy * this.speed * (float)passedMs * scale);
		// The sign of dx picks which edge to test. A looping plane never exits, even off-screen.
		if(dx < 0.0F) {
			if(this.getWorldX() + this.getWidth() < 0.0F && this.myState != LOOP) {
				this.exited();
			}
		} else if(this.getWorldX() - this.getWidth() > this.landscapeView.land.getWidth() && this.myState != LOOP) {
			this.exited();
		}

	}

	private EventListener<Event> onStageModelChange = (Event e) -> {
		DeltaEvent ev = (DeltaEvent)e;
		// Events that arrive after disposal are ignored, and only full or light changes trigger a
		// recolor.
		if(this.isDisposed()) {
			return;
		}

		YoStageModelDelta delta = (YoStageModelDelta)ev.delta;
		if(delta.all || delta.light) {
			this.updateLight();
		}

	};
	
	private TapListener.Handler onTap = new TapListener.Handler() {
		public void handle(RsEvent ev) {
			// myLoopSeen is never reset, so only the first tap on a plane starts a loop.
			if(Airplane.this.myLoopSeen) {
				return;
			}

			Airplane.this.myLoopSeen = true;
			Airplane.this.rotationTargetSpeed = 0.0026179939F;
			Airplane.this.rotationAcceleration = (float)Math.PI / 1800000;
			Airplane.this.targetSpeed = Airplane.this.speed * RandomUtil.randomFloatBetween(3.5F, 5.0F);
			Airplane.this.myState = Airplane.LOOP;
			// The start angle is normalised the same way tick normalises angles, so passing it can
			// be detected.
			Airplane.this.myStartRotation = (float)(((double)Airplane.this.getRotation() + 2 * Math.PI) % (2 * Math.PI));
			Airplane.this.myLoopCount = 1;
			float v = (float)Math.random();
			// The split is 5% for three loops, 15% for two and 80% for one.
			if(v < 0.05) {
				Airplane.this.myLoopCount = 3;
			} else if(v < 0.2) {
				Airplane.this.myLoopCount = 2;
			}

		}
	};
}
