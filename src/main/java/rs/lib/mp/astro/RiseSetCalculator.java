/*
 * Finds the rise and set times of the sun or moon for one local day, in hours from local midnight,
 * with all the work done in the constructor. It samples the sine of altitude at whole hours from 0
 * to 24 through altitudeAt and subtracts the event's horizon value. It then fits a parabola to
 * each consecutive two-hour window to find the crossings. The companion formats a found time as
 * "HH MM" text or as calendar millis, and the getters return 0 or "none" when that event's flag
 * stayed false.
 */
package rs.lib.mp.astro;

import java.util.Calendar;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.time.CalendarWrapper;
import rs.lib.mp.time.TimeUtil;

public final class RiseSetCalculator {
    public static final Companion formatter = new Companion(null);

    /**
     * Hours from the start of the local day; they stay 0.0 when nothing is found, so the found
     * flags decide what the formatters report.
     */
    private double riseTime;
    private double setTime;

    private boolean riseFound;
    private boolean setFound;

    public final double getRiseTime() {
        return this.riseTime;
    }

    public final long getRiseMillis() {
        return riseFound ? formatter.millis(riseTime) : 0;
    }

    public final double getSetTime() {
        return this.setTime;
    }

    public final String formatSet() {
        return setFound ? formatter.text(setTime) : "none";
    }

    public final long getSetMillis() {
        return setFound ? formatter.millis(setTime) : 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("rise  ");
        sb.append(this.formatRise());
        sb.append("\n");

        sb.append("set  ");
        sb.append(this.formatSet());
        return sb.toString();
    }

    public RiseSetCalculator(GeoPoint earth, long gmt, double tzHours, String eventId) {
        Intrinsics.checkNotNullParameter(earth, "earth");
        Intrinsics.checkNotNullParameter(eventId, "eventId");

        JulianDate julianDate = new JulianDate(gmt);
        double julianDay = julianDate.getJulianDay();

        double lat1 = AngleUtil.degreesToRadians(earth.getLatitude());
        double lw1 = AngleUtil.degreesToRadians(earth.getLongitude());
        double sinPhi = Math.sin(lat1);
        double cosPhi = Math.cos(lat1);

        double tzDay = tzHours / 24;
        // Start of the local day on the day-number scale: tzHours 3 gives tzDay 0.125, so 100.95
        // becomes floor(101.075) − 0.125 = 100.875.
        double day = Math.floor(julianDay + tzDay) - tzDay;
        double s0 = altitudeAt(eventId, day, 0, lw1, cosPhi, sinPhi) - HorizonAltitude.forEvent(eventId);

        riseFound = false;
        setFound = false;

        // fits a parabola through the samples at hours i - 1, i and i + 1 and looks for its zeros
        for (int i = 1; i != 25; i += 2) {
            double s1 = altitudeAt(eventId, day, i, lw1, cosPhi, sinPhi) - HorizonAltitude.forEvent(eventId);
            double s2 = altitudeAt(eventId, day, i + 1, lw1, cosPhi, sinPhi) - HorizonAltitude.forEvent(eventId);
            // The parabola through (-1, s0), (0, s1) and (1, s2) is qa x² + qb x + s1, with vertex
            // (xe, ye). For s0 = -0.3, s1 = 0.1 and s2 = 0.3 this gives qa = -0.1, qb = 0.3 and
            // disc = 0.13, with roots -0.303 and 3.303. Only the first root lies in [-1, 1].
            double qa = 0.5 * (s2 + s0) - s1;
            double qb = 0.5 * (s2 - s0);
            double xe = (-qb) / (qa + qa);
            double ye = ((qa * xe) + qb) * xe + s1;
            double disc = (qb * qb) - ((4.0 * qa) * s1);
            double x1 = 0;
            double x2 = 0;

            double roots;
            if (disc >= 0) {
                double dx = (0.5 * Math.sqrt(disc)) / Math.abs(qa);
                x1 = xe - dx;
                x2 = xe + dx;
                roots = 0.0;
                if (Math.abs(x1) <= 1) {
                    roots = 0.0 + 1.0;
                }

                if (Math.abs(x2) <= 1) {
                    roots += 1.0;
                }

                // When x1 falls before the window, x1 takes x2's value, so the single-root case
                // below reads the root inside the window.
                if (x1 < (double) -1) {
                    x1 = x2;
                    x2 = x1;
                }
            } else {
                roots = 0.0;
            }

            // One crossing: starting below the horizon value means rising, otherwise setting. In
            // the example above, s0 < 0 makes the root a rise at i − 0.303, and a later window can
            // overwrite it until both times are found.
            if (roots == 1.0) {
                if (s0 < 0) {
                    riseTime = i + x1;
                    this.riseFound = true;
                } else {
                    setTime = i + x1;
                    this.setFound = true;
                }
            }

            if (roots == 2) {
                // Two crossings: a vertex below zero means the curve dips, so the set comes first
                // (x1) and the rise second (x2).
                if (ye < 0) {
                    riseTime = i + x2;
                    setTime = i + x1;
                } else {
                    riseTime = i + x1;
                    setTime = i + x2;
                }
                riseFound = true;
                setFound = true;
            }

            if (riseFound && setFound) {
                break;
            }
            // Each window's last sample becomes the next window's first, so after hour 0 each hour
            // is computed only once.
            s0 = s2;
        }
    }

