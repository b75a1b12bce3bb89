/*
 * Builds the cells of the forecast widget's time row for the day that holds the moment, with the
 * hours spread evenly from 0 to 24. Each cell takes its colors and icon set from the forecast
 * look, its temperature and icon from the location's forecast at that hour, and, when interaction
 * is on and a date source is set, a click intent carrying its index and local time. update() reads
 * the cell layout and the forecast look, so both setters must run before it. The cells list is
 * rebuilt in place on each update and read by the row this builder is bound to.
 */
package yo.widget.forecast.remote;

import java.util.ArrayList;
import java.util.List;

import app.weather.current.CurrentWeather;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;
import rs.lib.mp.units.UnitSystems;
import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.mp.model.location.LocationSelector;
import yo.notification.forecast.ForecastColors;
import yo.notification.forecast.ForecastTimeBarView;
import yo.widget.WidgetIconHelper;
import yo.widget.forecast.LocationIntentFactory;

/**
 * The time row of the forecast widget: the selected day's hours, evenly spread from 0 to 24, each
 * with the forecast temperature and icon; a click moves the widget's moment to that hour.
 */
public class ForecastBuilder {
    private final Moment moment;
    private final LocationSelector location;
    private final WeatherIconPicker iconPicker = new WeatherIconPicker();
    private final List<TimeCell> cells = new ArrayList<>();
    private boolean interactionEnabled = true;
    private CellLayout cellLayout;
    private ForecastDay forecast;
    private boolean forceVisible;
    private LocationIntentFactory dateSource;

    public ForecastBuilder(Moment moment, LocationSelector location) {
        this.moment = moment;
        this.location = location;
    }

    public void setInteractionEnabled(boolean value) {
        interactionEnabled = value;
    }

    public void setCellLayout(CellLayout value) {
        cellLayout = value;
    }

    public void setForecast(ForecastDay value) {
        forecast = value;
    }

    /**
     * Forced cells keep their time text at the usual opacity; the others fade over a transparent
     * background.
     */
    public void setForceVisible(boolean value) {
        forceVisible = value;
    }

    public void setDateSource(LocationIntentFactory value) {
        dateSource = value;
    }

    public void bindRow(WidgetRow row) {
        row.setTimeRow(this);
    }

    List<TimeCell> getCells() {
        return cells;
    }

    public void update() {
        // Cleared first so repeated updates replace the cells rather than append to them.
        cells.clear();
        int count = cellLayout.timeCellCount;
        long dayStart = moment.getLocalDayStart();
        float timeZone = moment.getTimeZone();
        // Gap in hours between cells; for example 5 cells give 24 / 4 = 6, so the cells show 0, 6,
        // 12, 18 and 24.
        float step = 24f / (count - 1);
        int iconBase = WidgetIconHelper.INSTANCE.getDefaultIconResId();
        for (int i = 0; i < count; i++) {
            // Hours are turned into milliseconds after the local day start; with a 6-hour step,
            // cell 2 lands 12 hours in.
            long localTime = dayStart + (long) (i * step * Clock.HOUR_MS);
            TimeCell cell = new TimeCell();
            cell.layoutId = cellLayout.timeLayoutId;
            cell.cellIndex = i;
            cell.backgroundRes = R.drawable.widget_rect_background;
            cell.alpha = forecast.alpha;
            cell.tintColor = forecast.tintColor;
            cell.textColor = forecast.textColor;
            cell.iconName = forecast.iconName;
            // Fading is the reverse of forced visibility.
            cell.fadeWithAlpha = !forceVisible;
            cell.timeText = ForecastTimeBarView.formatTime(i * step);
            // the last cell shows the weather just before midnight
            long gmt = Clock.localToGmt(Math.min(localTime, dayStart + Clock.DAY_MS - 60000L), timeZone);
            CurrentWeather weather = ForecastColors.getWeatherAt(location.observer.forecastTasks, gmt);
            // With no weather found, or none loaded, the cell keeps no temperature text and no
            // icon.
            if (weather != null && weather.hasWeather) {
                cell.temperatureText = UnitSystems.format("temperature", weather.temperature.getValue(), false) + "°";
                int icon = iconPicker.pickForDayTime(weather, location.isNightAt(gmt));
                // The picker's -1 passes through unchanged; any other index is an offset from the
                // default icon resource, so 3 gives base + 3.
                cell.iconResId = icon == -1 ? -1 : iconBase + icon;
            }
            if (interactionEnabled && dateSource != null) {
                cell.clickIntent = dateSource.createPendingIntent(i, false, location.getSelectedInfo(), localTime);
            }
            cells.add(cell);
        }
    }
}
