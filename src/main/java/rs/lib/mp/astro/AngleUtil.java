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
        return (radians * (double) 180) / 3.141592653589793;
    }

    public static final double degreesToRadians(double degrees) {
        return (degrees * 3.141592653589793) / (double) 180;
    }

    public final double fraction(double value) {
        // The int cast truncates toward zero, so negative input gives a negative result:
        // fraction(-1.25) is -0.25.
        return value - ((double) ((int) value));
    }

    static {
        AngleUtil angleUtil = new AngleUtil();
        INSTANCE = angleUtil;
    }
}
