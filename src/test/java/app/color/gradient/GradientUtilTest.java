/*
 * Checks that getLinearAlphaColor, given a position past a gradient's last point, returns that
 * point's colour and alpha.
 */
package app.color.gradient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.color.ColorAlpha;

@RunWith(RobolectricTestRunner.class)
public class GradientUtilTest {

    /** A position past a gradient's last point, which ends below 255, takes that point's color. */
    @Test
    public void positionPastTheLastPointTakesItsColor() {
        ArrayList<GradientPoint> gradient = new ArrayList<>();
        gradient.add(new GradientPoint(0xff0000, 0, 1f));
        gradient.add(new GradientPoint(0x0000ff, 128, 0.5f));
        // Position 200 lies past the last point at 128, so the expected result is blue with alpha
        // 0.5, not a blend with the red point at 0.
        ColorAlpha color = GradientUtil.getLinearAlphaColor(gradient, 200, null);
        assertNotNull(color);
        assertEquals(0x0000ff, color.color);
        assertEquals(0.5f, color.alpha, 0f);
    }
}
