/*
 * Reads the alarm clock's scheduled rings from its content provider and turns each row into an
 * instance whose fields give a local Calendar time. The provider's authority comes from
 * ClockContentProvider; when none is set, getInstances returns an empty list and makes no query.
 */
package yo.alarm.lib.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One scheduled ring of an alarm, as the alarm clock's content provider lists them (table
 * "instances": year, month, day, hour, minutes).
 */
public final class AlarmInstance {
    public static final String YEAR = "year";
    public static final String MONTH = "month";
    public static final String DAY = "day";
    public static final String HOUR = "hour";
    public static final String MINUTES = "minutes";

    public int year;
    public int month;
    public int day;
    public int hour;
    public int minutes;

    /**
     * Each field goes straight into Calendar.set, so month follows Calendar's zero-based months.
     * Seconds and milliseconds are zeroed: hour 7 and minutes 30 give 07:30:00.000 in the default
     * time zone.
     */
    public Calendar getAlarmTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minutes, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Uri getContentUri() {
        return Uri.parse("content://" + ClockContentProvider.getAuthority() + "/instances");
    }

    /**
     * The instances the selection picks (all for a null selection); empty when the provider is
     * not there.
     */
    public static List<AlarmInstance> getInstances(ContentResolver resolver, String selection, String... selectionArgs) {
        List<AlarmInstance> result = new ArrayList<>();
        // Without an authority the URI would not name a provider, so the method returns before
        // building it.
        if (ClockContentProvider.getAuthority() == null) return result;
        // The projection's order fixes the column indices read below, from 0 for YEAR to 4 for
        // MINUTES. Arguments are passed only with a selection.
        Cursor cursor = resolver.query(getContentUri(), new String[]{YEAR, MONTH, DAY, HOUR, MINUTES}, selection,
                selection == null ? null : selectionArgs, null);
        // A null cursor, as when the query cannot be served, gives the empty list.
        if (cursor == null) return result;
        try {
            while (cursor.moveToNext()) {
                AlarmInstance instance = new AlarmInstance();
                instance.year = cursor.getInt(0);
                instance.month = cursor.getInt(1);
                instance.day = cursor.getInt(2);
                instance.hour = cursor.getInt(3);
                instance.minutes = cursor.getInt(4);
                result.add(instance);
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
