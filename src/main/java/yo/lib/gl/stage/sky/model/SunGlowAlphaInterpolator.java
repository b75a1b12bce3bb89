/*
 * Float interpolator that rises from 0 at key -1 to 0.8 at key 0, then slowly to 1 at key 25;
 * instance is shared.
 */
package yo.lib.gl.stage.sky.model;

import app.core.FloatInterpolator;
import app.core.Keyframe;

public class SunGlowAlphaInterpolator extends FloatInterpolator {
    public static SunGlowAlphaInterpolator instance = new SunGlowAlphaInterpolator();

    public SunGlowAlphaInterpolator() {
        super(createInput());
    }

    private static Keyframe[] createInput() {
        return new Keyframe[] {
                new Keyframe(-1, 0f),
                new Keyframe(0, 0.8f),
                new Keyframe(25, 1f)
        };
    }


}
