/*
 * Gives the parent interpolator two color keyframes, at 0 and 20, to blend between; each instance
 * builds a new keyframe array.
 */
package yo.lib.gl.effects.water.animated;

import app.color.ColorInterpolator;
import app.core.Keyframe;

public class WindToWaterColorInterpolatorForPond extends ColorInterpolator {

	public WindToWaterColorInterpolatorForPond() {
		super(createInput());
	}
	
	private static Keyframe[] createInput() {
		Keyframe[] fs = new Keyframe[2];
		
		fs[0] = new Keyframe(0, 0x007DA8); // blue
		fs[1] = new Keyframe(20, 0x1A2328);

		return fs;
	}

}
