/*
 * Checks the static ForecastColors lookups: a CurrentWeather's sky gives a condition group, and a
 * group plus a frost flag gives an ARGB colour. The two helpers build weathers that differ only in
 * cloud state and night flag, so each assertion varies one input.
 */
package yo.notification.forecast;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.weather.current.CurrentWeather;

/** The ongoing notification's forecast colours: the condition group of a weather (its cloud state, night) and the colour of each group. */
public class ForecastColorsTest {

    /**
     * Builds a default CurrentWeather with only the sky's cloud state set; null is passed through
     * as it is, to test the fallback.
     */
    private static CurrentWeather clouds(String value) {
        CurrentWeather w = new CurrentWeather();
        w.sky.state.setValue(value);
        return w;
    }

    /**
     * Adds the night flag to clouds(value), so a night weather differs from its day twin in that
     * flag alone.
     */
    private static CurrentWeather night(String value) {
        CurrentWeather w = clouds(value);
        w.sky.setNight(true);
        return w;
    }

    @Test
    public void cloudCoverGivesTheGroupAndItsColour() {
        assertEquals(1, ForecastColors.getConditionGroup(clouds("clear")));
        assertEquals(1, ForecastColors.getConditionGroup(clouds("partlyCloudy")));
        // A null cloud state is not an error: it falls into group 1, as clear does.
        assertEquals(1, ForecastColors.getConditionGroup(clouds(null)));
        assertEquals(2, ForecastColors.getConditionGroup(clouds("mostlyCloudy")));
        assertEquals(1, ForecastColors.getConditionGroup(clouds("overcast")));
        // at night: group 3, but for "mostlyCloudy"
        assertEquals(3, ForecastColors.getConditionGroup(night("clear")));
        assertEquals(3, ForecastColors.getConditionGroup(night("overcast")));
        assertEquals(2, ForecastColors.getConditionGroup(night("mostlyCloudy")));

        // A null weather still gives a colour, the same one that clear and overcast skies give by
        // day.
        assertEquals(0xFF3C73AA, ForecastColors.getWeatherColor(null));
        assertEquals(0xFF3C73AA, ForecastColors.getWeatherColor(clouds("clear")));
        assertEquals(0xFF4B7D94, ForecastColors.getWeatherColor(clouds("mostlyCloudy")));
        assertEquals(0xFF3C73AA, ForecastColors.getWeatherColor(clouds("overcast")));
        assertEquals(0xFF838C97, ForecastColors.getWeatherColor(night("clear")));
    }

    @Test
    public void frostSelectsTheDarkerBackgroundOfEachGroup() {
        assertEquals(0xFF3C73AA, ForecastColors.getBackgroundColor(1, false));
        // With frost true, group 1 gives a second colour, and group 7 below falls back to that
        // same colour.
        assertEquals(0xFF222F55, ForecastColors.getBackgroundColor(1, true));
        assertEquals(0xFF31444A, ForecastColors.getBackgroundColor(2, true));
        assertEquals(0xFF3B4143, ForecastColors.getBackgroundColor(3, true));
        assertEquals("an unknown group reads as group 1", 0xFF222F55, ForecastColors.getBackgroundColor(7, true));
    }
}
