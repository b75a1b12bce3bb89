/*
 * Float interpolator with the same keys as the moon scale interpolator, -12, 4 and 9, but with the
 * values 1.25, 1.16666666 and 0.5; instance is shared.
 */
package yo.lib.gl.stage.sky.model;

import app.core.FloatInterpolator;
import app.core.Keyframe;

public class SunElevationScaleInterpolator extends FloatInterpolator {

    public static SunElevationScaleInterpolator instance = new SunElevationScaleInterpolator();

    public SunElevationScaleInterpolator() {
        super(createInput());
    }


    private static Keyframe[] createInput() {
        return new Keyframe[] {
                new Keyframe(-12, 1.25f),
                new Keyframe(4, 1.16666666f),
                new Keyframe(9, 0.5f)
        };
    }


}
