/*
 * Uses the same two keyframes, at 0 and 20, as the pond variant, with one shared static instance
 * created when the class loads.
 */
package yo.lib.gl.effects.water.animated;

import app.color.ColorInterpolator;
import app.core.Keyframe;

public class WindToWaterColorInterpolatorForRiver extends ColorInterpolator {
	
	public static WindToWaterColorInterpolatorForRiver instance = new WindToWaterColorInterpolatorForRiver();
	
	public WindToWaterColorInterpolatorForRiver() {
		super(new Keyframe[] {
			new Keyframe(0, 0x007DA8), // blue
			new Keyframe(20, 0x1A2328)
		});
	}

}
