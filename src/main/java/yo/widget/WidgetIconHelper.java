/*
 * Sets a RemoteViews image to a weather icon, adjusting tint, opacity and in some cases the icon
 * resource according to the chosen icon set. The "shape" set gets a filter and 80% opacity,
 * "colorBright" swaps several color icons for their bright variants, and any other set id keeps
 * the icon unchanged at full opacity.
 */
package yo.widget;

import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.remote.RemoteViewsHelper;

public final class WidgetIconHelper {
    /**
     * Stateless singleton; its only shared value is the default icon resource.
     */
    public static final WidgetIconHelper INSTANCE;
    private static final int defaultIconResId;

    static {
        INSTANCE = new WidgetIconHelper();
        defaultIconResId = R.drawable.weather_icons_color_large_00;
    }

    private WidgetIconHelper() {
    }

    public final int getDefaultIconResId() {
        return defaultIconResId;
    }

    /**
     * The resource id passed in may be replaced before being set, so callers should not assume the
     * shown image is iconResId.
     */
    public final void setIconImage(final RemoteViews remoteViews, final int viewId, final String iconSetId, int iconResId) {
        if ("shape".equals(iconSetId)) {
            RemoteViewsHelper.setColorFilter(remoteViews, viewId, -1);
            if (iconResId == R.drawable.weather_icons_color_large_15) {
                iconResId = R.drawable.weather_icons_large_15;
            }
            // 204 out of 255 is 80% opacity, so shape icons are slightly translucent.
            RemoteViewsHelper.setAlpha(remoteViews, viewId, 204);
        } else if ("colorBright".equals(iconSetId)) {
            // Each bright swap is a separate check on the updated id; only ids in the color large
            // set are changed, and other ids pass through.
            RemoteViewsHelper.setColorFilter(remoteViews, viewId, 16777215);
            if (iconResId == R.drawable.weather_icons_color_large_09) {
                iconResId = R.drawable.weather_icons_color_bright_large_09;
            }
            if (iconResId == R.drawable.weather_icons_color_large_10) {
                iconResId = R.drawable.weather_icons_color_bright_large_10;
            }
            if (iconResId == R.drawable.weather_icons_color_large_11) {
                iconResId = R.drawable.weather_icons_color_bright_large_11;
            }
            if (iconResId == R.drawable.weather_icons_color_large_12) {
                iconResId = R.drawable.weather_icons_color_bright_large_12;
            }
            if (iconResId == R.drawable.weather_icons_color_large_13) {
                iconResId = R.drawable.weather_icons_color_bright_large_13;
            }
            if (iconResId == R.drawable.weather_icons_color_large_14) {
                iconResId = R.drawable.weather_icons_color_bright_large_14;
            }
            // a range of color icons shares one bright variant
            if (iconResId >= 2131231452 && iconResId <= 2131231455) {
                iconResId = R.drawable.weather_icons_color_bright_large_20;
            }
            if (iconResId == R.drawable.weather_icons_color_large_21) {
                iconResId = R.drawable.weather_icons_color_bright_large_21;
            }
            RemoteViewsHelper.setAlpha(remoteViews, viewId, 255);
        } else {
            // Covers "color" and any unknown set id, including null.
            RemoteViewsHelper.setColorFilter(remoteViews, viewId, 16777215);
            RemoteViewsHelper.setAlpha(remoteViews, viewId, 255);
        }
        // Set last so every substitution above has already been applied.
        remoteViews.setImageViewResource(viewId, iconResId);
    }
}
