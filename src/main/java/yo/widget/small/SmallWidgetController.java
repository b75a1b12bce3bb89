/*
 * Shared base for the small weather widgets. It builds RemoteViews from a subclass layout and a
 * set of view ids, fills in the background, location name, temperature, text colour and weather
 * icon, then pushes the result to AppWidgetManager. While started, location data changes and app
 * state changes trigger a redraw. Subclasses must call setViewIds before any update, since
 * buildViews and updateViews read the ids without a null check.
 */
package yo.widget.small;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.core.DebugLog;
import util.DensityUtils;

import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.host.HostManager;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;
import yo.widget.remote.RemoteViewsHelper;
import yo.widget.small.sizing.FontSizer;

public abstract class SmallWidgetController extends WidgetController {
    /**
     * Held in fields so that onStop removes the same listener instances that onStart added.
     */
    private EventListener<Event> changeListener = event -> onLocationChanged(event);
    private EventListener<Event> unitsListener = event -> onUnitsChanged(event);
    private SmallWidgetController.ViewIds viewIds;
    /**
     * Widget width in pixels for the current orientation, used as the FontSizer limit. It stays 0
     * until loadWidgetSize runs, and FontSizer treats 0 as an unknown width.
     */
    private int widgetSize;

    public SmallWidgetController(Context context, WidgetInfo widgetInfo, String logTag) {
        super(context, widgetInfo, logTag);
        // Options are read only from API 16 on, so older versions start with a width of 0.
        if (Build.VERSION.SDK_INT >= 16) {
            loadWidgetSize(getWidgetOptions());
        }
    }

    private void onLocationChanged(Event event) {
        updateIfNotRefreshing();
    }

    private void onUnitsChanged(Event event) {
        updateIfNotRefreshing();
    }

    @Override
    public void onAppWidgetOptionsChanged(Bundle newOptions) {
        // The superclass handles the new options first; then the width is reloaded for the new
        // size before the redraw.
        super.onAppWidgetOptionsChanged(newOptions);
        loadWidgetSize(newOptions);
        updateIfNotRefreshing();
    }

    @Override
    public void onIntent(Intent intent) {
        super.onIntent(intent);
        // The settings screen opens only when a location is loaded, the widget is visible and the
        // intent carries a "locationId" extra.
        if (location == null) return;
        if (!isVisible()) return;
        Bundle bundle = intent.getExtras();
        if (bundle.getString("locationId") == null) return;
        launchSettingsActivity();
    }

    public SmallWidgetController.ViewIds getViewIds() {
        return viewIds;
    }

    @Override
    public RemoteViews buildViews() {
        String locationId = location.getSource().getLocationId();
        LocationInfo info = LocationInfoCollection.requireInfo(locationId);
        // Returning null makes updateViews skip the update, so the widget keeps its previous
        // content.
        if (info == null) {
            DebugLog.logSevere("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
            return null;
        }
        CurrentWeather weather = location.getData().weather;
        if (DebugLog.verbose) {
            DebugLog.logDebug("WidgetController.updateRemoteViews(), location name=" + info.getFullDisplayName());
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), this.getLayoutId());
        updateBackground(views, this.viewIds.backgroundId);

        views.setTextViewText(viewIds.locationNameId, info.getNameOrServerName());
        setTextColor(views, viewIds.locationNameId);

        String temperatureText = TemperatureFormatter.format(weather, false, false);
        views.setTextViewText(viewIds.temperatureId, temperatureText);

        // Only layout type 1 gets a font sized to the widget width; other types keep the size set
        // in the layout.
        if (this.getLocation().getInfo().layoutType == 1) {
            // shrink the temperature font so that it fits the widget width
            FontSizer sizer = new FontSizer();
            sizer.text = temperatureText;
            sizer.maxWidth = widgetSize;
            sizer.computeFontSize();
            RemoteViewsHelper.setTextSizeDp(views, viewIds.temperatureId, sizer.getFontSize());
        }

        setTextColor(views, viewIds.temperatureId);
        this.updateWeatherIcon(views, viewIds.weatherIconId);
        return views;
    }

    protected abstract int getLayoutId();

    @Override
    protected void onStop() {
        location.getData().onChange.removeListener(this.changeListener);
        HostManager.getInstance().getAppState().changeSignal.removeListener(this.unitsListener);
    }

    public void setViewIds(SmallWidgetController.ViewIds viewIds) {
        this.viewIds = viewIds;
    }

    @Override
    protected void onStart() {
        // Redraws once before listening, so the widget shows current data without waiting for a
        // change event.
        updateIfNotRefreshing();
        location.getData().onChange.addListener(this.changeListener);
        HostManager.getInstance().getAppState().changeSignal.addListener(this.unitsListener);
    }

    protected void loadWidgetSize(Bundle options) {
        // getting widget size in osPx
        WidgetOptions o = new WidgetOptions(options);
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Picks the portrait or the landscape width from the current configuration and converts it
        // with DensityUtils.dpToPxInt.
        widgetSize = DensityUtils.dpToPxInt(context, isPortrait ? o.portraitWidth : o.landscapeWidth);
    }

    @Override
    protected void updateViews() {
        // An update requested before the app state exists is dropped without building any views.
        if (HostManager.getInstance().getAppState() == null) {
            return;
        }
        RemoteViews views = buildViews();
        if (views == null) return;

        PendingIntent pendingIntent = createUpdateIntent();
        // Tapping the background view fires the update intent.
        views.setOnClickPendingIntent(viewIds.backgroundId, pendingIntent);

        AppWidgetManager man = AppWidgetManager.getInstance(context);
        man.updateAppWidget(getWidgetId(), views);
    }

    /**
     * An inner, non-static class, so instances are made through a controller with this.new
     * ViewIds(). Only NanoWidgetController's layout choice reads largeLayout.
     */
    protected class ViewIds {
        public int backgroundId;
        public int locationNameId;
        public int temperatureId;
        public int weatherIconId;
        public boolean largeLayout;
    }
}
