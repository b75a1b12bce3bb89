package app.core;

/*
 * Creates and evaluates interpolation tables on float numbers
 */
public class FloatInterpolator extends Interpolator2 {

    public FloatInterpolator(Keyframe[] input) {
        super(input);
    }

    @Override
    protected Object doInterpolate(float u, Object value1, Object value2) {
        float v1 = (Float) value1;
        float v2 = (Float) value2;
        // Linear blend, e.g. 2 to 6 at u=0.25 gives 3.
        return (v1 + u * (v2-v1));
    }
}
