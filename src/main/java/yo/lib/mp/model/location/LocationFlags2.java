/*
 * Mutable set of five boolean location options, filled through a public field and setters; besides
 * the public home field, only all can be read back.
 */
package yo.lib.mp.model.location;

import kotlin.text.StringsKt;

public final class LocationFlags2 {
	public boolean home;
	private boolean all;
	private boolean lastGeoLocation;
	private boolean recents;
	private boolean selection;

	public LocationFlags2() {
	}

	public final boolean getAll() {
		return this.all;
	}

	public final void setAll(boolean all) {
		this.all = all;
	}

	public final void setLastGeoLocation(boolean lastGeoLocation) {
		this.lastGeoLocation = lastGeoLocation;
	}

	public final void setRecents(boolean recents) {
		this.recents = recents;
	}

	public final void setSelection(boolean selection) {
		this.selection = selection;
	}


	/**
	 * trimIndent drops the blank first and last lines and the common leading spaces, leaving five
	 * "name=value" lines.
	 */
	@Override
	public String toString() {
		return StringsKt.trimIndent("\n            all=" + this.all + "\n            selection=" + this.selection + "\n            lastGeoLocation=" + this.lastGeoLocation + "\n            home=" + this.home + "\n            recents=" + this.recents + "\n            ");
	}
}
