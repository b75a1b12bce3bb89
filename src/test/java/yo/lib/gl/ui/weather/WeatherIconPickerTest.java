/*
 * Checks which WeatherIcon value WeatherIconPicker.pickForDayTime returns for weathers parsed from
 * JSON. Precipitation and thunder are picked ahead of clouds, the boolean picks night faces, and
 * fog or low visibility replaces a clear sky.
 */
package yo.lib.gl.ui.weather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.weather.current.CurrentWeather;
import rs.lib.mp.json.JsonValues;

/**
 * The icon a weather gets on the forecast panel, the time bar and the inspector.
 */
public class WeatherIconPickerTest {
    private final WeatherIconPicker picker = new WeatherIconPicker();

    /**
     * Builds a weather with a fixed temperature of 5 and the given sky object. When visibility is
     * not null, it also adds a visibility value as a string.
     */
    private static CurrentWeather weather(String sky, String visibility) {
        CurrentWeather w = new CurrentWeather();
        w.parseJson(JsonValues.parseObject("{\"temperature\": {\"value\": \"5\"}, \"sky\": " + sky
                + (visibility == null ? "" : ", \"visibility\": {\"value\": \"" + visibility + "\"}") + "}"));
        return w;
    }

    @Test
    public void precipitationAndThunderWinOverClouds() {
        // A second argument of true asks for the night face, as the partly cloudy case below
        // shows; a light rain wins over the overcast clouds.
        assertEquals(WeatherIcon.LIGHT_RAIN, picker.pickForDayTime(weather("{\"clouds\": {\"value\": \"overcast\"}, \"precipitation\": {\"mode\": \"rain\", \"intensity\": \"light\"}}", null), true));
        assertEquals("hail shows as rain", WeatherIcon.HEAVY_RAIN, picker.pickForDayTime(weather("{\"precipitation\": {\"mode\": \"hail\", \"intensity\": \"heavy\"}}", null), false));
        assertEquals(WeatherIcon.SNOW, picker.pickForDayTime(weather("{\"precipitation\": {\"mode\": \"snow\", \"intensity\": \"unknown\"}}", null), false));
        // Thunder outranks heavy rain.
        assertEquals(WeatherIcon.THUNDERSTORM, picker.pickForDayTime(weather("{\"thunderstorm\": {\"value\": \"true\"}, \"precipitation\": {\"mode\": \"rain\", \"intensity\": \"heavy\"}}", null), false));
        // An intensity outside the known values gives UNSUPPORTED, not a rain icon.
        assertEquals("a rain of no known intensity hides the icon", WeatherIcon.UNSUPPORTED, picker.pickForDayTime(weather("{\"precipitation\": {\"mode\": \"rain\", \"intensity\": \"strange\"}}", null), false));
    }

    @Test
    public void cloudsHaveNightFacesAndMistHidesThem() {
        assertEquals(WeatherIcon.CLEAR, picker.pickForDayTime(weather("{\"clouds\": {\"value\": \"clear\"}}", null), false));
        assertEquals(WeatherIcon.PARTLY_CLOUDY_NIGHT, picker.pickForDayTime(weather("{\"clouds\": {\"value\": \"partlyCloudy\"}}", null), true));
        assertEquals("overcast has no night face", WeatherIcon.OVERCAST, picker.pickForDayTime(weather("{\"clouds\": {\"value\": \"overcast\"}}", null), true));
        assertEquals(WeatherIcon.FOG, picker.pickForDayTime(weather("{\"clouds\": {\"value\": \"clear\"}, \"phenomenon\": {\"value\": \"fog\"}}", null), false));
        // A visibility of 800 turns a clear sky into THICK_MIST, while 1000 in the next case
        // leaves it CLEAR.
        assertEquals(WeatherIcon.THICK_MIST, picker.pickForDayTime(weather("{\"clouds\": {\"value\": \"clear\"}}", "800"), false));
        assertEquals(WeatherIcon.CLEAR, picker.pickForDayTime(weather("{\"clouds\": {\"value\": \"clear\"}}", "1000"), false));
        // A weather with nothing parsed gives -1.
        assertEquals("no weather, no icon", -1, picker.pickForDayTime(new CurrentWeather(), false));
    }
}
