package app.core;

/*
 * Creates and evaluates interpolation tables on integer numbers
 */

public class IntInterpolator extends Interpolator2 {

    public IntInterpolator(Keyframe[] input) {
        super(input);
    }

    @Override
    protected Object doInterpolate(float u, Object value1, Object value2) {
        int v1 = (Integer) value1, v2 = (Integer)value2;
        // Cast truncates toward zero, e.g. 0 to 3 at u=0.5 gives 1.
        return (int) (v1 + u * (v2-v1));
    }
}
