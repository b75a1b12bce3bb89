/*
 * Looks up the color and alpha at a position within a gradient whose points are expected in
 * ascending ratio order over 0..255, writing the answer into a reusable ColorAlpha.
 */
package app.color.gradient;

import java.util.ArrayList;

import app.color.ColorAlpha;
import app.color.ColorUtil;
import app.core.DebugLog;

public class GradientUtil {

    /**
     * A null or empty cpa is logged and returns null. A null a is replaced by a new ColorAlpha;
     * otherwise a is filled and returned.
     */
    public static ColorAlpha getLinearAlphaColor(ArrayList<GradientPoint> cpa, float ratio, ColorAlpha a) {
        if (cpa == null) {
            DebugLog.logSevere("GradientUtil.getLinearAlphaColor(), cpa==null");
            DebugLog.logCurrentStack();
            return null;
        }
        if (ratio < 0 || ratio > 255) {
            DebugLog.logSevere("GradientUtil.getLinearValue(), ratio instanceof out of range, ratio=" + ratio);
            if (ratio < 0) ratio = 0;
            if (ratio > 255) ratio = 255;
        }

        if (cpa.size() == 0) {
            DebugLog.logSevere("GradientUtil.getLinearAlphaColor(), cpa.size=0");
            DebugLog.logCurrentStack();
            return null;
        }

        if (a == null)
            a = new ColorAlpha();

        GradientPoint colorPoint1 = cpa.get(0);
        // Positions before the first point take its color and alpha.
        if (ratio < colorPoint1.ratio) {
            a.color = cpa.get(0).color;
            a.alpha = cpa.get(0).alpha;
            return a;
        }

        if (cpa.size() == 1) {
            a.color = cpa.get(0).color;
            a.alpha = cpa.get(0).alpha;
            return a;
        }

        GradientPoint p1 = colorPoint1;
        GradientPoint p2 = null;
        // p2 stays null when no point reaches the requested ratio
        for (int i = 1; i < cpa.size(); i++) {
            p2 = cpa.get(i);
            if (p2.ratio >= ratio)
                break;
            p1 = p2;
            p2 = null;
        }
        // Positions past the last point take its color unchanged.
        if (p2 == null) {
            a.color = p1.color;
            a.alpha = p1.alpha;
            return a;
        }
        // Linear blend between the bracketing points: with points at 0 and 100 and ratio 25, r is
        // 0.25, so blue going from 0 to 255 becomes 63.
        float r = (ratio - p1.ratio) / (p2.ratio - p1.ratio);
        a.color = ColorUtil.interpolate(p1.color, p2.color, r);
        a.alpha = p1.alpha + (p2.alpha - p1.alpha) * r;
        return a;
    }

}
