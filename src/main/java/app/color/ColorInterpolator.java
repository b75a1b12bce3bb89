/*
 * Interpolator2 subclass whose keyframe values are boxed packed-RGB Integers, blended per channel
 * by ColorUtil.interpolate with t as the fraction.
 */
package app.color;

import app.core.Interpolator2;
import app.core.Keyframe;

public class ColorInterpolator extends Interpolator2 {


    public ColorInterpolator(Keyframe[] keyframes) {
        super(keyframes);
    }

    @Override
    protected Object doInterpolate(float t, Object value1, Object value2) {
        int c1 = (Integer) value1;
        int c2 = (Integer) value2;
        return ColorUtil.interpolate(c1, c2, t);
    }
}
