package yo.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.core.DebugLog;
import app.event.Signal;
import yo.host.HostManager;
import yo.lib.mp.model.location.LocationIds;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import yo.widget.clock.ClockController;
import yo.widget.clock.ClockSmallController;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetController;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetController;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetController;
import yo.widget.small.NanoWidgetProvider;

/**
 * Keeps one controller for each widget on the home screen, by widget id. Ready once the host has
 * loaded and init has run; then the widgets already placed are started, and each new widget gets a
 * controller of its provider's kind (an index of WidgetProvider.widgetTypes).
 */
public class WidgetRegistry {
    private static final Class[] PROVIDERS = {null, MiniWidgetProvider.class, NanoWidgetProvider.class,
            ForecastWidgetProvider.class, InspectorWidgetProvider.class, ClockWidgetProvider.class, ClockSmallWidgetProvider.class};
    /**
     * Default size in dp of each widget kind, as its appwidget-provider declares it.
     */
    private static final int[][] DEFAULT_SIZES = {{110, 40}, {110, 40}, {110, 40}, {320, 110}, {250, 110}, {250, 110}, {250, 110}};

    private final Context context;
    private final LinkedHashMap<Integer, WidgetController> controllers = new LinkedHashMap<>();
    private boolean ready;
    /**
     * Dispatched with the widget id when a widget gets its first controller.
     */
    public Signal<Integer> onWidgetAdded = new Signal<>();

    public WidgetRegistry(Context context) {
        this.context = context;
    }

    /**
     * Reads the widget config and starts the widgets the home screen already has.
     */
    public void init() {
        WidgetThemeConfig config = getConfig();
        config.load();
        ready = true;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int type = 1; type < PROVIDERS.length; type++) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, PROVIDERS[type]));
            for (int id : ids) {
                WidgetController controller = getController(id);
                if (controller == null) controller = createController(context, type, id);
                if (controller != null && !controller.isStarted()) controller.start();
            }
        }
        config.apply();
        // the widgets share the config's look: a saved change shows on each of them
        config.onChange.addListener(e -> update());
    }

    public boolean isReady() {
        return ready;
    }

    public WidgetController getController(int appWidgetId) {
        return controllers.get(appWidgetId);
    }

    public List<WidgetController> getWidgets() {
        return new ArrayList<>(controllers.values());
    }

    public WidgetController getFirstWidget() {
        return controllers.isEmpty() ? null : controllers.values().iterator().next();
    }

    /**
     * The controller of a widget placed by a provider of the given kind. A widget the app does not
     * know yet shows the home location. Returns null when the widget's location has no info, so it
     * can't be shown yet.
     */
    public WidgetController createController(Context context, int providerId, int appWidgetId) {
        WidgetThemeConfig config = getConfig();
        WidgetInfo info = config.getWidgetInfo(appWidgetId);
        boolean added = info == null;
        if (added) {
            info = new WidgetInfo(appWidgetId, providerId, "#home");
            info.setShowControls(config.showControls);
        }
        if (!hasLocationInfo(info.locationId)) {
            DebugLog.logSevere("WidgetRegistry.createController(), location info missing, locationId=" + info.locationId);
            return null;
        }
        if (added) config.putWidgetInfo(info);
        WidgetController controller = createController(context, info.layoutType, info);
        controllers.put(appWidgetId, controller);
        if (added) onWidgetAdded.dispatch(appWidgetId);
        return controller;
    }

    /**
     * A controller of the given kind for the info, not registered (the configuration screen's
     * preview uses one).
     */
    public WidgetController createController(Context context, int widgetType, WidgetInfo info) {
        switch (widgetType) {
            case 1:
                return new MiniWidgetController(context, info);
            case 2:
                return new NanoWidgetController(context, info);
            case 3:
                return new ForecastWidgetController(context, info);
            case 4:
                return new InspectorWidgetController(context, info);
            case 5:
                return new ClockController(context, info);
            case 6:
                return new ClockSmallController(context, info);
        }
        throw new IllegalArgumentException("Unknown widget type " + widgetType);
    }

    public void remove(int appWidgetId) {
        controllers.remove(appWidgetId);
    }

    /**
     * Redraws every widget.
     */
    public void update() {
        for (WidgetController controller : getWidgets()) {
            controller.updateIfNotRefreshing();
        }
    }

    public WidgetOptions getDefaultOptions(Context context, int widgetType) {
        int[] size = DEFAULT_SIZES[widgetType];
        return new WidgetOptions(size[0], size[1], size[0], size[1]);
    }

    /**
     * Saves a widget's location and controls, as its configuration screen chose them, and shows
     * them: a widget the home screen has is started, or rebuilt when its location changed.
     */
    public void updateWidget(int widgetType, int appWidgetId, String locationId, boolean showControls) {
        WidgetThemeConfig config = getConfig();
        WidgetInfo info = config.getWidgetInfo(appWidgetId);
        if (info == null || info.layoutType != widgetType) {
            info = new WidgetInfo(appWidgetId, widgetType, locationId);
            config.putWidgetInfo(info);
        }
        boolean locationChanged = !locationId.equals(info.locationId);
        info.locationId = locationId;
        info.setShowControls(showControls);
        config.apply();

        WidgetController controller = getController(appWidgetId);
        if (controller != null && locationChanged) {
            remove(appWidgetId);
            controller.dispose();
            controller = null;
        }
        if (controller == null) {
            if (AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId) == null) return;
            controller = createController(context, widgetType, appWidgetId);
            if (controller == null) return;
        }
        if (controller.isStarted()) {
            controller.updateIfNotRefreshing();
        } else {
            controller.start();
        }
    }

    /**
     * Forgets the widgets the widget host does not have, such as the settings screen's own
     * preview widget.
     */
    public void unregister() {
        WidgetThemeConfig config = getConfig();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (WidgetInfo info : new ArrayList<>(config.getWidgetInfos())) {
            if (manager.getAppWidgetInfo(info.appWidgetId) != null) continue;
            config.remove(info.appWidgetId);
            WidgetController controller = getController(info.appWidgetId);
            if (controller != null) {
                remove(info.appWidgetId);
                controller.dispose();
            }
        }
        config.apply();
    }

    private boolean hasLocationInfo(String locationId) {
        LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
        String resolvedId = locationManager.resolveId(LocationIds.normalizeId(locationId));
        return resolvedId != null && LocationInfoCollection.findInfo(resolvedId) != null;
    }

    private WidgetThemeConfig getConfig() {
        return HostManager.getInstance().getModel().getWidgetModel();
    }
}
