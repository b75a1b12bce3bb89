package app.core.platform.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import rs.lib.mp.AppContext;
import rs.lib.mp.Crashlytics;

/**
 * Platform helpers that need the application context.
 */
public final class Util {
    private Util() {
    }

    /**
     * Opens the url in the browser; with no app to open it, nothing happens (the failure is
     * logged).
     */
    public static void openUrl(String url) {
        Context context = AppContext.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Crashlytics.log("Util.openUrl(), no activity for " + url);
        }
    }
}
