/*
 * Computes angle pairs for the sun and moon from a day number and writes them into EclipticPoint
 * objects supplied by the caller. Both methods use T, the day offset from 51544.5 divided by
 * 36525, and AngleUtil.fraction to reduce turns before scaling by 2π. The in-plane angle goes into
 * latitude and the out-of-plane angle into longitude, which is the layout that
 * EclipticPoint.toEquatorial reads.
 */
package rs.lib.mp.astro;

import kotlin.jvm.internal.Intrinsics;

public final class MoonSunPositions {
    public static final MoonSunPositions INSTANCE;

    private MoonSunPositions() {
    }

    private final double moonLongitude(double julianDay) {
        double T = (julianDay - 51544.5) / 36525.0;
        AngleUtil al = AngleUtil.INSTANCE;
        // fraction keeps what remains after truncation toward zero, so fraction(1.25) × 2π = π/2,
        // and negative inputs give negative angles.
        double M = al.fraction(0.993133 + 99.997361 * T) * 6.283185307179586;
        double L = al.fraction(0.7859453 + M / 6.283185307179586 + (6191.2 * T + 72.0 * Math.sin(2.0 * M) + 6893.0 * Math.sin(M)) / 1296000.0) * 6.283185307179586;
        return L;
    }

    public static final EclipticPoint computeSunPosition(double julianDay, EclipticPoint ep) {
        Intrinsics.checkNotNullParameter(ep, "ep");
        // Longitude 0 sends toEquatorial down its shortcut branch.
        ep.longitude = 0.0;
        ep.latitude = MoonSunPositions.INSTANCE.moonLongitude(julianDay);
        return ep;
    }

    public static final EclipticPoint computeMoonPosition(double julianDay, EclipticPoint ep) {
        Intrinsics.checkNotNullParameter(ep, "ep");

        double T = (julianDay - 51544.5) / 36525.0;
        AngleUtil al = AngleUtil.INSTANCE;
        double L0 = al.fraction(0.606433 + 1336.855225 * T);

        double dMoon = al.fraction(0.374897 + 1325.55241 * T) * 6.283185307179586;
        double sDM = al.fraction(0.993133 + 99.997361 * T) * 6.283185307179586;

        double D = al.fraction(0.827361 + 1236.853086 * T) * 6.283185307179586;

        double F = al.fraction(0.259086 + 1342.227825 * T) * 6.283185307179586;

        // periodic terms in arc seconds
        double d3 = 412 * Math.sin(2 * F);
        double dLo = 22640 * Math.sin(dMoon) - 4586 * Math.sin(dMoon - 2 * D) + 2370 * Math.sin(2 * D)
                + 769 * Math.sin(2 * dMoon) - 668 * Math.sin(sDM) - d3 - 212 * Math.sin(2 * dMoon - 2 * D)
                - 206 * Math.sin((dMoon + sDM) - 2 * D) + 192 * Math.sin(dMoon + 2 * D) - 165 * Math.sin(sDM - 2 * D)
                - 125 * Math.sin(D) - 110 * Math.sin(dMoon + sDM) + 148 * Math.sin(dMoon - sDM)
                - 55 * Math.sin((2 * F) - (2 * D));

        // Dividing arc seconds by 206264.8062, which is 180 × 3600 / π, gives radians.
        double S = F + (d3 + dLo + 541 * Math.sin(sDM)) / 206264.8062;
        double H = F - 2 * D;
        double N = -526 * Math.sin(H) + 44 * Math.sin(dMoon + H) - 31 * Math.sin(H - dMoon) - 23 * Math.sin(sDM + H)
                + 11 * Math.sin(H - sDM) - 25 * Math.sin(F - 2 * dMoon) + 21 * Math.sin(F - dMoon);

        ep.longitude = (Math.sin(S) * 18520.0 + N) / 206264.8062;
        // Dividing dLo by 1,296,000 (360 × 3600 arc seconds per turn) turns it into turns before
        // fraction and the 2π scaling.
        ep.latitude = al.fraction(L0 + dLo / 1296000.0) * 6.283185307179586;

        return ep;
    }

    static {
        INSTANCE = new MoonSunPositions();
    }
}
