/*
 * Keeps a calendar breakdown of one instant and turns it into a continuous day number.
 * setTimeMillis splits epoch millis through Clock into year, month, day of month, hour and minute.
 * getJulianDay builds the number once and caches it, and the companion turns a day number into a
 * sidereal angle in radians. The day of month is stored in centuryOffset, and setCenturyOffset
 * does not clear the cache, so callers must then call invalidate.
 */
package rs.lib.mp.astro;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.time.Clock;

public final class JulianDate {
    public static final Companion companion = new Companion(null);
    private int dayOfMonthIndex;
    private double hour;
    private double minute;
    private int minuteIndex;
    private double month;
    private double second;
    private double year;
    private double centuryOffset;
    /**
     * NaN marks the cache as stale; the default 0.0 is not NaN, so getJulianDay returns 0 before
     * the first setTimeMillis.
     */
    private double cachedJulianDay;

    public final int getDayIndex() {
        return this.dayOfMonthIndex;
    }

    public final double getSiderealHint() {
        return this.centuryOffset;
    }

    public final double getJulianDay() {
        if (!Double.isNaN(this.cachedJulianDay)) {
            return this.cachedJulianDay;
        }
        double y = this.year;
        double m = this.month;
        // January and February count as months 13 and 14 of the previous year, so month 1 becomes
        // 13 and the year drops by one.
        if (m <= 2) {
            m += 12.0;
            y += -1.0;
        }
        double B = JulianDate.companion.truncate(y / 400.0) - JulianDate.companion.truncate(y / 100.0);
        double C = B + JulianDate.companion.truncate(y / 4.0) + (365.0 * y) - 679004.0;
        return this.cachedJulianDay = C + JulianDate.companion.truncate(306001.0 * (1 + m) / 10000.0) + this.centuryOffset + (this.hour + this.minute / 60.0) / 24.0;
    }

    public final void invalidate() {
        this.cachedJulianDay = Double.NaN;
    }

    public final void setCenturyOffset(double value) {
        this.centuryOffset = value;
    }

    public final void setTimeMillis(long millis) {
        // Calls within the same minute return at once and keep the cache; the calendar fields are
        // refreshed only when the day number changes.
        int minuteNumber = (int) (millis / 60000L);
        if (this.minuteIndex == minuteNumber) {
            return;
        }
        this.minuteIndex = minuteNumber;
        int dayNumber = (int) (millis / Clock.DAY_MS);
        if (this.dayOfMonthIndex != dayNumber) {
            this.dayOfMonthIndex = dayNumber;
            this.year = Clock.year(millis);
            this.month = Clock.getMonth(millis) + 1.0;
            this.centuryOffset = Clock.getDayOfMonth(millis);
        }
        this.hour = (double) (millis % Clock.DAY_MS / Clock.HOUR_MS);
        // Subtracts the whole hours in ms and divides the rest by 60,000 with long division: a day
        // remainder of 5,430,000 ms with hour 1 gives 1,830,000 / 60,000 = 30.
        this.minute = (double) ((long) (millis % Clock.DAY_MS - (this.hour * 3600000.0)) / 60000L);
        this.second = 0.0;
        this.cachedJulianDay = Float.NaN;
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(this.year);
        result.append("-");
        result.append(this.month);
        result.append("-");
        result.append(this.centuryOffset);

        result.append(" ");
        result.append(this.hour);
        result.append(" ");
        if (this.minute < 10) {
            result.append("0");
        }
        result.append(this.minute);
        String tmp = result.toString();
        Intrinsics.checkNotNullExpressionValue(tmp, "result.toString()");
        return tmp;
    }

    public static final class Companion {
        private Companion() {
        }

        private final double remainder(double a, double b) {
            // The result keeps the sign of a: remainder(90000, 86400) = 3600 and remainder(-3600,
            // 86400) = -3600.
            return b * (a / b - JulianDate.companion.truncate(a / b));
        }

        public final double siderealTime(double julianDay) {
            double jd0 = Math.floor(julianDay);
            double hj = julianDay - jd0;
            double tu0 = (jd0 - 51544.5) / 36525.0;
            double tu = (julianDay - 51544.5) / 36525.0;
            double gmst = tu0 * 8640184.812866 + 24110.54841 + hj * 86400.0 * 1.0027379093 + (0.093104 - 6.2E-6 * tu) * tu * tu;
            // 86,400 × 7.27220521664304E-5 equals 2π, so the seconds remainder maps to an angle
            // within (-2π, 2π).
            return (7.27220521664304E-5 * JulianDate.companion.remainder(gmst, 86400.0));
        }

        public final double truncate(double value) {
            // Rounds toward zero: 2.7 gives 2 and -2.7 gives -2.
            return value < 0 ? Math.ceil(value) : Math.floor(value);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public JulianDate(long millis) {
        // Zero skips setTimeMillis and leaves every field at its default.
        if (millis != 0) {
            setTimeMillis(millis);
        }
    }
}
