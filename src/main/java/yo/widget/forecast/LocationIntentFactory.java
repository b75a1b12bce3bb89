/*
 * Produces the PendingIntent a location cell fires for a given time.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

public interface LocationIntentFactory {
	PendingIntent createPendingIntent(int dayIndex, boolean wantActivity, LocationInfo info,  long time);
}
