/*
 * Mutable result holder that AstroCalculator refills in place; phase starts at 0.5 and visible
 * starts as true.
 */
package rs.lib.mp.astro;

public final class SunMoonInfo {
    public HorizontalPoint sunPosition = new HorizontalPoint(0.0, 0.0);

    public HorizontalPoint moonPosition = new HorizontalPoint(0.0, 0.0);

    public double phase = 0.5;

    public double positionAngle;

    public boolean visible = true;
}
