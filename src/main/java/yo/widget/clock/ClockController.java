/*
 * Builds the clock widget's RemoteViews from the clock layout: the controller fills in the
 * background, location name, temperature, weather icon and controls, then hands the same views to
 * three updaters (clock, date, weather age), which write their own parts. The widget's size in dp,
 * taken from the widget options for the current orientation, picks a large or small clock and a
 * compact or full date; it is measured in the constructor and again whenever the options change.
 * onStart starts the updaters, draws, and then listens to the moment model; onStop undoes this in
 * reverse. updateViews adds the click intents and pushes the result to AppWidgetManager.
 */
package yo.widget.clock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import util.DensityUtils;
import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.widget.ClockWidgetController;
import yo.widget.WidgetClockUpdater;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;
import yo.widget.WidgetUpdater;
import yo.widget.WidgetWeatherTimeUpdater;

/**
 * The clock widget: the time of its location, the date and the nearest alarm over the location's
 * name, temperature and weather icon, with the age of the weather. Each part redraws on its own
 * schedule through an updater.
 */
public class ClockController extends WidgetController {
    private final WidgetClockUpdater clockUpdater;
    private final ClockWidgetController dateUpdater;
    private final WidgetWeatherTimeUpdater weatherTimeUpdater;
    private final WidgetUpdater[] updaters;
    /**
     * Kept in a field so that onStop removes the very listener onStart added; a new lambda there
     * would not match it.
     */
    private final EventListener<Event> changeListener = event -> updateIfNotRefreshing();

    public ClockController(Context context, WidgetInfo info) {
        super(context, info, "ClockController");
        clockUpdater = new WidgetClockUpdater(this);
        dateUpdater = new ClockWidgetController(this);
        weatherTimeUpdater = new WidgetWeatherTimeUpdater(this);
        // start, stop and update all visit the updaters in this order.
        updaters = new WidgetUpdater[]{clockUpdater, dateUpdater, weatherTimeUpdater};
        // Must come after the updaters are created, because loadSize writes the clock and date
        // settings into them.
        loadSize(new WidgetOptions(getWidgetOptions()));
    }

    /**
     * A widget 150 dp high or more gets the large clock; below 110 dp the date is compact.
     */
    private void loadSize(WidgetOptions options) {
        // Invalid options fall back to 250 x 110 dp: at 110 dp high the clock is small (110 < 150)
        // and the date is full (110 is not below 110).
        if (!options.isValid()) options = new WidgetOptions(250, 110, 250, 110);
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int widthDp = portrait ? options.portraitWidth : options.landscapeWidth;
        int heightDp = portrait ? options.portraitHeight : options.landscapeHeight;
        clockUpdater.setLargeClock(heightDp >= 150);
        dateUpdater.setCompact(heightDp < 110);
        // The date updater gets the size in pixels, while the two thresholds above work in dp.
        dateUpdater.setWidgetWidth(DensityUtils.dpToPxInt(context, widthDp));
        dateUpdater.setWidgetHeight(DensityUtils.dpToPxInt(context, heightDp));
    }

    @Override
    public void onAppWidgetOptionsChanged(Bundle newOptions) {
        super.onAppWidgetOptionsChanged(newOptions);
        // The options are re-measured before the redraw, so that the redraw uses the new size.
        loadSize(new WidgetOptions(newOptions));
        updateIfNotRefreshing();
    }

    @Override
    public void setWidgetOptions(WidgetOptions options) {
        super.setWidgetOptions(options);
        // Only re-measures; no redraw is requested here.
        loadSize(options);
    }

    @Override
    protected void onStart() {
        // The updaters start before the first draw, so each one is listening when buildViews hands
        // it the views.
        for (WidgetUpdater updater : updaters) {
            updater.start();
        }
        updateIfNotRefreshing();
        // Subscribes only after the first draw; later changes to the moment model redraw through
        // changeListener.
        location.getData().onChange.addListener(changeListener);
    }

    @Override
    protected void onStop() {
        // Unsubscribes first, so a model change during shutdown cannot redraw while the updaters
        // are stopping.
        location.getData().onChange.removeListener(changeListener);
        for (WidgetUpdater updater : updaters) {
            updater.stop();
        }
    }

    /**
     * A click on the clock opens the app at the widget's location.
     */
    @Override
    public void onIntent(Intent intent) {
        // Ignored when there is no location or the widget is not visible.
        if (location == null || !isVisible()) return;
        openApp();
    }

    @Override
    public RemoteViews buildViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.clock_widget_layout);
        updateBackground(views, R.id.widget_background);
        // A location with no info shows an empty name.
        LocationInfo info = LocationInfoCollection.findInfo(location.getLocationId());
        setTextAndColor(views, R.id.location_name, info == null ? "" : info.getNameOrServerName());
        CurrentWeather weather = location.getData().weather;
        setTextAndColor(views, R.id.temperature, TemperatureFormatter.format(weather, false, false));
        updateWeatherIcon(views, R.id.weather_icon);
        setTextColor(views, R.id.update_time);
        views.setViewVisibility(R.id.buttons_container, location.getInfo().isShowControls() ? View.VISIBLE : View.GONE);
        updateConfiguration(views);
        // The updaters run last, over the views that the shared code above has already filled in.
        for (WidgetUpdater updater : updaters) {
            updater.update(views);
        }
        return views;
    }

    @Override
    protected void updateViews() {
        RemoteViews views = buildViews();
        setRefreshClick(views);
        // A fresh request code and FLAG_UPDATE_CURRENT keep this configuration intent from
        // colliding with other pending intents of the widget.
        views.setOnClickPendingIntent(R.id.btn_configuration, PendingIntent.getActivity(context, nextRequestCode(),
                createIntent(ClockWidgetConfigurationActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        views.setOnClickPendingIntent(R.id.root, createUpdateIntent());
        // Replaces the widget's whole view tree with the one just built.
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
    }
}
