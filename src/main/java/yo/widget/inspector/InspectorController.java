/*
 * Renders one inspector cell from the moment model's weather and the selected location. The owner
 * sets the public tintColor, alpha and forecastDay fields before each build. buildCell wraps
 * buildViews in a ForecastCell so the inspector can be added wherever forecast cells go. onReceive
 * handles the click by putting the moment back to live, unless interaction is disabled. Without a
 * weather reading the temperature reads "?", the other weather rows are hidden and the icon is
 * made invisible.
 */
package yo.widget.inspector;

import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;
import rs.lib.mp.locale.LocaleStrings;
import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationSelector;
import yo.widget.WidgetIconHelper;
import yo.widget.forecast.remote.CellLayout;
import yo.widget.forecast.remote.ForecastCell;
import yo.widget.forecast.remote.ForecastDay;
import yo.widget.remote.RemoteViewsHelper;

/**
 * The inspector of a widget: the weather of its moment in words and numbers (location,
 * temperature, sky, feels like, humidity, pressure) over a tinted background. A click on it
 * returns the moment to now.
 */
public class InspectorController {
    /**
     * RGB only; buildViews forces the top byte to opaque, so any alpha bits set here are ignored.
     */
    public int tintColor;
    /**
     * Fraction from 0 to 1, scaled to 0..255 in buildViews.
     */
    public float alpha = 1f;
    public ForecastDay forecastDay;
    public CellLayout cellLayout;
    private final MomentModel model;
    private final LocationSelector location;
    private final WeatherIconPicker iconPicker = new WeatherIconPicker();
    private boolean interactionEnabled = true;
    private int width;
    private int height;

    public InspectorController(MomentModel model, LocationSelector location) {
        this.model = model;
        this.location = location;
    }

    public void setInteractionEnabled(boolean value) {
        interactionEnabled = value;
    }

    public void setSize(int width, int height, boolean isPortrait) {
        this.width = width;
        this.height = height;
    }

    public ForecastCell buildCell() {
        return new ForecastCell() {
            @Override
            public RemoteViews getRemoteViews() {
                // Builds with the context that the ForecastCell base holds, so that context must
                // be set before this is called.
                return buildViews(context.getPackageName());
            }
        };
    }

    /**
     * The moment goes back to now.
     */
    public void onReceive(Intent intent) {
        // With interaction disabled the click is ignored and the moment is left as it is.
        if (!interactionEnabled) return;
        // A moment that is already live is not touched and no change is dispatched.
        if (!model.moment.isLive()) {
            model.moment.setLive(true);
            // The change is dispatched only after setLive, so listeners read the moment in its
            // live state.
            model.moment.dispatchChange();
        }
    }

    private RemoteViews buildViews(String packageName) {
        RemoteViews views = new RemoteViews(packageName, R.layout.widget_inspector_cell);
        views.setImageViewResource(R.id.inspector_background, R.drawable.widget_rect_background);
        // For example, alpha 0.5 gives round(127.5) = 128.
        RemoteViewsHelper.setAlpha(views, R.id.inspector_background, Math.round(255 * alpha));
        // OR-ing in 0xFF000000 makes the filter colour fully opaque, so transparency comes only
        // from the alpha above; for example, tint 0x336699 becomes 0xFF336699.
        RemoteViewsHelper.setColorFilter(views, R.id.inspector_background, 0xFF000000 | tintColor);
        // Without a ForecastDay the text is white, 0xFFFFFFFF.
        int textColor = 0xFF000000 | (forecastDay != null ? forecastDay.textColor : 0xFFFFFF);

        LocationInfo info = location.getSelectedInfo();
        // With no selected location the name is empty, and setText then hides the view.
        setText(views, R.id.location_name, info == null ? "" : info.getNameOrServerName(), textColor);
        CurrentWeather weather = model.weather;
        boolean hasWeather = weather.hasWeather;
        // "?" is the one text that stays visible when there is no weather.
        setText(views, R.id.temperature, hasWeather ? TemperatureFormatter.format(weather, false, true) : "?", textColor);
        setText(views, R.id.description, hasWeather ? TemperatureFormatter.describe(weather) : "", textColor);
        setText(views, R.id.feels_like, hasWeather ? LocaleStrings.translate("Feels like") + " " + TemperatureFormatter.formatFeelsLike(weather) : "", textColor);
        setText(views, R.id.humidity, hasWeather ? LocaleStrings.translate("Humidity") + " " + TemperatureFormatter.formatHumidity(weather) : "", textColor);
        setText(views, R.id.pressure, hasWeather ? LocaleStrings.translate("Pressure") + " " + TemperatureFormatter.formatPressure(weather) : "", textColor);
        // INVISIBLE keeps the icon's space in the layout, unlike the GONE that setText uses for
        // empty rows.
        views.setViewVisibility(R.id.weather_icon, hasWeather ? View.VISIBLE : View.INVISIBLE);
        if (hasWeather) {
            WidgetIconHelper helper = WidgetIconHelper.INSTANCE;
            int index = iconPicker.pickForDayTime(weather, model.isNight());
            String iconSet = forecastDay != null ? forecastDay.iconName : "color";
            // An index of -1 means no icon was picked, and no image is set. Otherwise the image
            // resource is the default id plus the index, so this relies on the icon ids following
            // the default one in order.
            if (index != -1) helper.setIconImage(views, R.id.weather_icon, iconSet, helper.getDefaultIconResId() + index);
        }
        return views;
    }

    private static void setText(RemoteViews views, int viewId, String text, int color) {
        views.setTextViewText(viewId, text);
        views.setTextColor(viewId, color);
        // Null or empty text hides the view with GONE; the null check comes first so isEmpty is
        // never called on null.
        views.setViewVisibility(viewId, text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
