/*
 * Supplies a ColorInterpolator with color keyframes at keys -10, 5, 8 and 25. The last two
 * keyframes share one color, so the output stays fixed from key 8 upward.
 */
package yo.lib.gl.stage.model.light;

import app.color.ColorInterpolator;
import app.core.Keyframe;

/**
 * Cloud light interpolator for mostly clear sky
 */
public class CloudLightForCleanSkyInterpolator extends ColorInterpolator {

	public CloudLightForCleanSkyInterpolator() {
		super(createInput());
	}

	private static Keyframe[] createInput() {
		Keyframe[] frames = new Keyframe[] { new Keyframe(-10, 0x172e60), new Keyframe(5, 0xfad9d9),
				new Keyframe(8, 0xffffff), new Keyframe(25, 0xffffff) };
		return frames;
	}

}
