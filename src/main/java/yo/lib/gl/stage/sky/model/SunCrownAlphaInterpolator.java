/*
 * Float interpolator that goes from 0 at key -2 to 0.8 at key 1, holds 0.8 through key 4.5, then
 * reaches 1.0 at key 8; instance is shared.
 */
package yo.lib.gl.stage.sky.model;

import app.core.FloatInterpolator;
import app.core.Keyframe;

public class SunCrownAlphaInterpolator extends FloatInterpolator {

    public static SunCrownAlphaInterpolator instance = new SunCrownAlphaInterpolator();

    public SunCrownAlphaInterpolator() {
        super(createInput());
    }

    private static Keyframe[] createInput() {
        return new Keyframe[] {
                new Keyframe(-2f, 0f),
                new Keyframe(1f, 0.8f),
                new Keyframe(4.5f, 0.8f),
                new Keyframe(8f, 1.0f)
        };
    }
}
