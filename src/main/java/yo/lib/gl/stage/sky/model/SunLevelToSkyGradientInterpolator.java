/*
 * Builds the table for a gradient interpolator. It has seven keyframes, at keys -15, -8, -6, -1,
 * 3, 6 and 25, and each holds a list of gradient stops given as a colour and a ratio from 0 to
 * 255. The number of stops varies from two to four per keyframe. SunLevelToAirColorInterpolator
 * reads this same table and uses the last stop colour of each keyframe.
 */
package yo.lib.gl.stage.sky.model;

import java.util.ArrayList;

import app.color.gradient.GradientInterpolator;
import app.color.gradient.GradientPoint;
import app.core.Keyframe;

/**
 * Interpolate sky colors depending on sun position level
 */
public final class SunLevelToSkyGradientInterpolator extends GradientInterpolator {

    public SunLevelToSkyGradientInterpolator() {
        super(createInput());
    }

    private static Keyframe[] createInput() {
        ArrayList<Keyframe> input = new ArrayList<Keyframe>();
        ArrayList<GradientPoint> skyGradient;
        GradientPoint p;
        Keyframe k;

        // A new list is built for every keyframe, so no two keyframes share stop objects.
        skyGradient = new ArrayList<GradientPoint>();
        p = new GradientPoint(0xa19, 0);
        skyGradient.add(p);

        // The repeated stop at 255 makes this list end on the same colour twice; the last one is
        // what the air colour interpolator picks.
        p = new GradientPoint(0x1964, 255);
        skyGradient.add(p);

        p = new GradientPoint(0x1964, 255);
        skyGradient.add(p);

        k = new Keyframe(-15, skyGradient);
        input.add(k);

        skyGradient = new ArrayList<GradientPoint>();
        p = new GradientPoint(0xa19, 0);
        skyGradient.add(p);

        p = new GradientPoint(0x195f, 125);
        skyGradient.add(p);

        p = new GradientPoint(0x4b7d, 255);
        skyGradient.add(p);

        p = new GradientPoint(0x4b7d, 255);
        skyGradient.add(p);

        k = new Keyframe(-8, skyGradient);
        input.add(k);

        skyGradient = new ArrayList<GradientPoint>();
        p = new GradientPoint(0x51423, 0);
        skyGradient.add(p);

        p = new GradientPoint(0xa2341, 84);
        skyGradient.add(p);

        p = new GradientPoint(0x19285e, 168);
        skyGradient.add(p);

        p = new GradientPoint(0x9b3737, 255);
        skyGradient.add(p);

        k = new Keyframe(-6, skyGradient);
        input.add(k);

        
        skyGradient = new ArrayList<GradientPoint>();
        p = new GradientPoint(0x13764, 0);
        skyGradient.add(p);

        p = new GradientPoint(0x204664, 96);
        skyGradient.add(p);

        p = new GradientPoint(0x204664, 96);
        skyGradient.add(p);

        p = new GradientPoint(0xf9825f, 255);
        skyGradient.add(p);

        k = new Keyframe(-1, skyGradient);
        input.add(k);

         
        skyGradient = new ArrayList<GradientPoint>();
        p = new GradientPoint(0x486e95, 0);
        skyGradient.add(p);

        p = new GradientPoint(0xf59363, 255);
        skyGradient.add(p);

        p = new GradientPoint(0xf59363, 255);
        skyGradient.add(p);

        k = new Keyframe(3, skyGradient);
        input.add(k);

        // From key 6 onward, each gradient has only a stop at 0 and a stop at 255.
        skyGradient = new ArrayList<GradientPoint>();
        p = new GradientPoint(0x55ab4, 0);
        skyGradient.add(p);

        p = new GradientPoint(0x87c3c3, 255);
        skyGradient.add(p);

        k = new Keyframe(6, skyGradient);
        input.add(k);

        skyGradient = new ArrayList<GradientPoint>();
        p = new GradientPoint(0x669cb, 0);
        skyGradient.add(p);

        p = new GradientPoint(0x90d8ff, 255);
        skyGradient.add(p);

        k = new Keyframe(25, skyGradient);
        input.add(k);

        // The list is turned into the array form that the GradientInterpolator constructor takes.
        return input.toArray(new Keyframe[input.size()]);
        
    }
}
