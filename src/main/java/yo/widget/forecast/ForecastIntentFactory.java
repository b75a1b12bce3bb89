/*
 * Produces the PendingIntent a forecast day cell fires for a given day, location and time.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

public interface ForecastIntentFactory {
	PendingIntent createPendingIntent(int dayIndex, boolean wantActivity, LocationInfo info, long time); 
}
