/*
 * Builds a two-keyframe ColorInterpolator. Its key-0 color is read from the mutable static
 * SunlightColorInterpolator.NIGHT_LIGHT_COLOR at construction, so the two classes share that
 * value.
 */
package yo.lib.gl.stage.model.light;

import app.color.ColorInterpolator;
import app.core.Keyframe;

/**
 * Moon light color interpolator
 *
 */
public class MoonLightInterpolator extends ColorInterpolator {

	public MoonLightInterpolator() {
		super(createInput());
	}

	private static Keyframe[] createInput (){
		Keyframe[] keyframes = new Keyframe[] { new Keyframe(0, SunlightColorInterpolator.NIGHT_LIGHT_COLOR), new Keyframe(20, 0x264167) };
		return keyframes;
	}
}
