/*
 * Gathers platform helpers: thread controllers from ControllerRegistry, calendar wrappers, the
 * wall clock and number formatting.
 */
package rs.lib.mp;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.deferred.ThreadController;
import rs.lib.mp.time.CalendarWrapper;

public final class PlatformUtils {
    private static final CoroutineScope scope = CoroutineScopeKt.MainScope();

    public static final ThreadController getSharedFactory() {
        // The shared controller is the registry's main one, while the default one comes from
        // ControllerRegistry.getController.
        return ControllerRegistry.INSTANCE.getMainController();
    }

    public static final ThreadController getDefaultFactory() {
        return ControllerRegistry.getController();
    }

    public static final CalendarWrapper createLocalCalendar() {
        // Uses the device's default time zone with the English locale, unlike createGmtCalendar,
        // which fixes the zone to GMT.
        return new CalendarWrapper(new GregorianCalendar(Locale.ENGLISH));
    }

    public static final CalendarWrapper createGmtCalendar() {
        return new CalendarWrapper(new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH));
    }

    public static final long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static final String formatDouble(double value, String format) {
        // Locale.US keeps the decimal separator a dot whatever the device locale, so "%.2f" with
        // 3.14159 gives "3.14"; the copied array is the varargs argument list.
        return String.format(Locale.US, format, Arrays.copyOf(new Object[]{Double.valueOf(value)}, 1));
    }

    public static final boolean isEnabled() {
        // Always true on this platform.
        return true;
    }
}