    private final String formatRise() {
        return riseFound ? formatter.text(riseTime) : "none";
    }

    /**
     * Returns sin(altitude) = sinφ sinδ + cosφ cosδ cos H at hour/24 days after jd. An eventId of
     * "moonRiseSet" picks the moon, and any other value picks the sun.
     */
    private final double altitudeAt(String eventId, double jd, int hour, double lw, double cosPhi, double sinPhi) {
        double t = jd + (double) hour / 24;
        EclipticPoint coords = new EclipticPoint(0.0, 0.0);
        if (Intrinsics.areEqual("moonRiseSet", eventId)) {
            MoonSunPositions.computeMoonPosition(t, coords);
        } else {
            MoonSunPositions.computeSunPosition(t, coords);
        }
        EquatorialPoint eq = new EquatorialPoint(0.0, 0.0);
        coords.toEquatorial(eq);
        double ra = eq.rightAscension;
        double dec = eq.declination;
        double HA = (JulianDate.companion.siderealTime(t) + lw) - ra;
        double alt = (sinPhi * Math.sin(dec)) + ((cosPhi * Math.cos(dec)) * Math.cos(HA));
        return alt;
    }

    public static final class Companion {
        private Companion() {
        }

        private final long millis(double hours) {
            // Rounds to the nearest minute, and the 1e-05 nudge keeps a value that is just under a
            // whole minute from truncating down. Negative hours are taken as absolute values.
            double floor = Math.floor(hours * 60 + 0.5);
            double abs = Math.abs(floor / 60 + 1e-05);
            int hour = (int) abs;
            CalendarWrapper calendar = TimeUtil.createCalendar();
            calendar.clear();
            // Set on a reset calendar, so the millis depend on TimeUtil's calendar.
            calendar.set(Calendar.HOUR, hour);
            calendar.set(Calendar.MINUTE, (int) ((abs - hour) * 60));
            return calendar.getTimeInMillis();
        }

        private final String text(double hours) {
            double floor = Math.floor(hours * 60 + 0.5);
            double abs = Math.abs(floor / 60 + 1e-05);
            int hour = (int) abs;
            // For 4.697 hours, floor(282.32) = 282 minutes, giving hour 4 and minute 42, which
            // prints as "04 42".
            int minute = (int) ((abs - hour) * 60);
            String hourText = hour < 10 ? "0" + hour : "" + hour;
            String minuteText = minute < 10 ? "0" + minute : "" + minute;
            return hourText + " " + minuteText;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
