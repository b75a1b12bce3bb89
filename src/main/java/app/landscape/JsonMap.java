/*
 * Immutable row value holding a JSON string under a string id, both required non-null.
 * JsonMapQueries.get returns it, and only the json part has a getter.
 */
package app.landscape;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * @see JsonMapQueries
 */
public final class JsonMap {
	private final String id;
	private final String json;

	public JsonMap(String id, String json) {
		Intrinsics.checkNotNullParameter(id, "id");
		Intrinsics.checkNotNullParameter(json, "json");
		this.id = id;
		this.json = json;
	}

	public final String getJson() {
		return this.json;
	}

	/**
	 * trimMargin strips each line up to its '|' and drops the blank first and last lines, leaving
	 * "Json_map [", two indented field lines and "]".
	 */
	public String toString() {
		return StringsKt.trimMargin("\n  |Json_map [\n  |  id: " + this.id + "\n  |  json: " + this.json + "\n  |]\n  ", "|");
	}

	public boolean equals(Object obj) {
		if (this != obj) {
			if (obj instanceof JsonMap) {
				JsonMap other = (JsonMap) obj;
				if (Intrinsics.areEqual(this.id, other.id) && Intrinsics.areEqual(this.json, other.json)) {
					return true;
				}
			}

			return false;
		} else {
			return true;
		}
	}

	public int hashCode() {
		String value = this.id;
		int secondHash = 0;
		int result = (value != null ? value.hashCode() : 0) * 31;
		value = this.json;
		if (value != null) {
			secondHash = value.hashCode();
		}

		return result + secondHash;
	}
}
