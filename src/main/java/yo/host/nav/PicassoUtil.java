/*
 * Sets up and hands out the shared Picasso instance and loads images into views with it. init must
 * run before getPicasso or loadImage, which otherwise fail the initialized check.
 */
package yo.host.nav;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.core.DebugLog;

import rs.lib.mp.Flags;
import rs.lib.util.CommonUtils;

public final class PicassoUtil {
    public static final PicassoUtil INSTANCE = new PicassoUtil();
    private static boolean initialized;

    private PicassoUtil() {
    }

    public static final Picasso getPicasso() {
        // Without this check Picasso.get could build a default instance, and a later
        // setSingletonInstance in init would then fail.
        CommonUtils.throwIfFalse(initialized, "Not initialized yet");
        return Picasso.get();
    }

    public static final void init(Context context) {
        Picasso.Builder builder = new Picasso.Builder(context);
        if (Flags.enabled) {
            builder.listener(PicassoLoadListener.INSTANCE);
        }

        // Picasso accepts a singleton only once, so init must not run twice. initialized is set
        // only after installation succeeds.
        Picasso.setSingletonInstance(builder.build());
        initialized = true;
    }

    public static final void loadImage(String url, int placeholderResId, ImageView image) {
        Picasso picasso = getPicasso();

        final boolean verboseLogEnabled = Flags.verboseLogEnabled;
        // fit scales the bitmap to the view's measured size, and the placeholder resource shows
        // until loading ends. The callback only logs the outcome.
        picasso.load(url)
                .fit().placeholder(placeholderResId).into(image, new Callback() {
                    @Override // com.squareup.picasso.Callback
                    public void onError(Exception e) {
                        DebugLog.logSevere("loadWithPicasso(), image loading, onError()");
                    }

                    @Override // com.squareup.picasso.Callback
                    public void onSuccess() {
                        DebugLog.logDebug("loadWithPicasso(), onSuccess()");
                    }
                });
    }
}
