/*
 * Singleton Picasso listener that only logs the URI of each image that fails to load.
 * PicassoUtil.init registers it only when Flags.enabled is set.
 */
package yo.host.nav;

import android.net.Uri;

import com.squareup.picasso.Picasso;

import app.core.DebugLog;

final class PicassoLoadListener implements Picasso.Listener {
    public static final PicassoLoadListener INSTANCE = new PicassoLoadListener();

    private PicassoLoadListener() {
    }

    @Override // com.squareup.picasso.Picasso.Listener
    public final void onImageLoadFailed(Picasso picasso, Uri uri, Exception exc) {
        DebugLog.logFormattedTagged("PicassoUtil", "onImageLoadFailed: %s", uri);
    }
}
