/*
 * Loads one location's forecast from the StandInServer through the app's usual download path, then
 * checks how ForecastColors.getWeatherAt and ForecastWeather.getTemperatureAt read it. Each moment
 * maps to the interval that holds it, and the temperature runs linearly from one interval start to
 * the next. The second test shifts both clocks before it calls prague(), and realClocks() resets
 * them after every test.
 */
package yo.notification.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import rs.lib.mp.deferred.ControllerRegistry;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import app.core.lib.model.server.ServerConfig;
import app.weather.current.ForecastInterval;
import app.weather.current.WeatherServices;
import rs.lib.mp.AppContext;
import rs.lib.mp.time.Clock;
import server.StandInServer;
import yo.lib.mp.model.location.Location3;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;
import yo.lib.mp.model.location.weather.ForecastWeather;

/**
 * What the notifications read from a location's forecast (the stand-in server's Prague): the
 * weather at a moment (the temperature leap compares now with a day ahead) and the temperature at
 * a time, which the time bar shows between interval starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastReadingTest {

    /**
     * Pumps the main looper until done holds, then asserts it, so a wait that returns without the
     * condition fails here and not at a later step.
     */
    private static void loop(BooleanSupplier done) throws InterruptedException {
        testing.MainLooperWait.until(done);
        assertTrue("condition reached", done.getAsBoolean());
    }

    /** Prague selected with its forecast loaded from the stand-in server. */
    private static LocationSelector prague() throws Exception {
        // The null check keeps a second test in the same process from initialising SystemContext
        // again.
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        AppContext.setContext(RuntimeEnvironment.getApplication());
        String url = StandInServer.start().baseUrl;
        // Both the weather and the location server URLs point at one base URL, so location info
        // and forecast come from the same server.
        ServerConfig.serverUrl = url;
        ServerConfig.locationServerUrl = url;
        // Clears the in-memory weather cache so that a forecast cached by an earlier test is not
        // reused.
        WeatherServices.cache.clearMemory();
        String prague = "gn:3067696";
        // The location info must finish downloading before the selector selects that id.
        LocationInfoDownloadTask info = new LocationInfoDownloadTask(new Location3(prague));
        info.start();
        loop(info::isFinished);
        LocationSelector location = new LocationSelector(new LocationManager2(), "test");
        location.select(prague);
        // Forecast loading is switched on only after selection, and the wait then lasts until
        // intervals exist.
        location.observer.forecastWeather.setForecastEnabled(true);
        loop(() -> location.observer.forecastWeather.getHasIntervals());
        return location;
    }

    @After
    public void realClocks() {
        Clock.setOffsetMillis(0);
        StandInServer.clock = java.time.Clock.systemUTC();
    }

    @Test
    public void weatherAndTemperatureAtATimeComeFromItsInterval() throws Exception {
        ForecastWeather forecast = prague().observer.forecastTasks;
        List<ForecastInterval> intervals = forecast.getForecastIntervalsValue();
        // More than eight intervals ensures that interval 4 has a following interval b.
        assertTrue(intervals.size() > 8);
        ForecastInterval a = intervals.get(4);
        ForecastInterval b = a.next;
        assertSame(a.getWeather(), ForecastColors.getWeatherAt(forecast, a.getStart()));
        // An interval covers [start, end): a minute before its end still reads a's weather, while
        // the end itself already belongs to b.
        assertSame(a.getWeather(), ForecastColors.getWeatherAt(forecast, a.getEnd() - 60_000L));
        assertSame(b.getWeather(), ForecastColors.getWeatherAt(forecast, a.getEnd()));
        // Thirty days before the first start no interval covers the time, so the lookup gives
        // null.
        assertNull("before the forecast", ForecastColors.getWeatherAt(forecast, intervals.get(0).getStart() - 3600_000L * 24 * 30));

        float ta = a.getWeather().temperature.getValue();
        float tb = b.getWeather().temperature.getValue();
        assertEquals(ta, forecast.getTemperatureAt(a.getStart()), 0.01f);
        // Example: if ta is 10 and tb is 14, the midpoint of a reads 12, because b starts at a's
        // end.
        long middle = a.getStart() + (a.getEnd() - a.getStart()) / 2;
        assertEquals("half way to the next interval's temperature", (ta + tb) / 2, forecast.getTemperatureAt(middle), 0.01f);
        // the humidity of the stand-in's data is never a temperature of it
        assertTrue(a.getWeather().humidity.getValue() != ta);
    }

    /** The time bar's colours: an interval's sky knows whether it is night there (Prague's October is overcast day and night). */
    @Test
    public void anIntervalAtNightHasTheNightColourGroup() throws Exception {
        Instant noon = Instant.parse("2026-10-15T12:00:00Z");
        // Offsets the server's clock by the gap between now and the target noon, so it reads that
        // noon and keeps ticking.
        StandInServer.clock = java.time.Clock.offset(java.time.Clock.systemUTC(), Duration.between(Instant.now(), noon));
        Clock.setOffsetMillis(noon.toEpochMilli());
        ForecastWeather forecast = prague().observer.forecastTasks;
        // One hour after noon is daytime, so the overcast sky gives group 1. Twelve hours after
        // noon is midnight, so the same overcast sky gives night group 3.
        assertEquals("by day", 1, ForecastColors.getConditionGroup(ForecastColors.getWeatherAt(forecast, noon.toEpochMilli() + 3600_000L)));
        assertEquals("at midnight", 3, ForecastColors.getConditionGroup(ForecastColors.getWeatherAt(forecast, noon.toEpochMilli() + 12 * 3600_000L)));
    }
}
