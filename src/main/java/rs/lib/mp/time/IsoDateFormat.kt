package rs.lib.mp.time

import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * GMT calendars and ISO 8601 text of them.
 */
object IsoDateFormat {
    private val GMT = TimeZone.getTimeZone("GMT")

    /**
     * A new GMT calendar at the current time.
     */
    @JvmStatic
    val calendar: CalendarWrapper
        get() = CalendarWrapper(GregorianCalendar(GMT, Locale.US).apply { timeInMillis = Clock.now() })

    /**
     * "yyyy-MM-ddTHH:mm:ss" of the calendar's time, without a zone letter.
     */
    fun formatDateTime(calendar: CalendarWrapper): String? {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        format.timeZone = GMT
        return format.format(calendar.timeInMillis)
    }
}
