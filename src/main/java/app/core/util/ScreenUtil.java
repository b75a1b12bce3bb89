package app.core.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Facts of the device's screen.
 */
public final class ScreenUtil {
    private ScreenUtil() {
    }

    /**
     * The height of the system's status bar in pixels, 0 where the system gives none.
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
