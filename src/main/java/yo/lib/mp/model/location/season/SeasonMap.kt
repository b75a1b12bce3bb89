/*
 * Parses a slash-separated list of dated season entries into an ordered list of SeasonPoint values
 * and answers which season applies at a given moment. The constructor passes sourceText to parse,
 * which fills seasons. findSeasonIndex scans that list by day comparison, and getSeasonIndex
 * caches its answer per formatted date. getSeasonForTime picks whichever neighbour of a given
 * index is nearer in the calendar. The companion holds the season ids that parse checks each entry
 * against.
 */
package yo.lib.mp.model.location.season

import java.util.Calendar
import rs.lib.mp.Crashlytics as CrashReporter
import rs.lib.mp.Log2
import rs.lib.mp.QueueCache
import rs.lib.mp.time.Clock
import rs.lib.mp.time.IsoDateFormat
import rs.lib.mp.time.LandscapeImporter

class SeasonMap(private val sourceText: String?) {
    private var title: String? = null
    /**
     * Small date-keyed memo for getSeasonIndex, created on the first lookup.
     */
    private var cache: QueueCache? = null

    /**
     * Filled only by parse. Dated entries carry a millisecond time built from month and day, and
     * undated ones carry time 0.
     */
    var seasons: MutableList<SeasonPoint> = ArrayList()
        private set

    init {
        if (sourceText != null) parse(sourceText)
    }

    /**
     * Returns the index just before the first entry whose Clock.compareDays delta against moment
     * is negative, wrapping to the end. With four seasons, a first negative delta at i = 2 gives
     * 1, and one at i = 0 gives (-1 + 4) % 4 = 3. If no delta is negative, the last index 3 is
     * returned. NaN on an empty list becomes 0 once getSeasonIndex calls toInt().
     */
    private fun findSeasonIndex(moment: Long): Float {
        if (seasons.isEmpty()) {
            Log2.logSevere("SeasonMap.findSeasonIndex(), season sequence is empty")
            return Float.NaN
        }

        val count = seasons.size
        for (i in 0 until count) {
            val season = seasons[i]
            val delta = Clock.compareDays(moment, season.time, false)
            if (delta >= 0) continue
            val index = i - 1
            return ((index + seasons.size) % seasons.size).toFloat()
        }
        return (seasons.size - 1).toFloat()
    }


    /**
     * Rebuilt from the constructor text, so content from a later parse() call on this instance is
     * not carried into the copy.
     */
    fun copy(): SeasonMap = SeasonMap(sourceText)

    /**
     * Returns a copy of a neighbour of seasons[index]. With one entry, index must be 0 and that
     * entry comes back. With two entries, the previous one is always returned. Otherwise the
     * result is the neighbour whose date, moved into the year around moment, is fewer days away,
     * and ties go to the next one.
     */
    fun getSeasonForTime(index: Int, moment: Long): SeasonPoint? {
        if (seasons.isEmpty()) {
            Log2.logSevere("season sequence is empty")
            return null
        }
        if (seasons.size == 1) {
            return SeasonPoint(seasons[index])
        }
        val prevIndex = (index - 1 + seasons.size) % seasons.size
        val prevPoint = SeasonPoint(seasons[prevIndex])
        if (seasons.size == 2) {
            return prevPoint
        }
        val nextIndex = (index + 1) % seasons.size
        val nextPoint = SeasonPoint(seasons[nextIndex])

        val calendar = IsoDateFormat.calendar
        calendar.setTime(prevPoint.time)
        val prevMonth = calendar.get(Calendar.MONTH)
        calendar.setTime(nextPoint.time)
        val nextDay = calendar.get(Calendar.DAY_OF_MONTH)
        val nextMonth = calendar.get(Calendar.MONTH)

        // now set the previous season month for year of moment
        calendar.setTime(moment)
        // Only the previous point's month is used, together with moment's own day of month.
        // Example: moment 10 March, previous month December, next date 1 April. 10 December of the
        // same year gives a negative delta, so the year drops by one and prevDelta is about 90.
        // Next, 1 April of that earlier year is also negative, so the year rises again and
        // nextDelta is about 22, which means nextPoint is returned.
        calendar.set(Calendar.MONTH, prevMonth)
        var prevDelta = Clock.getDayDiff(moment, calendar.getTimeInMillis())
        if (prevDelta < 0) {
            // we need one year before
            val year = calendar.get(Calendar.YEAR)
            calendar.set(Calendar.YEAR, year - 1)
            prevDelta = Clock.getDayDiff(moment, calendar.getTimeInMillis())
        }
        // An out-of-range delta is only reported, and the comparison at the end still uses it.
        if (prevDelta < 0 || prevDelta > 366) {
            CrashReporter.recordException(IllegalStateException("unexpected prevDelta value, prevDelta=$prevDelta"))
        }

        // now set the next season date for year of moment
        calendar.set(Calendar.MONTH, nextMonth)
        calendar.set(Calendar.DAY_OF_MONTH, nextDay)
        var nextDelta = Clock.getDayDiff(calendar.getTimeInMillis(), moment)
        if (nextDelta < 0) {
            // we need one year after
            val year = calendar.get(Calendar.YEAR)
            calendar.set(Calendar.YEAR, year + 1)
            nextDelta = Clock.getDayDiff(calendar.getTimeInMillis(), moment)
        }
        if (nextDelta < 0 || nextDelta > 366) {
            Log2.logSevere("unexpected nextDelta value, nextDelta=$nextDelta")
        }
        return if (prevDelta < nextDelta) prevPoint else nextPoint
    }

