/*
 * Holds the app's clock TimeFormat: a default built once at class load from the device's 24-hour
 * setting, and an optional custom format that overrides it. Setting a custom value that differs
 * from the current one fires the changed signal.
 */
package rs.lib.mp.time;

import android.text.format.DateFormat;

import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.AppContext;
import app.event.Signal;

public final class ClockFormat {
    public static final ClockFormat INSTANCE;

    public static Signal<Object> changed;
    public static Signal<Object> onChange;

    private static final TimeFormat defaultFormat;

    private static TimeFormat customFormat = null;

    private ClockFormat() {
    }

    public static final TimeFormat createDefaultFormat() {
        TimeFormat theFormat;

        // 24-hour devices get "H:mm:ss" and others get "h:mm:ss"; AppContext must supply a context
        // during static initialization.
        String formatString = DateFormat.is24HourFormat(AppContext.Companion.getContext()) ? "H:mm:ss" : "h:mm:ss";
        theFormat = TimeFormat.create(formatString);

        if (theFormat == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return theFormat;
    }

    public static final TimeFormat getFormat() {
        TimeFormat timeFormat = customFormat;
        return timeFormat != null ? timeFormat : defaultFormat;
    }

    public static final TimeFormat current() {
        return getFormat();
    }

    public static final void setFormat(TimeFormat value) {
        // Equal values, including two nulls, return without dispatching; setting null restores the
        // default.
        if (Intrinsics.areEqual(customFormat, value)) {
            return;
        }
        ClockFormat.customFormat = value;
        ClockFormat.changed.dispatch(null);
    }

    static {
        INSTANCE = new ClockFormat();
        changed = new Signal(false, 1, null);
        // onChange is the same Signal object as changed, so listeners on either name get every
        // dispatch.
        onChange = changed;
        defaultFormat = createDefaultFormat();
    }
}
