/*
 * Builds display text for day length, sunrise and sunset from the sun rise and set times in the
 * model's day, using translated labels. Each function fails through checkNotNull when day has no
 * sunRiseSetTime.
 */
package yo.lib.model.location.moment

import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.time.Clock
import rs.lib.mp.time.ClockFormat
import rs.lib.mp.time.LandscapeImporter
import rs.lib.mp.time.TimeFormat

object MomentModelUtil {
    @JvmStatic
    fun formatDayLength(momentModel: MomentModel): String {
        var s = LocaleStrings.translate("Day Length")
        val sunRiseSetTime = checkNotNull(momentModel.day.sunRiseSetTime)
        val riseTime = sunRiseSetTime.getRiseMillis()
        val setTime = sunRiseSetTime.getSetMillis()
        if (Clock.isUnset(riseTime) || Clock.isUnset(setTime)) {
            s = s + " " + LocaleStrings.translate("Absent").toLowerCase()
        } else {
            // Converts both times to minutes after midnight, ignoring seconds; for example, rise
            // 6:30 gives 390 and set 19:45 gives 1185, so the length is 795 / 60 = 13.25 hours.
            var a: Float = Clock.getHour(riseTime).toFloat() * 60 + Clock.getMinutes(riseTime)
            var b: Float = Clock.getHour(setTime).toFloat() * 60 + Clock.getMinutes(setTime)
            // Sunset before sunrise means the day spans midnight
            if (b < a)
                // For example, rise 22:00 (1320) and set 2:00 (120) become 1560, giving (1560 -
                // 1320) / 60 = 4 hours.
                b += 24 * 60
            val v = (b - a) / 60
            var ftxt: String = LandscapeImporter.formatHours(v)
            s = s + " " + ftxt
        }
        return s
    }

    @JvmStatic
    fun formatSunrise(momentModel: MomentModel): String {
        var riseText: String
        val sunRiseSetTime = checkNotNull(momentModel.day.sunRiseSetTime)
        val riseTime = sunRiseSetTime.getRiseMillis()
        // Here a rise time of exactly zero millis is shown as the translated, lowercased "Absent".
        if (riseTime != 0L) {
            riseText = TimeFormat.format(ClockFormat.current(), riseTime, false, true, false)
        } else {
            riseText = LocaleStrings.translate("Absent").toLowerCase()
        }
        return LocaleStrings.translate("Sunrise") + " " + riseText
    }

    @JvmStatic
    fun formatSunset(momentModel: MomentModel): String {
        var setText: String
        val sunRiseSetTime = checkNotNull(momentModel.day.sunRiseSetTime)
        val setTime = sunRiseSetTime.getSetMillis()
        // A set time of exactly zero millis is likewise shown as "Absent".
        if (setTime != 0L) {
            setText = TimeFormat.format(ClockFormat.current(), setTime, false, true, false)
        } else {
            setText = LocaleStrings.translate("Absent").toLowerCase()
        }
        return LocaleStrings.translate("Sunset") + " " + setText
    }
}
