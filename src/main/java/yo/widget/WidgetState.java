package yo.widget;

import yo.host.HostManager;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationIds;
import yo.lib.mp.model.location.LocationSelector;

/**
 * The location side of one widget: a location selector on the widget's location, with its weather
 * loader, and the moment model (moment, weather, day and night) built on it. Disposed with its
 * controller.
 */
public class WidgetState {
    private final WidgetInfo info;
    private final LocationSelector selector;
    private final MomentModel momentModel;

    public WidgetState(WidgetInfo info) {
        this.info = info;
        selector = new LocationSelector(HostManager.getInstance().getModel().getLocationModel(), "widget");
        selector.select(info.locationId);
        momentModel = new MomentModel(selector, "widget " + info.appWidgetId);
    }

    public WidgetInfo getInfo() {
        return info;
    }

    public LocationSelector getSelector() {
        return selector;
    }

    public WidgetState getSource() {
        return this;
    }

    /**
     * The id of the location the widget shows, "#home" resolved.
     */
    public String getLocationId() {
        return HostManager.getInstance().getModel().getLocationModel().resolveId(LocationIds.normalizeId(info.locationId));
    }

    public MomentModel getData() {
        return momentModel;
    }

    public WeatherIconPicker getPicker() {
        return HostManager.getInstance().getModel().getIconPicker();
    }

    public void dispose() {
        momentModel.dispose();
        selector.dispose();
    }
}
