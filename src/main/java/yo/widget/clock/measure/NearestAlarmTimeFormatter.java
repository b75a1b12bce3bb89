/*
 * Finds the alarm instance with the earliest time through AlarmInstance.getInstances. It formats
 * that time as an abbreviated weekday plus hour and minute, following the device's 24-hour
 * setting. getNextAlarmTime returns null when the list is null or empty; the INSTANCE singleton
 * keeps no state.
 */
package yo.widget.clock.measure;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import yo.alarm.lib.provider.AlarmInstance;

public final class NearestAlarmTimeFormatter {
	public static final NearestAlarmTimeFormatter INSTANCE = new NearestAlarmTimeFormatter();

	private NearestAlarmTimeFormatter() {
	}

	/**
	 * Before API 18 fixed patterns are used; from 18 on, the locale's best arrangement of the same
	 * fields. The 12-hour form adds the am/pm marker.
	 */
	private final String formatAlarmTime(Context context, long time) {
		String bestPattern;
		String pattern;
		if (Build.VERSION.SDK_INT < 18) {
			String fixedPattern = "EE h:mm a";
			if (DateFormat.is24HourFormat(context)) {
				fixedPattern = "EE H:mm";
			}
			pattern = fixedPattern;
		} else {
			if (DateFormat.is24HourFormat(context)) {
				bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE H:mm");
			} else {
				bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE h:mm a");
			}
			pattern = bestPattern;
		}
		return DateFormat.format(pattern, new Date(time)).toString();
	}

	public final String getNextAlarmTime(Context context) {
		AlarmInstance nearest;
		ContentResolver contentResolver = context.getContentResolver();
		String[] selectionArgs = new String[1];
		selectionArgs[0] = null;
		List<AlarmInstance> alarms = AlarmInstance.getInstances(contentResolver, null, selectionArgs);
		String alarmTextString = null;
		if (!(alarms == null || alarms.isEmpty())) {
			nearest = null;
			for (AlarmInstance alarm : alarms){
				// Only a strictly earlier time replaces the current one, so among equal times the
				// first in list order wins.
				if(nearest == null || alarm.getAlarmTime().before(nearest.getAlarmTime()))
					nearest = alarm;

			}
			if (nearest != null) {
				Calendar alarmTime = nearest.getAlarmTime();
				alarmTextString = INSTANCE.formatAlarmTime(context, alarmTime.getTimeInMillis());
			}
		}
		return alarmTextString;
	}
}
