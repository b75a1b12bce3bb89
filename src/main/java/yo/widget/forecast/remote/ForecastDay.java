package yo.widget.forecast.remote;

import yo.widget.WidgetInfo;
import yo.widget.WidgetThemeConfig;

/**
 * The look of one forecast widget, taken from the widget theme: colors, background alpha and the
 * icon set, with the widget it belongs to.
 */
public class ForecastDay {
    public int widgetId;
    public String sourceId;
    /**
     * The theme: 0 light, 2 hand-picked icons, others dark.
     */
    public int colorMode = 1;
    public int textColor;
    public int tintColor;
    public float alpha;
    public String iconName;
    public boolean showBackground;

    public static ForecastDay create(WidgetThemeConfig theme, WidgetInfo info) {
        ForecastDay day = new ForecastDay();
        if (info != null) {
            day.widgetId = info.appWidgetId;
            day.sourceId = info.locationId;
        }
        day.colorMode = theme.themeId;
        day.textColor = theme.textColor;
        day.tintColor = theme.backgroundColor;
        day.alpha = theme.getBackgroundAlpha();
        day.iconName = theme.getIconSetId();
        day.showBackground = day.alpha > 0.02f;
        return day;
    }
}
