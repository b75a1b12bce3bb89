/*
 * Measures the device once, in init, and publishes the results as static fields: pixel size (or
 * DebugLog's overrides), a manufacturer check, leanback, watch and tablet flags, density and dpi,
 * a size class and the touch slop. init must run before the getters or computeSizeClass give
 * meaningful values; SystemContext's initialization calls it. Within init the order matters,
 * because computeSizeClass reads isPhone, isLeanback and the pixel size, all set earlier in the
 * same call.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import util.MemoryInfo;
import rs.lib.mp.Density;
import rs.lib.mp.Flags;

public class DeviceProfile {
    public static int dpi;
    public static boolean isLeanback;
    public static boolean isPhone;
    public static boolean isTablet;
    public static boolean isWatch;
    /**
     * A tablet at least 720 dp wide on its shorter side.
     */
    public static boolean isLargeTablet;
    private static Point maxScreenSize;
    private static Point minScreenSize;
    /**
     * Default 2 until init replaces it with computeSizeClass's result.
     */
    public static int sizeClass = 2;
    public static int touchSlop;
    public static String deviceType;
    public static boolean isXiaomi;
    private static int heightPx;
    private static int widthPx;

    static {
        // Static initializers run in textual order: tracingEnabled is declared below without an
        // initializer, so this block's value stands, while density is set to NaN again by its own
        // initializer.
        isPhone = true;
        density = Float.NaN;
        tracingEnabled = false;
    }

    private static boolean tracingEnabled;
    /**
     * NaN until init stores the display density.
     */
    public static float density = Float.NaN;

    public static boolean isNotXiaomi() {
        return !isXiaomi;
    }

    public static int getHeightPx() {
        return heightPx;
    }

    public static int getWidthPx() {
        return widthPx;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void getSizeRange(Display display, Point minSize, Point maxSize) {
        // Fills the two points with the smallest and largest app window sizes this display gives
        // across rotation.
        display.getCurrentSizeRange(minSize, maxSize);
    }

    public static int getMaxDimension() {
        return Math.max(widthPx, heightPx);
    }

    @SuppressWarnings("deprecation")
    public static void init(Context context) {
        if (tracingEnabled) {
            // When enabled, method tracing covers all of init up to stopMethodTracing at the end.
            Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024);
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Case-insensitive substring match on the manufacturer, unlike the exact manufacturer and
        // model check further down.
        isXiaomi = Build.MANUFACTURER.toLowerCase().indexOf("Xiaomi".toLowerCase()) != -1;
        // Display.getWidth and getHeight are deprecated, which the annotation on init silences;
        // they give the current size in pixels.
        widthPx = display.getWidth();
        heightPx = display.getHeight();
        if (DebugLog.screenWidthOverride != -1) {
            widthPx = DebugLog.screenWidthOverride;
        }
        if (DebugLog.screenHeightOverride != -1) {
            heightPx = DebugLog.screenHeightOverride;
        }
        Configuration configuration = context.getResources().getConfiguration();
        int screenLayout = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Leanback is true if either this feature flag or MemoryInfo's own check says so.
        boolean leanback = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        DebugLog.logFormattedTagged("DeviceProfile", "init: hasLeanback=%b", leanback);
        isLeanback = MemoryInfo.isLeanbackDevice(context) || leanback;
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        isWatch = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_WATCH;
        // A leanback device is never counted as a tablet, even if the resource says tablet.
        isTablet = context.getResources().getBoolean(ResIds.tabletFlagResId) && !isLeanback;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        minScreenSize = new Point(widthPx, heightPx);
        maxScreenSize = new Point(widthPx, heightPx);
        // The real size range is queried only when neither override is set; with an override both
        // points stay at the overridden size.
        if (Build.VERSION.SDK_INT >= 16) if (DebugLog.screenWidthOverride == -1 && DebugLog.screenHeightOverride == -1)
            getSizeRange(display, minScreenSize, maxScreenSize);
        density = dm.density;
        String mi = Build.MANUFACTURER;
        String mimodel = Build.MODEL;
        // For this one manufacturer and model the reported density is replaced by a fixed value,
        // which also feeds dpi below.
        if ("Xiaomi".equalsIgnoreCase(mi)) if ("Mi A1".equalsIgnoreCase(mimodel)) {
            density = 2.51875f;
        }
        // For example density 2.5 gives dpi 400.
        dpi = (int) (DisplayMetrics.DENSITY_DEFAULT * density);
        // Applied after density, so an override affects dpi only, not density.
        if (DebugLog.dpiOverride != -1) {
            dpi = DebugLog.dpiOverride;
        }
        boolean oldFlagValue = Flags.enabled;
        // Phone means neither tablet nor leanback; a watch counts as a phone here.
        isPhone = !isTablet && !isLeanback;
        isLargeTablet = isTablet && configuration.smallestScreenWidthDp >= 720;
        // Anything that is not a phone, leanback included, is labelled "tablet".
        deviceType = isPhone ? "phone" : "tablet";
        // Must follow the isPhone and isLeanback assignments above, which computeSizeClass
        // branches on.
        sizeClass = computeSizeClass(context);
        oldFlagValue = Flags.enabled;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        if (tracingEnabled) {
            Debug.stopMethodTracing();
        }
    }

    public static int computeSizeClass(Context context) {
        // Phones use a 460 base; leanback devices, or any device while DebugLog.errorCount is set,
        // use the 950 base of sizeClassFromWidth; other tablets choose by screen diagonal.
        if (isPhone) {
            return sizeClassForScale(460);
        } else if (isLeanback || DebugLog.errorCount) {
            return sizeClassFromWidth(context);
        } else {
            double diaInches = MemoryInfo.getScreenInches(context);
            if (diaInches < 8) {
                double height = heightPx;
                double ratio = height / widthPx;
                double ratio2 = widthPx / height;
                // Aspect ratio is long side over short side in either orientation: 1200 by 1920
                // gives 1.6, so base 700; 1536 by 2048 gives about 1.33, so base 780.
                float baseFactor = Math.max(ratio, ratio2) < 1.5D ? 780 : 700;
                return sizeClassForScale(baseFactor);
            } else {
                return sizeClassFromWidth(context);
            }
        }
    }

    private static int sizeClassFromWidth(Context context) {
        float minSize = Math.min(widthPx, heightPx);
        for (int i = 0, n = Density.instance.getScaleFactors().length; i < n; i++) {
            float ss = Density.instance.getScaleFactors()[i];
            // Returns the first scale index whose 950-scaled threshold exceeds the short side; a
            // short side beyond every threshold gives 5.
            if (minSize < 950 * ss) {
                return i;
            }
        }
        return 5;
    }

    private static int sizeClassForScale(float baseFactor) {
        float minSize = Math.min(widthPx, heightPx);
        for (int i = 0, n = Density.instance.getScaleFactors().length; i < n; i++) {
            // For a 1080-pixel short side and base 460 this stops at the first scale factor above
            // 1080 / 460, about 2.35; if none is that large, the result is 5 whatever the array
            // length.
            if (minSize < Density.instance.getScaleFactors()[i] * baseFactor) {
                return i;
            }
        }
        return 5;
    }
}
