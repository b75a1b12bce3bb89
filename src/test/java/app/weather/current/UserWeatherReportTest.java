/*
 * Sends and clears the shared WeatherServices.currentReport and checks the resulting userWeather
 * and the onChange count, moving time with Clock.setOffsetMillis. All of this state is static, so
 * tearDown removes the listener, clears the report and resets the clock offset.
 */
package app.weather.current;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.weather.model.current.UserWeather;
import rs.lib.mp.time.Clock;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/** The user's weather report puts the user weather in force for its interval; clearing withdraws it. */
@RunWith(RobolectricTestRunner.class)
public class UserWeatherReportTest {
    private static final long T0 = 1797235200000L;
    /**
     * A one-element array lets the lambda increment the count.
     */
    private final int[] changes = {0};
    private final EventListener<Event> onChange = e -> changes[0]++;

    @After
    public void tearDown() {
        WeatherServices.onChange.removeListener(onChange);
        WeatherServices.currentReport.clear();
        Clock.setOffsetMillis(0);
    }

    @Test
    public void sentReportIsInForceForItsInterval() {
        // The clock is shifted before sending, so the report's interval is measured from T0.
        Clock.setOffsetMillis(T0);
        WeatherServices.onChange.addListener(onChange);
        WeatherRequest report = WeatherServices.currentReport;
        report.setIntervalMillis(900000L);
        report.setWeatherId("thunderstorm");
        report.send();

        UserWeather user = WeatherServices.userWeather;
        assertFalse(user.isEmpty());
        // A thunderstorm id becomes an overcast sky with rain and active thunder.
        assertEquals("overcast", user.weather.sky.state.getValue());
        assertTrue(user.weather.sky.precipitation.isRain());
        assertTrue(user.weather.sky.thunder.isActive());
        assertEquals(1, changes[0]);
        assertTrue(report.isValid());

        // The copy keeps the id and validity window. At T0 + 960000 it is past the 900000 ms
        // interval, so it is invalid while still holding its id.
        WeatherRequest copy = new WeatherRequest();
        copy.copyFrom(report);
        Clock.setOffsetMillis(T0 + 960000L);
        assertFalse("expired", copy.isValid());
        assertEquals("thunderstorm", copy.weatherItemId);

        // Clearing empties the user weather, drops the id and fires onChange a second time.
        report.clear();
        assertTrue(user.isEmpty());
        assertFalse(report.isValid());
        assertEquals(null, report.weatherItemId);
        assertEquals(2, changes[0]);
    }

    @Test
    public void skyItemIsReportedAsItIs() {
        WeatherRequest report = WeatherServices.currentReport;
        report.setIntervalMillis(1800000L);
        // A plain sky item keeps its own id as the sky state, with no precipitation or thunder.
        report.setWeatherId("partlyCloudy");
        report.send();
        assertEquals("partlyCloudy", WeatherServices.userWeather.weather.sky.state.getValue());
        assertFalse(WeatherServices.userWeather.weather.sky.precipitation.isActive());
        assertFalse(WeatherServices.userWeather.weather.sky.thunder.isActive());
    }
}
