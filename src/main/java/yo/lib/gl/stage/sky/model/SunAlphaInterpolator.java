/*
 * Float interpolator that rises from 0 at key -4 to 1 at key -2; it keeps no static instance, so
 * callers construct their own.
 */
package yo.lib.gl.stage.sky.model;

import app.core.FloatInterpolator;
import app.core.Keyframe;

public class SunAlphaInterpolator extends FloatInterpolator {

    public SunAlphaInterpolator() {
        super(createInput());
    }


    private static Keyframe[] createInput() {
        return new Keyframe[] {
                new Keyframe(-4, 0),
                new Keyframe(-2, 1)
        };
    }


}
