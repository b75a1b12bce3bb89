/*
 * Pairs a time with a season id and prints it as "MM.DD:season", or as just the season when time
 * is 0.
 */
package yo.lib.mp.model.location.season;

import rs.lib.mp.time.Clock;
import rs.lib.mp.time.TimeUtil;

public final class SeasonPoint {
	private long time;
	private String seasonId;

	public SeasonPoint(long time, String seasonId) {
		this.time = time;
		this.seasonId = seasonId;
	}

	public SeasonPoint(SeasonPoint item) {
		this.time = item.time;
		this.seasonId = item.seasonId;
	}

	/**
	 * Two-digit month from Clock.getMonth plus one, a dot, then the two-digit day; getMonth 1 with
	 * day 15 gives "02.15".
	 */
	private final String formatDate(long time) {
		return TimeUtil.formatTwoDigits(Clock.getMonth(time) + 1) + "." + TimeUtil.formatTwoDigits(Clock.getDayOfMonth(time));
	}

	public final long getTime() {
		return this.time;
	}

	public final String getSeasonId() {
		return this.seasonId;
	}

	@Override
	public String toString() {
		return (this.time != 0 ? formatDate(this.time) + ":" : "") + this.seasonId;
	}

}
