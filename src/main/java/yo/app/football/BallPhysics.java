/*
 * Simulates one ball under gravity with speed-squared drag, bouncing it off the game's side edges
 * and off the tracked foot. The game calls update with elapsed milliseconds; update integrates
 * motion, reports a miss at the bottom, runs bounceOffFoot, then copies position, spin and any
 * scale animation onto the sprite. Foot data comes from the game's shoe tracker and tuning values
 * from its Difficulty.
 */
package yo.app.football;

import app.gl.TextureSprite;
import rs.lib.mp.display.Point2;
import rs.lib.util.MathUtil;

public class BallPhysics {
	private float positionX;
	private float positionY;
	private TextureSprite image;
	private float velocityX;
	private float velocityY;
	private float accelerationX;
	private float acceleration;
	private float spinSpeed;
	private float mass;
	private Point2 contactPoint;
	private FootballGame game;
	/**
	 * Ball radius in pixels, used for wall and foot collisions and divided by baseScale to give
	 * the sprite's scale factor.
	 */
	private float scale;
	private float baseScale;
	private float targetScale;
	private float scaleSpeed;
	
	public BallPhysics(FootballGame g, TextureSprite ballImage) {
		scale = 0.0F;
		baseScale = 0.0F;
		targetScale = -1.0F;
		scaleSpeed = -1.0F;
		positionX = 0.0F;
		positionY = 0.0F;
		velocityX = 0.0F;
		velocityY = 0.0F;
		accelerationX = 0.0F;
		acceleration = 0.0F;
		spinSpeed = 0.0F;
		mass = 1.0F;
		contactPoint = new Point2();
		image = ballImage;
		game = g;
	}
	
	private void playKickSound(float velocity) {
		float minSpeed = 4.0F;
		float maxSpeed = 7.0F;
		float soundMin = 0.1F;
		float soundMax = 0.7F;
		float soundFactor = MathUtil.map(Math.abs(velocity), minSpeed, maxSpeed, soundMin, soundMax);
		float sound = soundFactor * 20.0F;
		float pan = positionX;
		game.playSound("soccer_kick", sound, pan);
	}
	
	private void updateSpin() {
		float speed = 40.0F;
		float angularRate = speed * velocityX;
		// Spin is 40 degrees per unit of horizontal velocity, converted to radians and added to
		// the rotation once per update; velocityX 0.5 gives about 0.349 per frame.
		spinSpeed = (float)(angularRate * Math.PI / 180.0D);
	}
	
	public float getBaseScale() {
		return baseScale;
	}
	
	public TextureSprite getImage() {
		return image;
	}
	
	public void onHit() {
	}
	
	public void setBaseScale(float baseScale) {
		this.baseScale = baseScale;
	}
	
	public void setScale(float value) {
		if (scale == value) {
			return;
		}
		scale = value;
		float s = value / baseScale;
		image.setScaleX(s);
		image.setScaleY(s);
	}
	
	public void animateScaleTo(float farMultiplier) {
		float value = baseScale;
		if (!Float.isNaN(farMultiplier)) {
			value = baseScale * farMultiplier;
		}
		targetScale = value;
		scaleSpeed = 0.020F;
	}
	
	public void setPositionX(float value) {
		positionX = value;
		image.setX(value);
	}
	
	public void setPositionY(float value) {
		positionY = value;
		image.setY(value);
	}
	
