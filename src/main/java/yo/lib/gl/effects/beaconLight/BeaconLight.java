package yo.lib.gl.effects.beaconLight;

import app.gl.TextureSprite;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.w.ColorMatrix;

/**
 * A flashing beacon on a car roof: the lamp and a ray that sweeps round, lit by the air light
 * (ctv) by day and glowing at night.
 */
public class BeaconLight extends DisplayObjectContainer {
	/**
	 * The air light at the beacon; call ctvUpdated() after changing it.
	 */
	public final float[] ctv = ColorMatrix.identity();
	private final TextureSprite myLamp;
	private final TextureSprite myRay;
	private float myVectorScale = 1;
	private float myAngleDelta = 20;
	private float myAngle = 0;

	public BeaconLight(TextureSprite lamp, TextureSprite ray) {
		myLamp = lamp;
		myRay = ray;
		if (ray != null) {
			ray.setPivotY(ray.getHeight() / 2);
			addChild(ray);
		}
		if (lamp != null) {
			lamp.setPivotX(lamp.getWidth() / 2);
			lamp.setPivotY(lamp.getHeight() / 2);
			addChild(lamp);
		}
	}

	public void setVectorScale(float scale) {
		myVectorScale = scale;
	}

	public void setRayLength(float length) {
		if (myRay == null || myRay.getWidth() == 0) return;
		myRay.setScaleX(length / myRay.getWidth() / myVectorScale);
	}

	/**
	 * Degrees the ray turns a tick of 1/60 s.
	 */
	public void setAngleDelta(float degrees) {
		myAngleDelta = degrees;
	}

	public void ctvUpdated() {
		if (myLamp != null) myLamp.setColorTransform(ctv);
	}

	/**
	 * @param elapsed ms since the last tick
	 */
	public void tick(long elapsed) {
		myAngle = (myAngle + myAngleDelta * elapsed * 60 / 1000f) % 360;
		if (myRay != null) {
			myRay.setRotation((float) Math.toRadians(myAngle));
			// The ray is seen best when it points along the street, sideways.
			myRay.setAlpha((float) Math.abs(Math.cos(Math.toRadians(myAngle))));
		}
	}
}
