/*
 * Colour interpolator with six keyframes from key -1 to key 25; every keyframe from key 5 onward
 * holds 0xFFFFFF, so the output stays at that value over 5 to 25; instance is shared.
 */
package yo.lib.gl.stage.sky.model;

import app.color.ColorInterpolator;
import app.core.Keyframe;

public class SunColorInterpolator extends ColorInterpolator {

    public static SunColorInterpolator instance = new SunColorInterpolator();

    public SunColorInterpolator() {
        super(createInput());
    }


    private static Keyframe[] createInput() {
        return new Keyframe[] {
            new Keyframe(-1, 0xFFFFCC),
            new Keyframe(2.5f, 0xFFF39A),
            new Keyframe(4, 0xFFF7B8),
            new Keyframe(5, 0xFFFFFF),
            new Keyframe(12, 0xFFFFFF),
            new Keyframe(25, 0xFFFFFF)
        };
    }
}
