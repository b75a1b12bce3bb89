/*
 * Maps weather to colors through a condition group: 2 for a mostly cloudy sky, 3 for any other
 * night sky and 1 otherwise. getBackgroundColor turns a group and a frosty flag into one of two
 * color variants per group, and getWeatherAt returns null when the forecast has no interval
 * covering the moment.
 */
package yo.notification.forecast;

import rs.lib.util.CommonUtils;
import app.weather.current.CurrentWeather;
import app.weather.current.ForecastInterval;
import yo.lib.mp.model.location.weather.ForecastWeather;

public class ForecastColors {

    /**
     * Color for the given weather, picked by its condition group.
     */
    public static int getWeatherColor(CurrentWeather w) {
        // A null weather gets the same color as group 1.
        if (w == null) {
            return 0xFF3C73AA;
        }
        switch (getConditionGroup(w)) {
            case 2:
                return 0xFF4B7D94;
            case 3:
                return 0xFF838C97;
        }
        return 0xFF3C73AA;
    }

    /**
     * Both w and its sky must be non-null; a mostly cloudy condition wins over night, so a mostly
     * cloudy night is group 2.
     */
    public static int getConditionGroup(CurrentWeather w) {
        String condition = w.sky.condition.getValue();
        if (CommonUtils.safeEquals(condition, "mostlyCloudy")) {
            return 2;
        }
        return w.sky.isNight() ? 3 : 1;
    }

    public static CurrentWeather getWeatherAt(ForecastWeather forecastWeather, long moment) {
        ForecastInterval from = forecastWeather.getIntervalAt(moment);
        if (from == null) {
            return null;
        }
        return from.getWeather();
    }

    /**
     * Background color for a condition group; the flag selects the darker variant.
     */
    public static int getBackgroundColor(int conditionGroup, boolean isFrosty) {
        switch (conditionGroup) {
            case 2:
                return isFrosty ? 0xFF31444A : 0xFF4B7D94;
            case 3:
                return isFrosty ? 0xFF3B4143 : 0xFF838C97;
        }
        return isFrosty ? 0xFF222F55 : 0xFF3C73AA;
    }
}
