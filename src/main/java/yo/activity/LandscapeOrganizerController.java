package yo.activity;

import android.os.Bundle;

/**
 * Opens the landscape organizer with the given arguments; LandscapeCardController opens cards through it.
 */
public interface LandscapeOrganizerController {
    void open(Bundle args, String landscapeId);
}
