/*
 * Supplies two color keyframes at 0 and 20. The starting color matches the pond and river
 * variants, but the color at 20 differs; a shared static instance is provided.
 */
package yo.lib.gl.effects.water.animated;

import app.color.ColorInterpolator;
import app.core.Keyframe;

public class WindToWaterColorInterpolatorForSea extends ColorInterpolator {

	public static WindToWaterColorInterpolatorForSea instance = new WindToWaterColorInterpolatorForSea();
	
	public WindToWaterColorInterpolatorForSea() {
		super(createInput());
	}
	
	private static Keyframe[] createInput() {
		Keyframe[] fs = new Keyframe[2];
		
		fs[0] = new Keyframe(0, 0x007DA8); // blue
		fs[1] = new Keyframe(20, 0x06184B);

		return fs;
	}

}
