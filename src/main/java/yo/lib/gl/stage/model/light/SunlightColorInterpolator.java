/*
 * Builds the sunlight keyframes for a ColorInterpolator, choosing one of two tables from
 * DebugLog.verbose when the instance is constructed. Both tables end in the same color at keys 7
 * and 25.
 */
package yo.lib.gl.stage.model.light;

import app.color.ColorInterpolator;
import app.core.DebugLog;
import app.core.Keyframe;

public class SunlightColorInterpolator extends ColorInterpolator {

	/**
	 * Public, static and non-final. The non-verbose table below starts from it, and
	 * MoonLightInterpolator reads it when constructed.
	 */
	public static int NIGHT_LIGHT_COLOR = 0x1d314d;

	public SunlightColorInterpolator() {
		super(createInput());
	}

	private static Keyframe[] createInput() {

		Keyframe[] input = null;

		// The verbose table holds a single color from key -12 through key 1, so it never passes
		// through NIGHT_LIGHT_COLOR.
		if (DebugLog.verbose) {
			input = new Keyframe[] { new Keyframe(-12, 0x3c5f7d), new Keyframe(0, 0x3c5f7d),
					new Keyframe(1, 0x3c5f7d), new Keyframe(2, 0xAC7B57), new Keyframe(4, 0xFAD9D9),
					new Keyframe(7, 0xFFFFFF), new Keyframe(25, 0xFFFFFF) };
		}
		else {
			input = new Keyframe[] { new Keyframe(-10, NIGHT_LIGHT_COLOR), new Keyframe(-5, 0x563d2b),
					new Keyframe(-3, 0x916748), new Keyframe(2, 0xAC7B57), new Keyframe(4, 0xFAD9D9),
					new Keyframe(7, 0xffffff), new Keyframe(25, 0xffffff) };
		}

		return input;
	}

}
