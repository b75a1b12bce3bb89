/*
 * Orders items by timeMillis after casting each to TimeMoment; any other type throws
 * ClassCastException.
 */
package app.radar.tile

import java.util.Comparator

class SortKeyComparator<T> : Comparator<T> {
	override fun compare(t1: T, t2: T): Int {
		var t1 = t1 as TimeMoment
		var t2 = t2 as TimeMoment
		return compareValues(t1.timeMillis, t2.timeMillis)
	}

}
