/*
 * Drives a small widget using a plain or bold layout chosen from its settings. It rebuilds its
 * view ids and redraws when the widget options change or when its HostManager orientation listener
 * fires.
 */
package yo.widget.small;

import android.content.Context;
import android.os.Bundle;

import yo.app.R;
import yo.host.HostManager;
import yo.widget.WidgetInfo;

public class MiniWidgetController extends SmallWidgetController {

    /**
     * Kept in a field so onStop can remove the same listener instance that the constructor added.
     */
    private final HostManager.OrientationListener themeListener = dark -> onThemeChanged(dark);

    public MiniWidgetController(Context context, WidgetInfo info) {
        super(context, info, "MiniWidgetController");
        setupViewIds();
        HostManager.getInstance().addOrientationListener(themeListener);
    }

    /**
     * Reloads the stored width from the current options before updating, since the orientation
     * decides whether the portrait or the landscape width is used.
     */
    private void onThemeChanged(boolean dark) {
        setupViewIds();
        loadWidgetSize(getWidgetOptions());
        updateIfNotRefreshing();
    }

    private void setupViewIds() {
        SmallWidgetController.ViewIds ids = this.new ViewIds();
        ids.backgroundId = R.id.widget_background;
        ids.locationNameId = R.id.location_name;
        ids.temperatureId = R.id.temperature;
        ids.weatherIconId = R.id.weather_icon;
        setViewIds(ids);
    }

    @Override
    public void onAppWidgetOptionsChanged(Bundle newOptions) {
        // Ids are set before super, because the superclass handler reloads the size and updates
        // views that read these ids.
        setupViewIds();
        super.onAppWidgetOptionsChanged(newOptions);
    }

    @Override
    protected int getLayoutId() {
        return getSettings().boldFont ? R.layout.mini_widget_layout_bold : R.layout.mini_widget_layout;
    }

    @Override
    protected void onStop() {
        HostManager.getInstance().removeOrientationListener(themeListener);
        super.onStop();
    }
}
