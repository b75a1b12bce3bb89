/*
 * Immutable row of a landscape group: a numeric id, group and showcase ids, and server and local
 * JSON strings, with the strings required non-null. LandscapeGroupQueries.selectAll yields these,
 * and its insert takes every value except the id.
 */
package app.landscape;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * @see LandscapeGroupQueries
 */
public final class LandscapeGroup {
	/**
	 * No getter exposes the id or serverJson; they take part only in toString, equals and
	 * hashCode.
	 */
	private final long id;
	private final long groupId;
	private final long showcaseId;
	private final String serverJson;
	private final String localJson;

	public LandscapeGroup(long id, long groupId, long showcaseId, String serverJson, String localJson) {
		Intrinsics.checkNotNullParameter(serverJson, "server_json");
		Intrinsics.checkNotNullParameter(localJson, "local_json");
		this.id = id;
		this.groupId = groupId;
		this.showcaseId = showcaseId;
		this.serverJson = serverJson;
		this.localJson = localJson;
	}

	public final long getGroupId() {
		return this.groupId;
	}

	public final String getLocalJson() {
		return this.localJson;
	}

	public final long getShowcaseId() {
		return this.showcaseId;
	}

	public String toString() {
		return StringsKt.trimMargin("\n  |Landscape_group [\n  |  id: " + this.id + "\n  |  group_id: " + this.groupId + "\n  |  showcase_id: " + this.showcaseId + "\n  |  server_json: " + this.serverJson + "\n  |  local_json: " + this.localJson + "\n  |]\n  ", "|");
	}

	public boolean equals(Object obj) {
		if (this != obj) {
			if (obj instanceof LandscapeGroup) {
				LandscapeGroup other = (LandscapeGroup) obj;
				if (this.id == other.id && this.groupId == other.groupId && this.showcaseId == other.showcaseId && Intrinsics.areEqual(this.serverJson, other.serverJson) && Intrinsics.areEqual(this.localJson, other.localJson)) {
					return true;
				}
			}

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Folds each long as (int)(v ^ v >>> 32) and combines the fields in order with multiplier 31.
	 * For id 1, groupId 2, showcaseId 3 and both strings "a": (1*31+2)*31 = 1023, (1023+3)*31 =
	 * 31806, (31806+97)*31 = 988993, and 988993+97 = 989090.
	 */
	public int hashCode() {
		long value = this.id;
		int valueHash = (int)(value ^ value >>> 32);
		value = this.groupId;
		int result = (valueHash * 31 + (int)(value ^ value >>> 32)) * 31;
		value = this.showcaseId;
		valueHash = (int)(value ^ value >>> 32);
		result = (result + valueHash) * 31;
		String text = this.serverJson;
		int textHash;
		if (text != null) {
			textHash = text.hashCode();
		} else {
			textHash = 0;
		}

		result = (result + textHash) * 31;
		text = this.localJson;
		if (text != null) {
			textHash = text.hashCode();
		} else {
			textHash = 0;
		}

		return result + textHash;
	}
}
