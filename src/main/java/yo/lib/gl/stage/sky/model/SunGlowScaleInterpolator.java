/*
 * Float interpolator that goes from 0.37 at key 0 up to 0.5 at key 8, then stays flat at 0.5
 * through key 25; instance is shared.
 */
package yo.lib.gl.stage.sky.model;

import app.core.FloatInterpolator;
import app.core.Keyframe;

public class SunGlowScaleInterpolator extends FloatInterpolator {

    public static SunGlowScaleInterpolator instance = new SunGlowScaleInterpolator();

    public SunGlowScaleInterpolator() {
        super(createInput());
    }


    private static Keyframe[] createInput() {
        return new Keyframe[] {
                new Keyframe(0, 0.37f),
                new Keyframe(8, 0.5f),
                new Keyframe(25, 0.5f)
        };
    }


}
