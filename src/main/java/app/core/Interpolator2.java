/*
 * Piecewise-linear lookup over keyframes: setInput splits keyframes into parallel time and value
 * lists, and get finds the pair of neighbouring times around x and hands the fraction between them
 * to doInterpolate, which subclasses such as FloatInterpolator override. get starts from the
 * cached myIndex and walks left or right from there, saving where it stopped, so nearby successive
 * lookups take few steps.
 */
package app.core;

import rs.lib.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;

public class Interpolator2 {

    protected ArrayList<Float> myXVector;
    protected ArrayList<Object> myYVector;
    protected int myIndex;

    public Interpolator2(Keyframe[] input) {
        if(input != null)setInput(input);
    }

    public static void sort(ArrayList<Float> x) {
        Collections.sort(x, (f1, f2) -> CommonUtils.compareFloats(f1, f2));
    }

    /**
     * Below the first time, or at or past the last, the end value is returned unchanged. With
     * times 0, 10, 20 and values 0, 100, 200 in a FloatInterpolator, get(15) ends with x1 10, x2
     * 20, u 0.5 and returns 150; get(25) returns 200.
     */
    public final Object get(float x) {
        int index = myIndex;
        float x1 = myXVector.get(index);

        // step left while x is below the current key
        while (x < x1) {
            if (index == 0) {
                return myYVector.get(index);
            }
            else {
                index--;
                myIndex = index;
            }
            x1 = myXVector.get(index);
        }

        // go right to get interval with proper xmax
        int Nmax = myXVector.size();
        float x2 = x1;
        while (x >= x1) {
            index++;
            if (index == Nmax)
                return myYVector.get(index - 1);
            else {
                x2 = myXVector.get(index);
                x1 = x2;
                myIndex = index - 1;
            }
        }

        x1 = myXVector.get(index - 1);
        Object y1 = myYVector.get(index - 1);
        Object y2 = myYVector.get(index);
        // u lies in [0, 1) because the right walk stops at the first time greater than x.
        float u = (x - x1) / (x2 - x1); // normalize
        return doInterpolate(u, y1, y2);
    }

    // subclasses provide the interpolation
    protected Object doInterpolate(float u, Object value1, Object value2) {
        // throw null raises a NullPointerException, so the base class only works through an
        // override.
        throw null;
    }

    public final ArrayList<Float> getXVector() {
        return myXVector;
    }

    public final ArrayList<Object> getYVector() {
        return myYVector;
    }

    public final void setInput(Keyframe[] input) {
        myXVector = new ArrayList();
        myYVector = new ArrayList();

        for (int i=0; i<input.length; i++) {
            Keyframe kf = input[i];
            myXVector.add(kf.time);
            myYVector.add(kf.value);
        }

        // An empty input leaves myIndex 0 and makes get fail on its first list read; get's walk
        // assumes times ascend, which setInput does not reorder.
        myIndex = myXVector.size() / 2;
    }
}
