/*
 * Builds the small clock widget's RemoteViews in one pass: a ClockSmallView gets the theme colors,
 * the local time with its am/pm part and time zone, the date, the location, the temperature and
 * the icon, and the configurator then fits it to the pixel size from loadSize. When the widget is
 * tall enough, the clock is wrapped with a forecast row built by the ForecastWidgetView that the
 * controller keeps. Unlike the large clock there are no updaters: every redraw rebuilds all views,
 * and the clock view gets the time zone id for its own display. onStart draws and subscribes to
 * the moment model; onStop unsubscribes and clears the forecast view's cache.
 */
package yo.widget.clock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.util.Locale;

import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;
import rs.lib.mp.locale.LocaleNames;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.ClockFormat;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.TimeFormat;
import rs.lib.mp.time.TimeZoneUtil;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import util.DensityUtils;
import yo.app.R;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.widget.WidgetController;
import yo.widget.WidgetIconHelper;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;
import yo.widget.WidgetThemeConfig;
import yo.widget.clock.measure.ClockSmallViewConfigurator;
import yo.widget.clock.small.ClockSmallExtendedView;
import yo.widget.clock.small.ClockSmallView;
import yo.widget.forecast.remote.ForecastDay;
import yo.widget.forecast.remote.ForecastWidgetView;

/**
 * The small clock widget: the time, date, location, temperature and weather icon of its location
 * in one cell, with the forecast row below it when the widget is tall enough.
 */
public class ClockSmallController extends WidgetController {
    /**
     * The clock cell's height in dp when the forecast is shown below it.
     */
    private static final int CLOCK_HEIGHT_DP = 80;
    /**
     * Holds the clock's pixel width and height, its big flag and showControls, all of which must
     * be set before configure is called.
     */
    private final ClockSmallViewConfigurator configurator;
    private final ForecastWidgetView forecastView;
    private final EventListener<Event> changeListener = event -> updateIfNotRefreshing();
    private boolean extended;

    public ClockSmallController(Context context, WidgetInfo info) {
        super(context, info, "ClockSmallController");
        configurator = new ClockSmallViewConfigurator(context);
        MomentModel model = location.getData();
        // The forecast row reads the same moment model as the clock; clicks on its days are turned
        // off.
        forecastView = new ForecastWidgetView(model);
        forecastView.setForecast(ForecastDay.create(getSettings(), info));
        forecastView.setInteractionEnabled(false);
        forecastEnabled = true;
        // Runs last because it writes into the configurator and the forecast view created above.
        loadSize(new WidgetOptions(getWidgetOptions()));
    }

