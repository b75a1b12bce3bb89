/*
 * Colour interpolator over keys -12, -5, 0 and 5; the last keyframe takes its colour from
 * SkyModel.TOP_OVERCAST_COLOR, so changing that constant changes this table too.
 */
package yo.lib.gl.stage.sky.model;

import app.color.ColorInterpolator;
import app.core.Keyframe;

public class SunLevelToMistColor extends ColorInterpolator {

    public static SunLevelToMistColor instance = new SunLevelToMistColor();

    public SunLevelToMistColor() {
        super(createInput());
    }

    private static Keyframe[] createInput() {
        return new Keyframe[] {
                new Keyframe(-12, 0x202020),
                new Keyframe(-5, 0x404040),
                new Keyframe(0, 0x808080),
                new Keyframe(5, SkyModel.TOP_OVERCAST_COLOR)
        };
    }
}
