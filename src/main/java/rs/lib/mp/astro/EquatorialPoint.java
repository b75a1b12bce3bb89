/*
 * Turns right ascension and declination in radians, plus an observer's latitude and longitude in
 * degrees, into azimuth and altitude in degrees. The hour angle comes from JulianDate's sidereal
 * angle, and the observer's latitude then rotates the direction into horizon axes.
 */
package rs.lib.mp.astro;

import kotlin.jvm.internal.Intrinsics;

public final class EquatorialPoint {
    public double declination;
    public double rightAscension;

    public EquatorialPoint(double ra, double d) {
        this.rightAscension = ra;
        this.declination = d;
    }

    public final HorizontalPoint toHorizontal(GeoPoint earth, double julianDay, HorizontalPoint hp) {
        Intrinsics.checkNotNullParameter(earth, "earth");
        Intrinsics.checkNotNullParameter(hp, "hp");
        double theta0 = JulianDate.companion.siderealTime(julianDay);
        double latitude = AngleUtil.degreesToRadians(earth.getLatitude());
        double lw = AngleUtil.degreesToRadians(earth.getLongitude());
        double sinPhi = Math.sin(latitude);
        double cosPhi = Math.cos(latitude);
        // Hour angle in radians: sidereal angle plus observer longitude minus right ascension. It
        // needs no wrapping, because only its sine and cosine are used.
        double H = (theta0 + lw) - this.rightAscension;
        double cosDec = Math.cos(this.declination);
        double r1 = cosDec * Math.cos(H);
        double r2 = cosDec * Math.sin(H);
        double sinDec = Math.sin(this.declination);
        double r3 = sinDec;
        double x = (r1 * sinPhi) - (r3 * cosPhi);
        double y = r2;
        double z = (r1 * cosPhi) + (r3 * sinPhi);
        double azimuth = Math.atan2(y, x);
        if (azimuth > Math.PI) {
            azimuth -= Math.PI;
        } else {
            azimuth += Math.PI;
        }
        // atan2 over the horizontal norm keeps altitude within [-π/2, π/2], which becomes [-90,
        // 90] after conversion to degrees.
        double altitude = Math.atan2(z, Math.sqrt((x * x) + (y * y)));
        hp.azimuth = AngleUtil.radiansToDegrees(azimuth);
        hp.altitude = AngleUtil.radiansToDegrees(altitude);
        return hp;
    }
}
