package yo.widget.forecast.remote.style;

import yo.widget.forecast.remote.ForecastDay;

/**
 * The background of a forecast cell: the widget's own background, or, behind dark text, a light
 * one in the text color.
 */
public class CellStyle {
    public static class Colors {
        public float alpha;
        public int tintColor;
    }

    public static Colors pick(ForecastDay day, boolean darkForeground) {
        Colors colors = new Colors();
        if (darkForeground) {
            colors.tintColor = day.textColor;
            colors.alpha = 0.3f;
        } else {
            colors.tintColor = day.tintColor;
            colors.alpha = day.alpha;
        }
        return colors;
    }
}
