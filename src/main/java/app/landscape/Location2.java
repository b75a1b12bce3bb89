/*
 * Immutable location row: a location id and its JSON string, both required non-null.
 * LocationQueries.selectAll yields these, and insert and delete take the same id.
 */
package app.landscape;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * @see LocationQueries
 */
public final class Location2 {
	private final String locationId;
	private final String json;

	public Location2(String locationId, String json) {
		Intrinsics.checkNotNullParameter(locationId, "locationId");
		Intrinsics.checkNotNullParameter(json, "json");
		this.locationId = locationId;
		this.json = json;
	}

	public final String getJson() {
		return this.json;
	}

	public final String getLocationId() {
		return this.locationId;
	}

	/**
	 * Labelled "Location" with the key locationId, unlike the JsonMap and AppdataFiles text forms,
	 * which use snake_case column names.
	 */
	public String toString() {
		return StringsKt.trimMargin("\n  |Location [\n  |  locationId: " + this.locationId + "\n  |  json: " + this.json + "\n  |]\n  ", "|");
	}

	public boolean equals(Object obj) {
		if (this != obj) {
			if (obj instanceof Location2) {
				Location2 other = (Location2) obj;
				if (Intrinsics.areEqual(this.locationId, other.locationId) && Intrinsics.areEqual(this.json, other.json)) {
					return true;
				}
			}

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Equals 31 * locationId.hashCode() + json.hashCode(); the null checks never fire, given the
	 * constructor's checks.
	 */
	public int hashCode() {
		String value = this.locationId;
		int secondHash = 0;
		int result = (value != null ? value.hashCode() : 0) * 31;
		value = this.json;
		if (value != null) {
			secondHash = value.hashCode();
		}

		return result + secondHash;
	}
}
