/*
 * Feeds a FloatInterpolator with brightness multipliers at six keys. The curve rises to 1.5 × 0.6
 * = 0.9 at key 5, then settles to 1.0 at key 10.
 */
package yo.lib.gl.stage.model.light;

import app.core.FloatInterpolator;
import app.core.Keyframe;

/**
 * Cloud sheet brightness multiplier.
 *
 *
 */
public class OvercastSheetBrightnessInterpolator extends FloatInterpolator {

	public OvercastSheetBrightnessInterpolator() {
		super(createInput());
	}

	/**
	 * Scales every keyframe except the one at key 10. For example, 0.3f at key -12 becomes 0.18f.
	 */
	private static final float SCALE = 0.6f;

	private static Keyframe[] createInput() {
		Keyframe[] keyframes = new Keyframe[] { new Keyframe(-12, 0.3f * SCALE), new Keyframe(-5, 0.34f * SCALE),
				new Keyframe(-3, 0.57f * SCALE), new Keyframe(2, 0.9f * SCALE), new Keyframe(5, 1.5f * SCALE),
				new Keyframe(10, 1.0f) };
		return keyframes;
	}

}
