/*
 * Converts degrees to radians through a shared instance, so 180 gives π and 90 gives π/2.
 */
package rs.lib.mp.astro;

public final class AngleConverter {
    public static final AngleConverter INSTANCE;

    private AngleConverter() {
    }

    public final double toRadians(double angle) {
        return (angle * Math.PI) / 180;
    }

    static {
        INSTANCE = new AngleConverter();
    }
}
