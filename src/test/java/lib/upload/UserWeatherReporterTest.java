/*
 * Checks that UserWeatherReporter.send posts a map of report fields to the local server started by
 * StandInServer, and that the server's WeatherReportHandler records exactly that map. setUp points
 * ServerConfig at a freshly started server and empties the static REPORTS list, which would
 * otherwise keep entries from earlier tests run in the same JVM.
 */
package lib.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.lib.model.server.ServerConfig;
import lib.core.data.model.stats.report.ClientIds;
import server.StandInServer;
import server.WeatherReportHandler;

/** The user weather report is posted to the weather server, which keeps what it was sent. */
@RunWith(RobolectricTestRunner.class)
public class UserWeatherReporterTest {
    @Before
    public void setUp() throws Exception {
        ServerConfig.serverUrl = StandInServer.start().baseUrl;
        ServerConfig.clientId = "c1";
        WeatherReportHandler.REPORTS.clear();
    }

    @Test
    public void reportReachesTheServer() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("weather", "partlyCloudy");
        params.put("utc_observed", "2026-12-14T10:00:00Z");
        params.put("lat", "50.08");
        // A value with a space and an ampersand checks that field values reach the server intact.
        params.put("location_id", "3067696 & co");
        params.put("cid", ClientIds.cid());
        assertTrue(new UserWeatherReporter().send(params));
        assertEquals(1, WeatherReportHandler.REPORTS.size());
        // Map.equals ignores order, so this compares the keys and values the server kept, not
        // their order.
        assertEquals(params, WeatherReportHandler.REPORTS.get(0));
    }
}