	public void bounceOffFoot() {
		Difficulty diff = game.difficulty;
		TouchVelocityTracker shoe = game.shoe;
		float footX = shoe.getLastX();
		float footY = shoe.getLastY();
		// The tracker's velocityX field serves as the foot's collision radius.
		float footRadius = shoe.velocityX;
		float radius = footRadius + scale;
		float dx = positionX - footX;
		float dy = positionY - footY;
		float dist = (float)Math.sqrt(Math.pow(dx, 2.0D) + Math.pow(dy, 2.0D));
		float deltaR = dist - radius;
		// Only a ball with positive velocityY, the direction gravity pushes it, can be hit; a ball
		// moving with negative velocityY is ignored even when overlapping.
		boolean isIntersection = (deltaR < 0.0F) && (velocityY > 0.0F);
		if (isIntersection) {
			game.onScore();
			// deltaR is negative here, so the ball moves out along the foot-to-ball line until the
			// circles just touch.
			positionX -= deltaR * dx / dist;
			positionY -= deltaR * dy / dist;
			dx = positionX - footX;
			dy = positionY - footY;
			float r = (float)Math.sqrt(Math.pow(dx, 2.0D) + Math.pow(dy, 2.0D));
			float toe0y = dy;
			float toe0x = dx;
			if (toe0y > 0.0F) {
				toe0y = 0.0F;
			}
			float cosFootImpactAngle = toe0x / r;
			float sinFootImpactAngle = -toe0y / r;
			if (sinFootImpactAngle < 0.0F) {
				throw new Error("cosFootImpactAngle < 0");
			}
			float extra = diff.ballSize * 1.0F;
			float dv = (float)Math.sqrt(Math.pow(dx, 2.0D) + Math.pow(dy, 2.0D));
			Point2 shoeV = shoe.getVelocity();
			boolean isFootStatic = shoeV.y > -0.5D;
			float scale = game.scale;
			if (velocityY < 4.0F) {
				velocityY = 4.0F;
			}
			// Slow hits are boosted by 1.2, then by a random maxSpeed factor when the foot is not
			// rising faster than 0.5, then by ballSize; a ball centre with larger y than the foot
			// gets 8 before being reversed.
			if (Math.abs(velocityY) < 5.0F) {
				velocityY *= 1.2D;
				if ((isFootStatic) && (Math.random() < diff.randomness)) {
					velocityY *= diff.maxSpeed;
				}
				velocityY *= extra;
			}
			if (positionY > footY) {
				velocityY = 8.0F;
			}
			velocityY = (-velocityY);
			velocityY += shoeV.y;
			playKickSound(velocityY);
			float shoeSpeedFactor = diff.shoeSpeed * Math.abs(cosFootImpactAngle);
			// Horizontal speed saturates below 1: shoeSpeed 2 at cosine 0.5 gives 1 - e^-1, about
			// 0.632, negated for hits left of the foot centre.
			float shoeSpeed = (float)(1.0D - Math.exp(-shoeSpeedFactor));
			if (cosFootImpactAngle < 0.0F) {
				shoeSpeed = -shoeSpeed;
			}
			float v = (float)(shoeSpeed * diff.ballSpeed + diff.spawnRate * (Math.random() - 0.5D));
			velocityX = v;
			updateSpin();
		}
	}
	
	public void update(long dt) {
		float dts = (float)dt / 1000.0F;
		// Drag opposes motion: falling at 5 gives -0.5 times g, so acceleration is 9.8 - 4.9 =
		// 4.9; rising at -5 gives 14.7.
		float g = 9.8F * mass;
		float k = 0.020F;
		float dragAcceleration = k * velocityY * velocityY;
		if (velocityY > 0.0F) {
			dragAcceleration = -dragAcceleration;
		}
		float drag = g * dragAcceleration;
		float sum = g + drag;
		acceleration = sum / mass;
		velocityX += accelerationX * dts;
		velocityY += acceleration * dts;
		float scale = game.scale;
		float nx = velocityX * dts * 200.0F * scale;
		float ny = velocityY * dts * 200.0F * scale;
		positionX += nx;
		positionY += ny;
		float ballBottom = positionY - this.scale;
		float bottomBound = game.getY() + game.getHeight();
		if (ballBottom > bottomBound) {
			game.onBallMissed(this);
		}
		Difficulty diff = game.difficulty;
		float leftSide = positionX - this.scale;
		float rightSide = positionX + this.scale;
		float leftBound = game.getX();
		float rightBound = game.getX() + game.getWidth();
		if (leftSide < leftBound) {
			positionX = (leftBound + this.scale);
			velocityX = (-velocityX);
			if (velocityX < diff.baseSpeed) {
				velocityX = diff.baseSpeed;
			}
		} else if (rightSide > rightBound) {
			positionX = (rightBound - this.scale);
			// The minimum is applied before negation, so the ball leaves the right wall at
			// -baseSpeed or below.
			if (velocityX < diff.baseSpeed) {
				velocityX = diff.baseSpeed;
			}
			velocityX = (-velocityX);
		}
		bounceOffFoot();
		image.setX(positionX);
		image.setY(positionY);
		image.setRotation(image.getRotation() + spinSpeed);
		if (targetScale != -1.0F) {
			// Scale moves 0.32 per 16 ms frame at the default speed and snaps to the target once
			// it reaches or passes it, which ends the animation.
			float delta = scaleSpeed*dt;
			if (targetScale > this.scale) {
				setScale(this.scale + delta);
				if (this.scale >= targetScale) {
					setScale(targetScale);
					targetScale = (-1.0F);
				}
			} else {
				setScale(this.scale - delta);
				if (this.scale <= targetScale) {
					setScale(targetScale);
					targetScale = (-1.0F);
				}
			}
		}
	}
}
