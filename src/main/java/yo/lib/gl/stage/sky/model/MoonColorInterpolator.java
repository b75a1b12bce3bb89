/*
 * Colour interpolator built from two keyframes, 0xFBE046 at key 0 and 0xFFFFFF at key 7;
 * ourInstance is a shared ready-made instance.
 */
package yo.lib.gl.stage.sky.model;

import app.core.Keyframe;
import app.color.ColorInterpolator;

public class MoonColorInterpolator extends ColorInterpolator {

    public static MoonColorInterpolator ourInstance = new MoonColorInterpolator();

    public MoonColorInterpolator() {
        super(createInput());
    }

    private static Keyframe[] createInput() {
        return new Keyframe[] {
                new Keyframe(0, 0xFBE046),
                new Keyframe(7, 0xFFFFFF)
        };
    }

}
