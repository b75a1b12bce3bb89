/*
 * Result data for a landscape screen; writeToIntent copies part of it onto an Intent as extras
 * under fixed string keys.
 */
package yo.host.ui.landscape.state.model.detail;

import android.content.Intent;

public final class LandscapeIntentExtras {
    public static final Companion Companion = new Companion();
    public boolean galleryDiscovery;
    public boolean geoLocation;
    public String landscapeName;
    public boolean modified;
    public boolean pinned;
    public int tabIndex;
    public String selectedLandscapeId;
    public boolean unlocked;

    public final void writeToIntent(Intent intent) {
        // Six fields are written, and pinned and tabIndex stay out of the Intent. Extras already
        // under these keys are replaced, and null strings are stored as null values.
        intent.putExtra("selectedLandscapeId", this.selectedLandscapeId);
        intent.putExtra("extra_landscape_modified", this.modified);
        intent.putExtra("extra_landscape_name", this.landscapeName);
        intent.putExtra("extra_landscape_unlocked", this.unlocked);
        intent.putExtra("extra_gallery_and_camera_buttons_discovery",  this.galleryDiscovery);
        intent.putExtra("extra_select_to_geo_location", this.geoLocation);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
