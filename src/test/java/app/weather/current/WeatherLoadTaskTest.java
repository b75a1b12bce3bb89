/*
 * Runs WeatherLoadTask against the local server from StandInServer for current weather, a forecast
 * and an unserved location id. Each result is read back from WeatherServices.cache, mostly after
 * its memory layer is cleared, so records come from the store. run() starts a task and waits on
 * the main looper until it finishes. Moving the clock offset between loads separates a reused
 * record from a new download by its download time, and realClock resets the offset after each
 * test.
 */
package app.weather.current;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import rs.lib.mp.AppContext;
import app.core.lib.model.server.ServerConfig;
import app.weather.model.ForecastWeather;
import app.weather.model.WeatherCacheRecord;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.Clock;
import server.StandInServer;

/** J2: weather of a location loads from the weather server, is cached, and a refresh loads it again. */
@RunWith(RobolectricTestRunner.class)
public class WeatherLoadTaskTest {
    private static final String PRAGUE = "3067696";

    @Before
    public void setUp() throws Exception {
        // SystemContext is initialised only once per process, while AppContext is set before every
        // test.
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        AppContext.setContext(RuntimeEnvironment.getApplication());
        // Points every weather request at the local server.
        ServerConfig.serverUrl = StandInServer.start().baseUrl;
        // Clearing memory keeps records from an earlier test from being returned instead of a
        // download.
        WeatherServices.cache.clearMemory();
    }

    @After
    public void realClock() {
        Clock.setOffsetMillis(0);
    }

    /**
     * The assert after the wait fails the test if the task still hasn't finished.
     */
    static void run(Task2 task) throws InterruptedException {
        task.start();
        testing.MainLooperWait.until(task::isFinished);
        assertTrue("task finished", task.isFinished());
    }

    @Test
    public void currentWeatherLoadsIsCachedAndRefreshReloads() throws Exception {
        WeatherRequest request = new WeatherRequest(PRAGUE, "current", "metar");
        // Forces a download even if a stored record exists.
        request.setIgnoreLocalCache(true);
        WeatherLoadTask task = new WeatherLoadTask(request);
        run(task);
        assertTrue(task.isSuccess());

        // With the memory layer empty, getRecord has to read the stored record.
        WeatherServices.cache.clearMemory();
        app.weather.model.CurrentWeather record = (app.weather.model.CurrentWeather) WeatherServices.cache.getRecord(request, false);
        assertNotNull("stored in the database", record);
        assertTrue(record.isValid());
        CurrentWeather weather = record.getMomentWeather();
        assertTrue(weather.hasWeather);
        assertTrue(weather.temperature.hasValue());
        assertTrue(weather.humidity.getValue() > 0);
        assertNotNull(weather.sky.state.getValue());
        assertEquals("metar", weather.sourceId);
        long downloaded = record.getDownloadTimeMillis();

        // a second load finds the valid record and downloads nothing
        Clock.setOffsetMillis(Clock.now() + 2000);
        WeatherRequest again = new WeatherRequest(PRAGUE, "current", "metar");
        WeatherLoadTask cached = new WeatherLoadTask(again);
        run(cached);
        assertTrue(cached.isSuccess());
        assertEquals(downloaded, WeatherServices.cache.getRecord(again, false).getDownloadTimeMillis());

        // a refresh ignores the cache and downloads again
        WeatherRequest refresh = new WeatherRequest(PRAGUE, "current", "metar");
        refresh.setIgnoreLocalCache(true);
        run(new WeatherLoadTask(refresh));
        // A later download time than the first one shows a new download; this works because the
        // clock was moved forward 2000 ms.
        assertTrue(WeatherServices.cache.getRecord(refresh, false).getDownloadTimeMillis() > downloaded);
    }

    @Test
    public void forecastLoadsAsChainedIntervals() throws Exception {
        WeatherRequest request = new WeatherRequest(PRAGUE, "forecast", "yrno");
        request.setIgnoreLocalCache(true);
        WeatherLoadTask task = new WeatherLoadTask(request);
        run(task);
        assertTrue(task.isSuccess());
        ForecastWeather forecast = (ForecastWeather) WeatherServices.cache.getRecord(request, false);
        assertTrue(forecast.getIntervals().size() > 10);
        ForecastInterval first = forecast.getIntervals().get(0);
        // The intervals are chained, so each one ends where the next starts, and each lasts 3 ×
        // 3600000 = 10800000 ms.
        assertEquals(first.getEnd(), first.next.getStart());
        assertEquals(3 * 3600000L, first.getEnd() - first.getStart());
        assertTrue(first.getWeather().temperature.hasValue());
        assertEquals("forecast", first.requestId);
    }

    @Test
    public void serverErrorFinishesTheTaskAndIsStoredInTheRecord() throws Exception {
        // An id the server does not serve: the task finishes without success, and the error is
        // stored in the cache record, which is left invalid.
        WeatherRequest request = new WeatherRequest("999999", "current", "metar");
        WeatherLoadTask task = new WeatherLoadTask(request);
        run(task);
        assertFalse(task.isSuccess());
        assertEquals("loadError", task.getError().getId());
        WeatherCacheRecord record = WeatherServices.cache.getRecord(request, false);
        assertEquals("loadError", record.getError().getId());
        assertFalse(record.isValid());
    }
}
