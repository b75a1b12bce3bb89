/*
 * Immutable showcase row: a numeric id, a required timestamp string, a group count, a first-load
 * flag, a version-check timestamp and optional server JSON. LandscapeShowcaseQueries.getShowcase
 * returns these, and its insert takes the same six values in order.
 */
package app.landscape;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * @see LandscapeShowcaseQueries
 */
public final class LandscapeShowcase {
	private final long id;
	/**
	 * Stored as text, unlike the long versionCheckTimestamp; it is the only argument the
	 * constructor checks for null.
	 */
	private final String timestamp;
	private final long groupCount;
	/**
	 * No getter exposes this flag; it shows up only in toString, equals and hashCode.
	 */
	private final long isFirstLoad;
	private final long versionCheckTimestamp;
	private final String serverJson;

	public LandscapeShowcase(long id, String timestamp, long groupCount, long isFirstLoad, long versionCheckTimestamp, String serverJson) {
		Intrinsics.checkNotNullParameter(timestamp, "timestamp");
		this.id = id;
		this.timestamp = timestamp;
		this.groupCount = groupCount;
		this.isFirstLoad = isFirstLoad;
		this.versionCheckTimestamp = versionCheckTimestamp;
		this.serverJson = serverJson;
	}

	public final long getGroupCount() {
		return this.groupCount;
	}

	public final long getId() {
		return this.id;
	}

	public final String getServerJson() {
		return this.serverJson;
	}

	public final String getTimestamp() {
		return this.timestamp;
	}

	public final long getVersionCheckTimestamp() {
		return this.versionCheckTimestamp;
	}

	public String toString() {
		return StringsKt.trimMargin("\n  |Landscape_showcase [\n  |  id: " + this.id + "\n  |  timestamp: " + this.timestamp + "\n  |  group_count: " + this.groupCount + "\n  |  is_first_load: " + this.isFirstLoad + "\n  |  version_check_timestamp: " + this.versionCheckTimestamp + "\n  |  server_json: " + this.serverJson + "\n  |]\n  ", "|");
	}

	public boolean equals(Object obj) {
		if (this != obj) {
			if (obj instanceof LandscapeShowcase) {
				LandscapeShowcase other = (LandscapeShowcase) obj;
				if (this.id == other.id && Intrinsics.areEqual(this.timestamp, other.timestamp) && this.groupCount == other.groupCount && this.isFirstLoad == other.isFirstLoad && this.versionCheckTimestamp == other.versionCheckTimestamp && Intrinsics.areEqual(this.serverJson, other.serverJson)) {
					return true;
				}
			}

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Mixes the fields in declaration order with multiplier 31, reusing partial across steps. With
	 * id 1, timestamp "a", serverJson null and all other longs 0: 31, then (31+97)*31 = 3968, then
	 * 3968*961 = 3813248, then *31 = 118210688, plus 0 for the null serverJson.
	 */
	public int hashCode() {
		long value = this.id;
		int lastHash = 0;
		int result = (int)(value ^ value >>> 32) * 31;
		String text = this.timestamp;
		int partial;
		if (text != null) {
			partial = text.hashCode();
		} else {
			partial = 0;
		}

		result = (result + partial) * 31;
		value = this.groupCount;
		partial = (int)(value ^ value >>> 32);
		value = this.isFirstLoad;
		partial = (((result + partial) * 31 + (int)(value ^ value >>> 32)) * 31);
		value = this.versionCheckTimestamp;
		partial = (partial + (int)(value ^ value >>> 32)) * 31;
		text = this.serverJson;
		if (text != null) {
			lastHash = text.hashCode();
		}

		return partial + lastHash;
	}
}
