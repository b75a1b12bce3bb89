/*
 * Computes horizontal positions of the sun and moon, the moon phase, a rising flag and a position
 * angle for one observer and instant. setTime feeds a shared JulianDate. compute then reads its
 * day number and runs each body through MoonSunPositions, EclipticPoint.toEquatorial and
 * EquatorialPoint.toHorizontal, reusing scratch points, and fills the one SunMoonInfo it owns. The
 * rising flag and the position angle are cached and are recomputed only after setTime sees a new
 * day index.
 */
package rs.lib.mp.astro;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.Crashlytics;

public final class AstroCalculator {
    public static final Companion companion = new Companion(null);
    /**
     * Scratch points that compute fills for the sun and then overwrites for the moon, so after a
     * call they hold moon values.
     */
    private final EclipticPoint ecliptic;
    private final EquatorialPoint equatorial;
    private final HorizontalPoint horizontal;

    /**
     * Every compute call returns this same object, so a caller that keeps it sees later calls
     * overwrite its values.
     */
    public SunMoonInfo info;
    private boolean angleValid;
    private boolean moonRising;
    private double angle;
    private int dayNumber;
    private final JulianDate julianDate = new JulianDate(0);

    /**
     * Gets the phase value one day later by adding one to the day-of-month field, invalidating so
     * getJulianDay recomputes, and then subtracting one from the bumped value to restore it. The
     * second invalidate makes later reads rebuild the day number for the original instant.
     */
    private final double computeIlluminatedFraction() {
        this.julianDate.invalidate();
        this.julianDate.setCenturyOffset(1 + this.julianDate.getSiderealHint());
        double julianDay = this.julianDate.getJulianDay();
        EclipticPoint sunPoint = new EclipticPoint(0.0, 0.0);
        MoonSunPositions.computeSunPosition(julianDay, sunPoint);
        EclipticPoint moonPoint = new EclipticPoint(0.0, 0.0);
        MoonSunPositions.computeMoonPosition(julianDay, moonPoint);
        double difMoonSunLatitude = sunPoint.latitude - moonPoint.latitude;
        this.julianDate.setCenturyOffset(-1 + this.julianDate.getSiderealHint());
        this.julianDate.invalidate();
        return (1.0 + Math.cos(Math.PI - difMoonSunLatitude)) / 2;
    }

    /**
     * Allocates fresh points on each call and runs computeSunPosition at the cached day number, so
     * it leaves the scratch fields and info untouched.
     */
    public final HorizontalPoint getMoonHorizontal(GeoPoint earth) {
        double julianDay = this.julianDate.getJulianDay();
        EclipticPoint ecl = new EclipticPoint(0.0, 0.0);
        MoonSunPositions.computeSunPosition(julianDay, ecl);
        EquatorialPoint eq = new EquatorialPoint(0.0, 0.0);
        ecl.toEquatorial(eq);
        HorizontalPoint hz = new HorizontalPoint(0.0, 0.0);
        Intrinsics.checkNotNull(earth);
        eq.toHorizontal(earth, julianDay, hz);
        return hz;
    }

    /**
     * Zero is rejected: it is reported to Crashlytics and leaves all state unchanged. A new day
     * index clears the cached rising flag and position angle, so the next compute refreshes them.
     */
    public final void setTime(long gmt) {
        if (gmt == 0) {
            Crashlytics.Companion.exception(new IllegalStateException("gmt is NaN, skipped"));
            return;
        }
        this.julianDate.setTimeMillis(gmt);
        if (this.dayNumber != this.julianDate.getDayIndex()) {
            this.dayNumber = this.julianDate.getDayIndex();
            this.angleValid = false;
            this.angle = Float.NaN;
        }
    }

    /**
     * Call setTime first: until JulianDate.setTimeMillis runs, its cache holds 0.0, which is not
     * NaN, so getJulianDay returns 0.
     */
    public final SunMoonInfo compute(GeoPoint earthPosition) {
        Intrinsics.checkNotNullParameter(earthPosition, "earthPosition");
        double julianDay = this.julianDate.getJulianDay();
        MoonSunPositions.computeSunPosition(julianDay, this.ecliptic);
        double el = this.ecliptic.latitude;

        this.ecliptic.toEquatorial(this.equatorial);
        this.equatorial.toHorizontal(earthPosition, julianDay, this.horizontal);
        this.info.sunPosition.azimuth = this.horizontal.azimuth;
        this.info.sunPosition.altitude = this.horizontal.altitude;
        double sra = this.equatorial.rightAscension;
        double sdec = this.equatorial.declination;

        MoonSunPositions.computeMoonPosition(julianDay, this.ecliptic);
        double ml = this.ecliptic.latitude;
        this.ecliptic.toEquatorial(this.equatorial);
        this.equatorial.toHorizontal(earthPosition, julianDay, this.horizontal);
        this.info.moonPosition.azimuth = this.horizontal.azimuth;
        this.info.moonPosition.altitude = this.horizontal.altitude;
        double mra = this.equatorial.rightAscension;
        double mdec = this.equatorial.declination;
        double dml = el - ml;
        // Maps the difference into [0, 1]: 0 gives (1 + cos π) / 2 = 0, π/2 gives 0.5, and π gives
        // 1.
        double phase = (1.0 + Math.cos(Math.PI - dml)) / 2;
        if (!this.angleValid) {
            this.angleValid = true;
            // True when the value one day later is larger than the current phase, so the
            // illuminated part is growing.
            this.moonRising = computeIlluminatedFraction() > phase;
        }
        if (Double.isNaN(this.angle)) {
            // atan2 of the two bodies' right ascensions and declinations, scaled to degrees within
            // (-180, 180].
            double angle = Math.atan2(Math.cos(sdec) * Math.sin(sra - mra), (Math.sin(sdec) * Math.cos(mdec)) - ((Math.cos(sdec) * Math.sin(mdec)) * Math.cos(mra - sra))) / Math.PI * 180;
            this.angle = angle;
        }
        this.info.phase = phase;
        this.info.visible = this.moonRising;
        this.info.positionAngle = this.angle;
        return this.info;
    }

    public AstroCalculator() {
        this.info = new SunMoonInfo();
        this.ecliptic = new EclipticPoint(0.0, 0.0);
        this.equatorial = new EquatorialPoint(0.0, 0.0);
        this.horizontal = new HorizontalPoint(0.0, 0.0);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
