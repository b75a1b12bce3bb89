/*
 * Interpolator2 subclass for gradient keyframes, each an ArrayList of GradientPoint. It blends two
 * gradients point by point into pooled points and returns one shared list, so each result is
 * overwritten by the next call and must be copied by a caller that keeps it. getCopy also copies
 * an un-blended keyframe value into that pool.
 */
package app.color.gradient;

import java.util.ArrayList;

import app.color.ColorUtil;
import app.core.Interpolator2;
import app.core.Keyframe;

public class GradientInterpolator extends Interpolator2 {
    /**
     * Five reusable points; a result holds at most five points because each output index reads
     * from this pool.
     */
    private ArrayList<GradientPoint> myPointPool = new ArrayList<>(5);
    private ArrayList<GradientPoint> myCopyGradient;
    /**
     * Set by doInterpolate so getCopy can tell whether super.get blended two keyframes or returned
     * one keyframe's own list.
     */
    private boolean myIsInterpolated;


    public GradientInterpolator(Keyframe[] keyframes) {
        super(keyframes);

        for (int i = 0; i < 5; i++) {
            myPointPool.add(new GradientPoint(0, 0));
        }
        myCopyGradient = new ArrayList<>();
    }

    private boolean arePointsContentEqual(GradientPoint a, GradientPoint b) {
        return a.color == b.color && a.alpha == b.alpha;
    }

    @Override
    protected Object doInterpolate(float t, Object value1, Object value2) {

        myIsInterpolated = true;

        ArrayList<GradientPoint> gradient1 = (ArrayList<GradientPoint>) value1;
        ArrayList<GradientPoint> gradient2 = (ArrayList<GradientPoint>) value2;
        ArrayList<GradientPoint> gradient = myCopyGradient;
        gradient.clear();

        int i1 = 0, i2 = 0, index = 0;
        while (i1 < gradient1.size() && i2 < gradient2.size()) {
            GradientPoint p1 = gradient1.get(i1);
            // When gradient1 has more points, consecutive duplicates in it (same color and alpha)
            // are skipped so the two lists line up. For example, [A, A, B] against [C, D] pairs A
            // with C and B with D. Pairing stops at the end of the shorter list.
            if (i1 > 0 && gradient1.size() > gradient2.size()
                    && arePointsContentEqual(p1, gradient1.get(i1-1))) {
                i1++;
                continue;
            }

            GradientPoint p2 = gradient2.get(i2);

            i1++;
            i2++;

            // Use pool while interpolation.
            GradientPoint p = myPointPool.get(index);
            p.color = ColorUtil.interpolate(p1.color, p2.color, t);
            p.ratio = p1.ratio + (p2.ratio - p1.ratio) * t;
            p.alpha = p1.alpha + (p2.alpha - p1.alpha) * t;

            gradient.add(p);
            index++;
        }

        return gradient;
    }

    public final Object getCopy(float time) {

        myIsInterpolated = false;

        Object result = super.get(time);

        if (!myIsInterpolated) {

            ArrayList<GradientPoint> gradient = (ArrayList<GradientPoint>) result;
            ArrayList<GradientPoint> gradientCopy = myCopyGradient;
            gradientCopy.clear();

            for (int i = 0; i < gradient.size(); i++) {

                GradientPoint point = gradient.get(i);

                GradientPoint copy = myPointPool.get(i);
                copy.color = point.color;
                copy.ratio = point.ratio;
                copy.alpha = point.alpha;

                gradientCopy.add(copy);
            }

            result = gradientCopy;
        }

        return result;
    }
}