    /**
     * A widget 150 dp high or more shows the forecast under an 80 dp clock.
     */
    private void loadSize(WidgetOptions options) {
        // Invalid options fall back to 250 x 110 dp: 110 < 150, so the widget is not extended and
        // the clock is 110 dp high; 250 >= 145, so it is big.
        if (!options.isValid()) options = new WidgetOptions(250, 110, 250, 110);
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int widthDp = portrait ? options.portraitWidth : options.landscapeWidth;
        int heightDp = portrait ? options.portraitHeight : options.landscapeHeight;
        extended = heightDp >= 150;
        // For example, at 200 dp high the clock gets 80 dp and the forecast row gets the remaining
        // 120 dp.
        int clockHeightDp = extended ? CLOCK_HEIGHT_DP : heightDp;
        configurator.width = DensityUtils.dpToPxInt(context, widthDp);
        configurator.height = DensityUtils.dpToPxInt(context, clockHeightDp);
        configurator.big = widthDp >= 145;
        if (extended) {
            // The forecast row is only sized when it is shown, and it shares the clock's width.
            forecastView.setSize(configurator.width, DensityUtils.dpToPxInt(context, heightDp - clockHeightDp), portrait);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Bundle newOptions) {
        super.onAppWidgetOptionsChanged(newOptions);
        // Re-measures before the redraw so that the new size takes effect.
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
        updateIfNotRefreshing();
        location.getData().onChange.addListener(changeListener);
    }

    @Override
    protected void onStop() {
        location.getData().onChange.removeListener(changeListener);
        // Clears the forecast view's cache once the widget stops.
        forecastView.clearCache();
    }

    /**
     * A click on the clock opens the app at the widget's location.
     */
    @Override
    public void onIntent(Intent intent) {
        if (location == null || !isVisible()) return;
        openApp();
    }

    @Override
    public RemoteViews buildViews() {
        WidgetThemeConfig settings = getSettings();
        WidgetInfo info = location.getInfo();
        MomentModel model = location.getData();
        ClockSmallView clock = new ClockSmallView();
        clock.backgroundResourceId = settings.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
        // When extended, the clock's own background is transparent and the outer extended view
        // draws the themed background at the theme alpha instead.
        clock.backgroundAlpha = extended ? 0f : settings.getBackgroundAlpha();
        clock.backgroundColor = settings.backgroundColor;
        clock.textColor = settings.textColor;

        Moment moment = model.moment;
        long now = moment.getLocalNow();
        TimeFormat format = ClockFormat.getFormat();
        clock.setClockText(format.format(now, false, false));
        String ampm = format.formatAmPm(now);
        // The am/pm label is hidden when formatAmPm returns an empty string.
        clock.setAmpmVisible(!"".equals(ampm));
        clock.setAmpmText(ampm);
        // The clock correction is divided by 60 and added to the moment's time zone, and the sum
        // is turned into a zone id.
        clock.setTimeZone(TimeZoneUtil.toTimeZoneId(moment.getTimeZone() + Clock.getGmtCorrection() / 60f));
        clock.setDateText(LocaleNames.formatDate(now, LocaleStrings.getLanguageCode(LocaleStrings.getLanguage())));
        // The date pattern is the locale's best order for the skeleton weekday, day and month.
        clock.setDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE d MMM"));

        LocationInfo locationInfo = LocationInfoCollection.findInfo(location.getLocationId());
        clock.setLocationText(locationInfo == null ? "" : locationInfo.getNameOrServerName());
        CurrentWeather weather = model.weather;
        clock.setTemperatureText(TemperatureFormatter.format(weather, false, false));
        // Without weather the offset is -1 and the icon is hidden; the resource code below is
        // still computed but not shown.
        int icon = weather.hasWeather ? location.getPicker().pickForDayTime(weather, model.isNight()) : -1;
        clock.setWeatherIconVisible(icon != -1);
        clock.setWeatherIconName(settings.getIconSetId());
        clock.setWeatherIconCode(WidgetIconHelper.INSTANCE.getDefaultIconResId() + icon);

        clock.setButtonsVisible(info.isShowControls());
        // While refreshing, the refresh button is drawn at 255 * 20 / 100 = 51, about 20% opacity.
        clock.setRefreshAlpha(refreshing ? 255 * 20 / 100 : 255);
        // Click intents are only attached while the widget is visible.
        if (visible) {
            clock.setRootClickIntent(createUpdateIntent());
            clock.setRefreshClickIntent(createRefreshPendingIntent());
            clock.setConfigurationClickIntent(PendingIntent.getActivity(context, nextRequestCode(),
                    createIntent(ClockSmallWidgetConfigurationActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Set before configure so that the layout leaves room for the buttons, or not.
        configurator.showControls = info.isShowControls();
        configurator.configure(clock);
        // Without the forecast, the clock's views are the whole widget.
        if (!extended) {
            return clock.getRemoteViews();
        }

        ClockSmallExtendedView view = new ClockSmallExtendedView();
        view.backgroundResourceId = clock.backgroundResourceId;
        view.backgroundAlpha = settings.getBackgroundAlpha();
        view.backgroundColor = settings.backgroundColor;
        view.setClockView(clock);
        // The forecast is re-created on each build from the current settings and info, so theme
        // changes reach the row.
        forecastView.setForecast(ForecastDay.create(settings, info));
        view.setForecastView(forecastView.buildRow());
        return view.getRemoteViews();
    }

    @Override
    protected void updateViews() {
        RemoteViews views = buildViews();
        // Replaces the widget's whole view tree with the one just built.
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
    }
}
