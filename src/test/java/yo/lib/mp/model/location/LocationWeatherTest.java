/*
 * Each test downloads a location's info, selects it through a LocationSelector, enables its
 * current and forecast tasks, and pumps the main looper until the location's CurrentWeather holds
 * weather or an error. setUp points both server URLs at the server from StandInServer and empties
 * the weather memory cache. Single tests then break the weather URL, pick a provider or hide the
 * network.
 */
package yo.lib.mp.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import rs.lib.mp.deferred.ControllerRegistry;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.core.SystemContext;
import rs.lib.mp.AppContext;
import app.core.lib.model.server.ServerConfig;
import app.weather.current.CurrentWeather;
import app.weather.current.WeatherServices;
import rs.lib.mp.download.NetworkMonitor;
import rs.lib.mp.task.NewTaskEvent;
import rs.lib.mp.task.Task2;
import server.StandInServer;

/** J2 through the location's model: selecting a location loads its weather into the location's weather. */
@RunWith(RobolectricTestRunner.class)
public class LocationWeatherTest {
    private static final String PRAGUE = "gn:3067696";
    private static final String NEW_YORK = "gn:5128581";

    @Before
    public void setUp() throws Exception {
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        AppContext.setContext(RuntimeEnvironment.getApplication());
        String url = StandInServer.start().baseUrl;
        ServerConfig.serverUrl = url;
        ServerConfig.locationServerUrl = url;
        // Without this, weather that an earlier test cached in memory could make hasWeather true
        // without any load.
        WeatherServices.cache.clearMemory();
    }

    /**
     * Idles the main looper and sleeps 10 ms per round for at most 6000 rounds, about a minute of
     * sleep. It then asserts, so a condition that is never met fails the test. LocationManagerTest
     * reuses it.
     */
    static void loop(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition reached", done.getAsBoolean());
    }

    static LocationSelector select(String id) throws InterruptedException {
        // The info download must finish and succeed before the selector exists, so the selected id
        // names a place already loaded.
        LocationInfoDownloadTask info = new LocationInfoDownloadTask(new Location3(id));
        info.start();
        loop(info::isFinished);
        assertTrue(info.isSuccess());
        // Each call gets its own LocationManager2, so tests share no manager through their
        // selections.
        LocationSelector selector = new LocationSelector(new LocationManager2(), "test");
        selector.select(id);
        // what the main screen's location moment does when it is shown
        selector.observer.currentTasks.setEnabled(true);
        selector.observer.forecastTasks.setForecastEnabled(true);
        return selector;
    }

    @Test
    public void selectedLocationGetsItsCurrentWeather() throws Exception {
        LocationSelector selector = select(PRAGUE);
        CurrentWeather weather = selector.observer.currentTasks.weather;
        loop(() -> weather.hasWeather);
        assertTrue(weather.temperature.hasValue());
        assertNotNull(weather.sky.state.getValue());
        assertEquals(null, weather.getError());
    }

    /** J6's weather providers: the provider chosen for all locations is the one the next load asks. */
    @Test
    public void chosenProviderIsAsked() throws Exception {
        // The finally block sets the choice back to null, so later tests do not keep asking this
        // provider.
        WeatherServices.setSelectedProviderId("current", "owm");
        try {
            CurrentWeather weather = select(PRAGUE).observer.currentTasks.weather;
            loop(() -> weather.hasWeather);
            assertEquals("owm", weather.sourceId);
        } finally {
            WeatherServices.setSelectedProviderId("current", null);
        }
    }

    @Test
    public void weatherServerErrorReachesTheLocationsWeather() throws Exception {
        // Only the weather URL is broken while locationServerUrl still works, so select's info
        // download succeeds and only the weather fails.
        ServerConfig.serverUrl = StandInServer.start().baseUrl + "/missing";
        LocationSelector selector = select(NEW_YORK);
        CurrentWeather weather = selector.observer.currentTasks.weather;
        loop(() -> weather.getError() != null);
        assertEquals("loadError", weather.getError().getId());
        assertTrue(!weather.hasWeather);
    }

    /** The weather that found no network comes when the device reports a network that came: the updater loads again. */
    @Test
    public void aNetworkThatComesBringsTheWeather() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        // Empty capabilities on the active network make the device look offline, while the Network
        // object stays for the restore.
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        List<Task2> loads = new ArrayList<>();
        // Recording each launched weather task lets the wait below tell when the offline attempts
        // have started and ended.
        WeatherServices.onTaskLaunch.addListener(e -> loads.add(((NewTaskEvent) e).getTask()));
        CurrentWeather weather = select(PRAGUE).observer.currentTasks.weather;
        // Requiring a non-empty list stops the wait from passing before any load has been
        // launched.
        loop(() -> !loads.isEmpty() && loads.stream().allMatch(Task2::isFinished));
        assertFalse(weather.hasWeather);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        // A new callback instance is called directly and nothing registered it, so its effect must
        // reach the updater through shared state.
        new NetworkMonitor.ConnectivityCallback().onAvailable(network);
        loop(() -> weather.hasWeather);
    }
}
