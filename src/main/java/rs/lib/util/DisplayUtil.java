package rs.lib.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Android display helpers: the smallest screen width in dp, a tablet test built on it, and the
 * full screen size in pixels, chosen by API level.
 */
public class DisplayUtil {

    public static boolean isTablet(Context context) {
        // A smallest width of 600 dp is the cutoff; e.g. 1200x1920 px at density 2 gives 600 dp,
        // which counts as a tablet.
        return getSmallestWidthDp(context) >= 600;
    }

    public static int getSmallestWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dpWidth = metrics.widthPixels / metrics.density;
        float dpHeight = metrics.heightPixels / metrics.density;
        // Taking the minimum of both dp sides gives the same result in either orientation; any
        // fraction is truncated.
        return (int) Math.min(dpWidth, dpHeight);
    }

    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        Point size = new Point();
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        int[] screenSize = new int [2];

        // API 17 and later use getRealSize, which does not subtract system decoration; API 13 to
        // 16 fall back to getSize, and older versions use the display metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
            screenSize[0] = size.x;
            screenSize[1] = size.y;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            screenSize[0] = size.x;
            screenSize[1] = size.y;
        } else {
            screenSize[0] = metrics.widthPixels;
            screenSize[1] = metrics.heightPixels;
        }
        return screenSize;
    }

    public DisplayUtil() {

    }
}
