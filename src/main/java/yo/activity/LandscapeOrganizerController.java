package yo.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import yo.host.ui.landscape.LandscapeOrganizerActivity;

/**
 * Opens the landscape organizer from a screen for a result; the screen reads the chosen landscape
 * from the result's "selectedLandscapeId" extra.
 */
public final class LandscapeOrganizerController {
    /** The request code the organizer's result comes back with. */
    public static final int REQUEST_CODE = 2;
    private final Fragment host;

    public LandscapeOrganizerController(Fragment host) {
        this.host = host;
    }

    /** The extras go to the organizer as they are; a landscape id, when given, is preselected. */
    public final void open(Bundle extras, String selectedLandscapeId) {
        Intent intent = new Intent(host.requireActivity(), LandscapeOrganizerActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (selectedLandscapeId != null) {
            intent.putExtra("selectedLandscapeId", selectedLandscapeId);
        }
        host.startActivityForResult(intent, REQUEST_CODE);
    }
}
