/*
 * Represents a location either by id or by latitude and longitude. It also carries public display
 * and selection fields and a modified flag that callers set. The id constructor normalizes the id
 * and rejects "#home", while the coordinate constructor stores the pair. NaN in either coordinate
 * means none was given, which hasCoordinates and toString check.
 */
package yo.lib.mp.model.location;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class Location3 {
	public static final LocationCompanion Companion = new LocationCompanion(null);
	private String id;
	public String displayName;
	/**
	 * Who asks for the location, sent to the server as citem.
	 */
	public String clientItem;
	/**
	 * Stays NaN unless the coordinate constructor sets it; the id constructor never does, so
	 * id-based instances report no coordinates.
	 */
	private float latitude = Float.NaN;
	private float longitude = Float.NaN;
	private boolean valid;
	public boolean selected;
	private boolean modified;

	/**
	 * A leading "gn " (case-sensitive, space included) is removed, so "gn 2640729" is stored as
	 * "2640729"; any other id, null included, is kept as given. The "#home" check runs on the
	 * stripped id, so "gn #home" also throws.
	 */
	public Location3(String id) {
		this.id = id;
		String currentId = this.id;
		if ((currentId != null) && StringsKt.indexOf(currentId, "gn ", 0, false) == 0) {
			String stripped = currentId.substring(3);
			this.id = stripped;
		}
		if (Intrinsics.areEqual("#home", this.id)) {
			throw new RuntimeException("Unexpected locationId: " + this.id);
		}
		this.valid = true;
	}

	public Location3(float latitude, float longitude) {
		// Unlike in the id constructor, id is always null at this point, so these checks have no
		// effect.
		String currentId = this.id;
		if ((currentId != null) && StringsKt.indexOf(currentId, "gn ", 0, false) == 0) {
			String stripped = currentId.substring(3);
			this.id = stripped;
		}
		if (Intrinsics.areEqual("#home", this.id)) {
			throw new RuntimeException("Unexpected locationId: " + this.id);
		}
		this.valid = true;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public final String getId() {
		return this.id;
	}

	public final float getLatitude() {
		return this.latitude;
	}

	public final float getLongitude() {
		return this.longitude;
	}

	public final boolean hasCoordinates() {
		return !Float.isNaN(this.latitude) && !Float.isNaN(this.longitude);
	}

	public final boolean getModified() {
		return this.modified;
	}

	public final void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * An id takes precedence over coordinates. With no id, both coordinates NaN prints only the
	 * valid flag; otherwise lat and lon are printed, even if just one of them is NaN.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String currentId = this.id;
		if (currentId != null) {
			return sb.append("id  \"").append(currentId).append("\"").toString();
		}
		String text;
		if (Float.isNaN(this.latitude) && Float.isNaN(this.longitude)) {
			text = sb.append("valid=").append(this.valid).toString();
		} else {
			text = sb.append("lat=").append(this.latitude).append(", lon=").append(this.longitude).toString();
		}
		return text;
	}

	public static final class LocationCompanion {
		private LocationCompanion() {
		}

		public /* synthetic */ LocationCompanion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