    fun getSeasonIndex(moment: Long): Int {
        // Keyed by Clock.formatDate(moment), so moments on the same date share one entry. A cached
        // NaN counts as a miss and is recomputed.
        val cache = this.cache ?: QueueCache(2).also { this.cache = it }
        val date = checkNotNull(Clock.formatDate(moment))
        var result = Float.NaN
        val cachedSeason = cache.get(date)
        if (cachedSeason is Float) result = cachedSeason
        if (result.isNaN()) {
            result = findSeasonIndex(moment)
            if (cache.size() > 2) cache.removeFirst()
            cache.put(date, result)
        }

        return result.toInt()
    }

    /**
     * Each '/'-separated chunk has the form 'month.day:seasonId', and a lone chunk without a colon
     * is taken as a bare id with no date. Chunks with a missing colon, an unknown id, a missing
     * dot or a non-numeric month or day are logged and skipped. The list is cleared first, so
     * another call replaces the earlier content.
     */
    fun parse(text: String) {
        seasons.clear()
        val chunks = text.split("/")
        var seasonTime = 0L
        var index = 0
        for (tchunk in chunks) {
            var chunk = tchunk
            var columnIndex = chunk.indexOf(":")
            if (columnIndex == -1) {
                if (chunks.size == 1) {
                    columnIndex = 0
                } else {
                    Log2.logSevere("format error, column is missing, titem  $chunk")
                    continue
                }
            }
            val tdate: String?
            if (columnIndex == 0) {
                tdate = null
            } else {
                tdate = chunk.substring(0, columnIndex)
                chunk = chunk.substring(columnIndex + 1)
            }
            val seasonId = chunk
            if (!isValidSeasonId(seasonId)) {
                Log2.logSevere("seasonId is invalid, value: $seasonId")
                continue
            }
            if (tdate != null) {
                var dotIndex = tdate.indexOf(".")
                if (dotIndex == -1) {
                    Log2.logSevere("format error, dot is missing, tdate  $tdate")
                    continue
                }
                try {
                    val month = tdate.substring(0, dotIndex).toInt()
                    val day = tdate.substring(dotIndex + 1).toInt()
                    // month.day is placed into the year 2013
                    var time = (LandscapeImporter.daysBeforeMonth(month, 2013) + (day - 1)) * 86400000L
                    time += 1356998400891L + 7200000L
                    val point = SeasonPoint(time, seasonId)
                    // validate consistensy
                    if (seasonTime != 0L && Clock.getDayDiff(seasonTime, time) >= 0) index--
                    seasons.add(index, point)
                    index++
                    seasonTime = time
                }
                catch(e: NumberFormatException) {
                    Log2.logSevere("date format error, tdate  $tdate")
                    continue
                }
            } else {
                // Undated points are appended with time 0 and do not advance index.
                seasons.add(SeasonPoint(0, seasonId))
            }
        }
    }

    override fun toString(): String {
        val result = StringBuilder()
        if (title != null) result.append(title + ", ")
        for(season in seasons) {
            if (result.length > 0) result.append("/")
            result.append(season.toString())
        }
        return result.toString()
    }

    companion object {
        @JvmField
        val seasonIds = arrayListOf<String> ("winter", "spring", "summer", "autumn", "naked")

        /**
         * Exact, case-sensitive match against seasonIds.
         */
        fun isValidSeasonId(seasonId: String): Boolean {
            val index = seasonIds.indexOf(seasonId)
            return index != -1
        }

        @JvmField
        val seasonTitles = hashMapOf<String, String>(
            "winter" to "Winter",
            "spring" to "Spring",
            "summer" to "Summer",
            "autumn" to "Autumn",
            "naked" to "Naked"
        )

    }


}
