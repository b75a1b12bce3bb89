/*
 * Fetches a Picasso request's bitmap synchronously, logs any throwable and returns null instead of
 * letting it propagate, so callers must check for null.
 */
package yo.host.nav;

import android.graphics.Bitmap;

import com.squareup.picasso.RequestCreator;

import app.core.DebugLog;

public final class PicassoExtensionsKt {
    public static final Bitmap getSafe(RequestCreator requestCreator) {
        try {
            return requestCreator.get();
        } catch (Throwable t) {
            DebugLog.logDebug("Picasso get error: " + t);
            DebugLog.logThrowable(t);
            return null;
        }
    }
}
