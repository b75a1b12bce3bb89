package rs.lib.mp.astro;

import kotlin.jvm.internal.Intrinsics;

public final class AngleUtil {
    public static final AngleUtil INSTANCE;

    private AngleUtil() {
    }

    public static final boolean isValidAzimuth(HorizontalPoint pos) {
        Intrinsics.checkNotNullParameter(pos, "pos");
        // Only checks the upper bound in degrees; any value below 180, including negatives,
        // passes.
        return pos.azimuth < 180;
    }

    public static final double radiansToDegrees(double radians) {
        return (radians * 180) / Math.PI;
    }

    public static final double degreesToRadians(double degrees) {
        return (degrees * Math.PI) / 180;
    }

    public final double fraction(double value) {
        // The int cast truncates toward zero, so negative input gives a negative result:
        // fraction(-1.25) is -0.25.
        return value - ((double) ((int) value));
    }

    /**
     * Whether a turn from one angle to another (radians in [0, 2pi), going down when backwards)
     * passes the given angle; the two ends themselves don't count.
     */
    public static final boolean isBetween(float from, float to, float angle, boolean backwards) {
        double full = 2 * Math.PI;
        double span = backwards ? from - to : to - from;
        double d = backwards ? from - angle : angle - from;
        span = ((span % full) + full) % full;
        d = ((d % full) + full) % full;
        return d > 0 && d < span;
    }

    static {
        INSTANCE = new AngleUtil();
    }
}
