package yo.lib.mp.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yo.lib.mp.model.location.LocationWeatherTest.loop;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import app.weather.current.WeatherServices;
import app.weather.model.WeatherCacheRecord;
import rs.lib.mp.AppContext;
import app.landscape.JsonMap;
import app.res.db.local.access.DatabaseHolder;
import app.core.lib.model.server.ServerConfig;
import rs.lib.mp.task.Task2;
import server.StandInServer;

/** J3's model side: home by IP, locations from the location server, recents and home kept in the database. */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

    @Before
    public void setUp() throws Exception {
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        AppContext.setContext(RuntimeEnvironment.getApplication());
        String url = StandInServer.start().baseUrl;
        ServerConfig.serverUrl = url;
        ServerConfig.locationServerUrl = url;
    }

    static void run(Task2 task) throws InterruptedException {
        if (!task.isStarted()) task.start();
        loop(task::isFinished);
        assertTrue(task.isSuccess());
    }

    static LocationManager2 startManager() throws InterruptedException {
        LocationManager2 manager = new LocationManager2();
        run(manager.getProvider());
        manager.start();
        return manager;
    }

    @Test
    public void homeByIpRecentsAndHomeAreStoredAndRestored() throws Exception {
        LocationManager2 manager = startManager();
        // before the IP tells, home is the built-in default, under an id as the others are
        assertEquals("gn:2640729", manager.resolveId("#home"));
        run(manager.startIpDetection());
        assertEquals("gn:2643743", manager.resolveId("#home"));

        run(new LocationInfoDownloadTask(new Location3("gn:3067696")));
        run(new LocationInfoDownloadTask(new Location3("gn:2988507")));
        manager.addRecent("gn:3067696");
        manager.setFixedHomeId("gn:2988507");
        manager.flushPendingEvent();
        // the repository writes in the background; the settings row names the new home once it is done
        loop(() -> {
            JsonMap row = DatabaseHolder.getDatabase().getJsonMapQueries().get("location").executeAsOneOrNull();
            return row != null && row.getJson().contains("\"homeLocationId\":\"gn:2988507\"") && manager.repository.getCompletion().isFinished();
        });

        LocationInfoCollection.INSTANCE.getInfos().clear();
        // as in a new process, the first manager's repository no longer hears the collection (else it took the
        // restored infos, put on the loading thread, while its write read its list on the main thread)
        LocationInfoCollection.infoAddedEvent.removeAll();
        LocationInfoCollection.infoRemovedEvent.removeAll();
        LocationManager2 restored = startManager();
        assertEquals("gn:2988507", restored.getFixedHomeId());
        assertEquals("gn:2988507", restored.resolveId("#home"));
        assertTrue(restored.getRecentLocations().contains("gn:3067696"));
        assertEquals("Prague", LocationInfoCollection.requireInfo("gn:3067696").getNameOrServerName());
    }

    /** An id given with the "gn " prefix is asked for without it, so the location server finds the place. */
    @Test
    public void idWithPrefixLoadsItsPlace() throws Exception {
        run(new LocationInfoDownloadTask(new Location3("gn 3067696")));
        assertEquals("Prague", LocationInfoCollection.requireInfo("gn:3067696").getNameOrServerName());
    }

    /** A request with neither an id nor coordinates names no place: it is not taken for the place nearest 0,0. */
    @Test
    public void requestWithNeitherIdNorCoordinatesFindsNoPlace() throws Exception {
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new Location3((String) null));
        task.start();
        loop(task::isFinished);
        assertNull(task.getPrimaryInfo());
    }

    /** The stored locations enter the collection on the main thread, whose listeners the collection tells. */
    @Test
    public void storedLocationsAreAddedOnTheMainThread() throws Exception {
        List<Thread> threads = new ArrayList<>();
        LocationInfoCollection.infoAddedEvent.addListener(info -> threads.add(Thread.currentThread()));
        startManager();
        assertTrue(!threads.isEmpty() && threads.stream().allMatch(t -> t == Looper.getMainLooper().getThread()));
    }

    /** J2 for home: with the server out of reach, the weather of a place visited far away is not taken for home's. */
    @Test
    public void weatherOfAFarVisitedPlaceIsNotTakenForHome() throws Exception {
        LocationManager2 manager = startManager();
        run(new LocationInfoDownloadTask(new Location3("gn:3067696")));
        run(new LocationInfoDownloadTask(new Location3("gn:5128581")));
        // in Prague, its weather loads
        manager.getGeoLocations().locationInfoKnown(50.09, 14.42, 0, 100f, LocationInfoCollection.requireInfo("gn:3067696"));
        WeatherCacheRecord[] prague = new WeatherCacheRecord[1];
        WeatherServices.INSTANCE.requestWeather(manager.createRequest("gn:3067696", "current"), r -> prague[0] = r);
        loop(() -> prague[0] != null);
        // then in New York, where the weather server is out of reach
        manager.getGeoLocations().locationInfoKnown(40.71, -74.01, 0, 100f, LocationInfoCollection.requireInfo("gn:5128581"));
        String url = ServerConfig.serverUrl;
        ServerConfig.serverUrl = url + "/missing";
        try {
            WeatherCacheRecord[] found = new WeatherCacheRecord[1];
            boolean[] done = new boolean[1];
            manager.findBestWeather(true, "current", r -> { found[0] = r; done[0] = true; });
            loop(() -> done[0]);
            assertNotEquals("gn:3067696", found[0] == null ? null : found[0].getLocationId());
        } finally {
            ServerConfig.serverUrl = url;
        }
    }
}
