/*
 * Looks up a month and day for a given year in a fixed table and returns that day as milliseconds,
 * using a calendar from IsoDateFormat. Each table row holds a west and an east month-day.
 * getSwitchTime picks the row by the year's offset from a fixed base year and picks the column by
 * the west flag. Years outside the table fall back to a single fixed day.
 */
package yo.lib.mp.model.location;

import java.util.Calendar;

import rs.lib.mp.time.CalendarWrapper;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.IsoDateFormat;

public final class DaylightSavingRules {
    public static final DaylightSavingRules INSTANCE = new DaylightSavingRules();
    // one entry per year, starting with 2018
    private static final TransitionPeriod[] transitions = new TransitionPeriod[]{
            new TransitionPeriod(new MonthDay(4, 1), new MonthDay(4, 8)),
            new TransitionPeriod(new MonthDay(4, 21), new MonthDay(4, 28)),
            new TransitionPeriod(new MonthDay(4, 12), new MonthDay(4, 19)),
            new TransitionPeriod(new MonthDay(4, 4), new MonthDay(5, 2)),
            new TransitionPeriod(new MonthDay(4, 17), new MonthDay(4, 24)),
            new TransitionPeriod(new MonthDay(4, 9), new MonthDay(4, 16)),
            new TransitionPeriod(new MonthDay(3, 31), new MonthDay(5, 5)),
            new TransitionPeriod(new MonthDay(4, 20), new MonthDay(4, 20)),
            new TransitionPeriod(new MonthDay(4, 5), new MonthDay(4, 12)),
            new TransitionPeriod(new MonthDay(3, 28), new MonthDay(5, 2)),
            new TransitionPeriod(new MonthDay(4, 16), new MonthDay(4, 16)),
            new TransitionPeriod(new MonthDay(4, 1), new MonthDay(4, 8)),
            new TransitionPeriod(new MonthDay(4, 21), new MonthDay(4, 28)),
            new TransitionPeriod(new MonthDay(4, 13), new MonthDay(4, 13)),
            new TransitionPeriod(new MonthDay(3, 28), new MonthDay(5, 2)),
            new TransitionPeriod(new MonthDay(4, 17), new MonthDay(4, 24)),
            new TransitionPeriod(new MonthDay(4, 9), new MonthDay(4, 9)),
            new TransitionPeriod(new MonthDay(3, 25), new MonthDay(4, 29)),
            new TransitionPeriod(new MonthDay(4, 13), new MonthDay(4, 20)),
            new TransitionPeriod(new MonthDay(4, 5), new MonthDay(4, 5)),
            new TransitionPeriod(new MonthDay(4, 25), new MonthDay(4, 25)),
    };

    private DaylightSavingRules() { }

    public final long getSwitchTime(int year, boolean west) {
        CalendarWrapper result = IsoDateFormat.getCalendar();
        CalendarWrapper tmpCal = IsoDateFormat.getCalendar();
        tmpCal.clear();
        tmpCal.setTime(Clock.now());
        int index = year - 2018;
        // The table has 21 rows, so valid offsets are 0 to 20. A year before the base gives a
        // negative index and a year past the end exceeds the bound; both reach the fallback.
        if (index >= 0 && index <= transitions.length - 1) {
            TransitionPeriod period = transitions[index];
            // Example: offset 2 with west true picks MonthDay(4, 12), so MONTH becomes 3 and
            // DAY_OF_MONTH becomes 12. With west false, the same row gives month 4, day 19.
            MonthDay monthDay = west ? period.getWest() : period.getEast();
            // Calendar.MONTH is 0-based, so table months are shifted down by one.
            result.set(Calendar.MONTH, monthDay.getMonth() - 1);
            result.set(Calendar.DAY_OF_MONTH, monthDay.getDay());
            // Only month and day are set. The year, time of day and zone are whatever
            // getCalendar() returned; the year argument only selects the row.
            return result.getTimeInMillis();
        }
        // fallback: April 16
        result.set(Calendar.MONTH, Calendar.APRIL);
        result.set(Calendar.DAY_OF_MONTH, 16);
        return result.getTimeInMillis();
    }

    /**
     * The month is stored 1-based, as written in the table; getSwitchTime converts it.
     */
    private static final class MonthDay {
        private final int day;
        private final int month;

        /**
         * Takes the month first, then the day.
         */
        public MonthDay(int month, int day) {
            this.month = month;
            this.day = day;
        }

        public final int getDay() {
            return day;
        }

        public final int getMonth() {
            return month;
        }
    }

    private static final class TransitionPeriod {
        private final MonthDay east;
        private final MonthDay west;

        /**
         * West comes first, matching the first column of the table.
         */
        public TransitionPeriod(MonthDay west, MonthDay east) {
            this.west = west;
            this.east = east;
        }

        public final MonthDay getEast() {
            return east;
        }

        public final MonthDay getWest() {
            return west;
        }
    }
}
