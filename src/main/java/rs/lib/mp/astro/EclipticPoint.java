/*
 * Converts an angle pair into right ascension and declination by rotating its unit vector about
 * the x axis, using two fixed constants as a sine and cosine pair.
 */
package rs.lib.mp.astro;

import kotlin.jvm.internal.Intrinsics;

public final class EclipticPoint {
    public double latitude;
    public double longitude;

    public EclipticPoint(double lon, double lat) {
        this.longitude = lon;
        this.latitude = lat;
    }

    public final EquatorialPoint toEquatorial(EquatorialPoint ep) {
        double declination;
        double rightAscension;
        double r2;
        Intrinsics.checkNotNullParameter(ep, "ep");
        double obliquity = 0.3977771559;
        double cosObliquity = 0.917482062;
        // Shortcut for points written by computeSunPosition: with longitude 0 the general branch
        // has cl = 1 and r5 = 0, so both branches give the same result.
        if (this.longitude == 0.0) {
            double sa = Math.cos(this.latitude);
            double sb = Math.sin(this.latitude);
            double sd = sb * cosObliquity;
            double sc = Math.atan2(sd, sa);
            // atan2 returns values in (-π, π]; adding 2π moves negative values into [0, 2π), so
            // -π/2 becomes 3π/2.
            rightAscension = sc < 0 ? sc + 6.283185307179586 : sc;
            declination = Math.atan2(sb * obliquity, Math.sqrt((sa * sa) + (sd * sd)));
        } else {
            double cl = Math.cos(this.longitude);
            double r3 = cl * Math.cos(this.latitude);
            double r4 = cl * Math.sin(this.latitude);
            double r5 = Math.sin(this.longitude);
            double r6 = (r4 * cosObliquity) - (r5 * obliquity);
            r2 = Math.atan2(r6, r3);
            rightAscension = r2 < 0 ? r2 + 6.283185307179586 : r2;
            declination = Math.atan2((r4 * obliquity) + (r5 * cosObliquity), Math.sqrt((r3 * r3) + (r6 * r6)));
        }

        // Writes into the caller's ep and returns that same object, with no new allocation.
        ep.rightAscension = rightAscension;
        ep.declination = declination;
        return ep;
    }
}
