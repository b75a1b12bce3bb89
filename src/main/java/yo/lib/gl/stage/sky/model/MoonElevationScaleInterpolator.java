/*
 * Float interpolator whose keyframes fall from 1.25 at key -12 to 1 at key 4 and 0.75 at key 9, so
 * the output drops as the key rises; instance is shared.
 */
package yo.lib.gl.stage.sky.model;

import app.core.FloatInterpolator;
import app.core.Keyframe;

public class MoonElevationScaleInterpolator extends FloatInterpolator {

    public MoonElevationScaleInterpolator() {
        super(createInput());
    }

    public static MoonElevationScaleInterpolator instance = new MoonElevationScaleInterpolator();

    private static Keyframe[] createInput() {
        return new Keyframe[]{
                new Keyframe(-12, 1.25f),
                new Keyframe(4, 1f),
                new Keyframe(9, 0.75f)
        };
    }


}
