/*
 * Holds fixed millisecond timestamps built by Clock.toMillis. NewYearMonitor compares the current
 * moment against them to bound the Christmas, New Year and summer windows.
 */
package yo.lib.gl.stage.landscape.monitors;

import rs.lib.mp.time.Clock;

public class NewYear {
    public static final long CHRISTMAS_END = Clock.toMillis(2009, 12, 26);
    public static final long CHRISTMAS_START = Clock.toMillis(2009, 12, 12);
    public static long AVERAGE_SUMMER_START = Clock.toMillis(2009, 6, 1);
    public static final long CIS_NY_END = Clock.toMillis(2010, 1, 15);
    public static final long NY_END = Clock.toMillis(2010, 1, 10);
    public static final long NY_START = Clock.toMillis(2009, 12, 29);
}
