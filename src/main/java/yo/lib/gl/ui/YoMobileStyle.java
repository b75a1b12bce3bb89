/*
 * Exposes one mutable static Shadow shared by all callers. It is null until assigned.
 */
package yo.lib.gl.ui;

import rs.lib.gl.display.Shadow;

public class YoMobileStyle {
    public static Shadow shadow;
}
