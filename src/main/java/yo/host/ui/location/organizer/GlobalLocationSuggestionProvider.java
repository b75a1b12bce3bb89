/*
 * Location suggestion provider that gives no suggestions on leanback (TV) devices. Its query logs
 * the device flag and returns a null cursor there; on any other device it delegates to the base
 * provider's network search.
 */
package yo.host.ui.location.organizer;

import android.database.Cursor;
import android.net.Uri;

import app.core.DebugLog;
import app.core.DeviceProfile;

public class GlobalLocationSuggestionProvider extends LocationSuggestionProvider {
    @Override // yo.host.ui.location.organizer.LocationSuggestionProvider, android.content.ContentProvider
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DebugLog.logDebug("GlobalLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DeviceProfile.isLeanback);
        // Returning null here means the TV case never reaches the network request in the base
        // query.
        if (DeviceProfile.isLeanback) {
            return null;
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
