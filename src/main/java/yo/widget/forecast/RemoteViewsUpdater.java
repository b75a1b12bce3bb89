/*
 * Callback that adds extra bindings to already built RemoteViews.
 */
package yo.widget.forecast;

import android.widget.RemoteViews;

public interface RemoteViewsUpdater {
	void updateViews(RemoteViews views);
}
