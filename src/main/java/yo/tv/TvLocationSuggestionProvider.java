/*
 * A location suggestion provider that answers queries only when the leanback flag is set, and that
 * logs every query together with the flag's value.
 */
package yo.tv;

import android.database.Cursor;
import android.net.Uri;

import app.core.DebugLog;
import app.core.DeviceProfile;

import yo.host.ui.location.organizer.LocationSuggestionProvider;

public class TvLocationSuggestionProvider extends LocationSuggestionProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DebugLog.logDebug("TvLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DeviceProfile.isLeanback);
        // The flag is set by TvActivity and TvFragment, so when neither has run in this process,
        // queries return null.
        if (!DeviceProfile.isLeanback) {
            return null;
        }

        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
