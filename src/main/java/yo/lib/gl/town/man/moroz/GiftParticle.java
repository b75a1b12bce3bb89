/*
 * Moves one gift piece's display object under gravity toward its own ground line, where it bounces
 * with damping, slows with friction and spins with its horizontal speed. start() records the
 * starting scale and registers with the host, and the host then calls tick(dt) every frame. Once
 * the particle comes to rest, it calls stop(), which unregisters it and clears running.
 */
package yo.lib.gl.town.man.moroz;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public class GiftParticle {
	private static long ourId = 0;
	public float x = 0;
	public float y = 0;
	public float xSpeed = 0;
	public float ySpeed = 0;
	public float rotation = 0;
	public float elasticity = 0.4F;
	public float stripeRotation = 0;
	public float stripeRotationSpeed = 0.6F;
	public float yGround = 0;
	public boolean box = false;
	public boolean stripe = false;
	protected DisplayObject myMc;
	private GiftParticleHost myHost;
	public boolean running = false;
	private long myId = ourId++;
	private float myStartScaleX;
	private float myStartScaleY;

	public GiftParticle(GiftParticleHost host, DisplayObjectContainer mc) {
		myHost = host;
		myMc = mc;
		myMc.name = "particle-" + myId;
		myMc.setInteractive(false);
	}

	public DisplayObject getMc() {
		return myMc;
	}

	public void start() {
		running = true;
		myStartScaleX = myMc.getScaleX();
		myStartScaleY = myMc.getScaleY();
		myHost.particleStarted(this);
	}

	public void stop() {
		myHost.particleStopped(this);
		running = false;
	}

	public void tick(long dt) {

		// Clamping dt to 50 ms keeps one long frame from carrying the particle far past the ground
		// in a single step.
		if(dt > 50) dt = 50;

		float groundAcceleration = y < yGround ? myHost.groundAcceleration * myHost.scale : 0;
		float xAcceleration = 0;
		if(y == yGround && xSpeed != 0) {
			// Ground friction is proportional to speed; if one step would flip the direction, the
			// speed is set to zero instead.
			xAcceleration = -xSpeed * 1.5F / 1000;
			if((xSpeed + xAcceleration * dt) * xSpeed < 0) {
				xSpeed = 0;
				xAcceleration = 0;
			}
		}

		xSpeed = xSpeed + xAcceleration * dt;
		float yAcceleration = groundAcceleration * dt;
		if((ySpeed + yAcceleration) * ySpeed == -1) yAcceleration = 0;
		// Gravity is skipped when the next step would already put the particle below the ground
		// line.
		yAcceleration = (ySpeed + yAcceleration) * dt + y > yGround ? 0 : yAcceleration;

		ySpeed = ySpeed + yAcceleration;

		x = x + xSpeed * dt;
		y = y + ySpeed * dt;
		// On a downward crossing the particle snaps to the ground and bounces: with ySpeed 0.2 and
		// elasticity 0.4, ySpeed becomes -0.08 and an xSpeed of 0.1 becomes 0.075.
		if(ySpeed > 0 && y > yGround) {
			y = yGround;
			xSpeed = (float)(xSpeed * 0.75);
			ySpeed = -(ySpeed * elasticity);
			if(Math.abs(ySpeed) < myHost.scale * 0.01F) {
				ySpeed = 0;
				if(xSpeed == 0) {
					stop();
					return;
				}
			}
		}

		if(Math.abs(xSpeed) < myHost.scale * 0.005F) {
			xSpeed = 0;
			if(ySpeed == 0) {
				stop();
				return;
			}
		}
		float rotationSpeed = 0.15F * xSpeed / myHost.scale;
		float maxRotaionSpeed = 0.0055F;
		if(box && xSpeed != 0 && Math.abs(rotationSpeed) < maxRotaionSpeed) {
			// slow box: keep turning at the minimal speed until it lands upright
			if(rotation != 0) {
				if(xSpeed > 0) {
					rotationSpeed = maxRotaionSpeed;
				}
				else {
					rotationSpeed = -maxRotaionSpeed;
				}
				float r = rotation + rotationSpeed * dt;
				if(rotationSpeed > 0 && r > Math.PI * 2 || rotationSpeed < 0 && r < 0) {
					rotation = 0;
					rotationSpeed = 0;
				}
			}
			else {
				rotationSpeed = 0;
			}
		}
		// Adding 2π before the modulo keeps the angle in [0, 2π) when a negative rotation speed
		// takes it just below zero.
		rotation = (float)((rotation + rotationSpeed * dt + Math.PI * 2) % (Math.PI * 2));

		myMc.setX(x);
		myMc.setY(y);
		myMc.setRotation(rotation);
	}
}
