/*
 * Drives the nano widget, choosing a normal or a larger layout, each plain or bold. The choice
 * depends on the widget height in the current orientation. View ids and the large-layout flag are
 * rebuilt on construction, on option changes and when the HostManager orientation listener fires.
 */
package yo.widget.small;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import yo.app.R;
import yo.host.HostManager;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;

public class NanoWidgetController extends SmallWidgetController {

    private final HostManager.OrientationListener themeListener = dark -> onThemeChanged(dark);

    public NanoWidgetController(Context context, WidgetInfo info) {
        super(context, info, "NanoWidgetController");
        setupViewIds();
        HostManager.getInstance().addOrientationListener(themeListener);
    }

    /**
     * Unlike the mini widget, the stored width is not reloaded here; only the ids and the
     * large-layout flag are rebuilt.
     */
    private void onThemeChanged(boolean dark) {
        setupViewIds();
        updateIfNotRefreshing();
    }

    private void setupViewIds() {
        SmallWidgetController.ViewIds ids = this.new ViewIds();
        // Height is read only from API 16 on. Below that, largeLayout stays false and a normal
        // layout is used.
        if (Build.VERSION.SDK_INT >= 16) {
            Bundle options = getWidgetOptions();
            WidgetOptions o = new WidgetOptions(options);
            // Options stored from getOptions() win over the fresh ones built from
            // getWidgetOptions(), which serve only as a fallback while none are stored.
            if (getOptions() != null) {
                o = getOptions();
            }
            boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            int height = isPortrait ? o.portraitHeight : o.landscapeHeight;
            // Example: a portrait height of 70 sets largeLayout, while 60 leaves it false and
            // keeps the normal layout.
            if (height >= 68) {
                ids.largeLayout = true;
            }

        }

        ids.backgroundId = R.id.widget_background;
        ids.locationNameId = R.id.location_name;
        ids.temperatureId = R.id.temperature;
        ids.weatherIconId = R.id.weather_icon;
        setViewIds(ids);
    }

    @Override
    public void onAppWidgetOptionsChanged(Bundle newOptions) {
        setupViewIds();
        super.onAppWidgetOptionsChanged(newOptions);
    }

    @Override
    protected int getLayoutId() {
        boolean bold = getSettings().boldFont;
        int layout = bold ? R.layout.nano_widget_layout_bold : R.layout.nano_widget_layout;
        // The null check keeps the plain or bold normal layout when no ids have been set yet.
        if(getViewIds() != null && getViewIds().largeLayout) {
            layout = R.layout.nano_widget_layout_58;
            if(bold) layout = R.layout.nano_widget_layout_58_bold;
        }
        return layout;
    }

    @Override
    protected void onStop() {
        HostManager.getInstance().removeOrientationListener(themeListener);
        super.onStop();
    }
}
