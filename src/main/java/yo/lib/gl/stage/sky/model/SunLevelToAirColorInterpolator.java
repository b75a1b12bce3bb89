package yo.lib.gl.stage.sky.model;

import java.util.ArrayList;

import app.color.ColorInterpolator;
import app.color.gradient.GradientPoint;
import app.core.Keyframe;

/**
 * Special interpolator that creates color interpolation for given elevation level using a sky gradient
 * interpolator and last gradient stop value
 */
public class SunLevelToAirColorInterpolator extends ColorInterpolator {

    /**
     * Air colour per elevation is the last stop of each sky gradient, so it matches the sky's
     * bottom colour at every keyframe.
     */
    public SunLevelToAirColorInterpolator() {
        super(createInput());
    }

    private static Keyframe[] createInput() {
        SunLevelToSkyGradientInterpolator skyGradientInterpolator = new SunLevelToSkyGradientInterpolator();
        ArrayList<Float> xVector = skyGradientInterpolator.getXVector();
        ArrayList<Object> yVector = skyGradientInterpolator.getYVector();
        int n = xVector.size();
        Keyframe[] input = new Keyframe[n];
        for(int i = 0; i < n; i++) {
            float x = xVector.get(i);
            ArrayList<GradientPoint> gradient = (ArrayList<GradientPoint>) yVector.get(i);
            // Relies on every sky gradient having at least one stop.
            int color = gradient.get(gradient.size() - 1).color; // last gradient stop color
            input[i] = new Keyframe(x, color);
        }

        return input;
    }

}
