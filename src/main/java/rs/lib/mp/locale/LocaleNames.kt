/*
 * Builds translated day and month name lists on the first getter call and caches them until reset.
 * After a reset, the next getter rebuilds every list from the current LocaleStrings translations.
 * Short names are the first three characters of the long names. Two-letter day names are
 * translated separately and fall back to the short names. formatDate joins the day of month with a
 * two-letter day name.
 */
package rs.lib.mp.locale

import java.util.Calendar
import rs.lib.mp.Flags
import rs.lib.mp.time.IsoDateFormat

object LocaleNames {
    private val rawLongDays: Array<String> = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    private val rawLongMonths: Array<String> = arrayOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")
    private val rawTwoLetterDays: Array<String> = arrayOf("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa")
    /**
     * Getters return these shared mutable lists themselves, so an edit by one caller is seen by
     * all callers until the next rebuild.
     */
    private lateinit var longDayNames: MutableList<String>
    private lateinit var longMonthNames: MutableList<String>
    private lateinit var shortDayNames: MutableList<String>
    private lateinit var shortMonthNames: MutableList<String>
    private lateinit var twoLetterDayNames: MutableList<String>
    private var pendingInit = true


    @JvmStatic
    fun reset() {
        pendingInit = true
    }

    @JvmStatic
    fun getLongMonthNames(): MutableList<String> {
        ensureInitialized()
        return longMonthNames
    }

    @JvmStatic
    fun getLongDayNames(): MutableList<String> {
        ensureInitialized()
        return longDayNames
    }

    @JvmStatic
    fun getShortMonthNames(): MutableList<String> {
        ensureInitialized()
        return shortMonthNames
    }

    @JvmStatic
    fun getShortDayNames(): MutableList<String> {
        ensureInitialized()
        return shortDayNames
    }

    @JvmStatic
    fun getTwoLetterDayNames(): MutableList<String> {
        // Only this getter, and only when Flags.extraFlag is set, refuses to run before
        // LocaleStrings is initialized.
        if (Flags.extraFlag && !LocaleStrings.instance.isInitialized()) {
            throw RuntimeException("RsLocale is not set")
        }
        ensureInitialized()
        return twoLetterDayNames
    }

    @JvmStatic
    fun formatDate(millis: Long, languageCode: String): String {
        // This overwrites the time of the shared IsoDateFormat.calendar.
        val calendar = IsoDateFormat.calendar
        calendar.setTime(millis)
        val dateString = (calendar.get(Calendar.DAY_OF_MONTH)).toString()
        // A "ja" language code selects day-first order, e.g. "15 Mo" instead of "Mo 15".
        if (languageCode == "ja") {
            // DAY_OF_WEEK minus one indexes the Sunday-first list. For example, a value of 2 gives
            // index 1, which is "Mo" before translation.
            return dateString + " " + getTwoLetterDayNames()[calendar.get(Calendar.DAY_OF_WEEK) - 1]
        }
        return getTwoLetterDayNames()[calendar.get(Calendar.DAY_OF_WEEK) - 1] + " " + dateString
    }

    private fun initMonthNames() {
        longMonthNames = ArrayList()
        for (n in rawLongMonths) {
            longMonthNames.add(LocaleStrings.translate(n))
        }
    }

    private fun initLongDayNames() {
        longDayNames = ArrayList()
        for (n in rawLongDays) {
            val translation = LocaleStrings.translate(n)
            longDayNames.add(translation)
        }
    }

    private fun initShortMonthNames() {
        shortMonthNames = ArrayList<String>();
        val longNames = getLongMonthNames()
        for (longName in longNames) {
            // For example, "September" gives "Sep", while "May" is kept whole.
            val shortName = if (longName.length > 3) longName.substring(0, 3) else longName
            shortMonthNames.add(shortName)
        }
        if (shortMonthNames.size == 0) {
            throw RuntimeException("ourShortMonthNames.size() is 0, ourLongMonthNames.size()=" + longNames.size + ", locale=" + LocaleStrings.getLanguage())
        }
    }

    private fun initShortDayNames() {
        shortDayNames = ArrayList()
        val iterator: MutableIterator<String> = longDayNames.iterator()
        while (iterator.hasNext()) {
            // Like month names, day names of three characters or fewer are kept whole.
            shortDayNames.add(iterator.next().take(3))
        }
    }

    private fun initTwoLetterDayNames() {
        twoLetterDayNames = ArrayList<String>()
        for (n in rawTwoLetterDays) {
            twoLetterDayNames.add(LocaleStrings.translate(n))
        }
        // Each empty translation is replaced by the first two characters of the matching short day
        // name, for example "Monday" to "Mon" to "Mo". A short name of fewer than two characters
        // would make substring throw.
        for (i in shortDayNames.indices) {
            val dayName = shortDayNames[i]
            if (twoLetterDayNames[i] == "") {
                twoLetterDayNames[i] = dayName.substring(0, 2)
            }
        }
    }

    private fun ensureInitialized() {
        if (!pendingInit) {
            return
        }
        // Clearing the flag first lets initShortMonthNames call getLongMonthNames without
        // recursing. The call order matters because short lists derive from long ones and
        // two-letter names fall back to short day names.
        pendingInit = false
        initMonthNames()
        initShortMonthNames()
        initLongDayNames()
        initShortDayNames()
        initTwoLetterDayNames()
    }
}
