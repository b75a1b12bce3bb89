/*
 * Checks when a cached weather record counts as valid or expired, and that a record written with
 * toJson and read back with readJson keeps its weather and its error. Each test builds fresh
 * CurrentWeather or ForecastWeather records with the same three constructor arguments. Download
 * times are set relative to Clock.now(), so a record's age is counted back from the moment of the
 * test.
 */
package app.weather.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.RsError;
import rs.lib.mp.json.JsonValues;
import rs.lib.mp.time.Clock;

/** The rules the weather cache rests on: how long a record stays valid, and that a stored record reads back whole. */
@RunWith(RobolectricTestRunner.class)
public class WeatherCacheRecordTest {

    @Test
    public void validityFollowsTheExpireAge() {
        CurrentWeather record = new CurrentWeather("gn:1", "current", "metar");
        // A record whose download time was never set must not count as valid.
        assertFalse("no download, not valid", record.isValid());
        // Passing -1 makes getExpireAge report 1800 seconds, 30 minutes. The next two checks sit
        // one minute either side of that: 29 minutes old is valid, 31 minutes old is not.
        record.setExpireAgeSec(-1);
        assertEquals(1800, record.getExpireAge());
        record.setSuccessfulDownloadTimeMillis(Clock.now() - 29 * 60000L);
        assertTrue(record.isValid());
        record.setSuccessfulDownloadTimeMillis(Clock.now() - 31 * 60000L);
        assertFalse(record.isValid());
        // Validity and expiry are separate rules. At 31 minutes the record is no longer valid but
        // not yet expired, and at 61 minutes it is expired, so expiry falls between 31 and 61
        // minutes.
        assertFalse("current weather expires after an hour", record.isExpired());
        record.setSuccessfulDownloadTimeMillis(Clock.now() - 61 * 60000L);
        assertTrue(record.isExpired());
    }

    @Test
    public void storedRecordReadsBackWithWeatherAndError() {
        CurrentWeather record = new CurrentWeather("gn:1", "current", "metar");
        // Values arrive as strings and must read back as numbers: "12.5" becomes 12.5f and the
        // direction "250" becomes 250f.
        record.readWeather(JsonValues.parseObject("{\"temperature\":{\"value\":\"12.5\"},\"sky\":{\"clouds\":{\"value\":\"overcast\"},"
            + "\"precipitation\":{\"mode\":\"rain\",\"amount\":{\"value\":\"0.8\"}}},\"wind\":{\"speed\":{\"value\":\"3\"},\"direction\":{\"value\":\"250\"}}}"));
        record.setDownloadTimeMillis(Clock.now());
        // The error is set next to the weather so that the round trip has to carry both.
        record.setError(new RsError("loadError", "Update error"));
        JsonObject json = record.toJson();

        // The reading record is fresh, so anything it reports can only have come through the JSON.
        CurrentWeather read = new CurrentWeather("gn:1", "current", "metar");
        read.readJson(json);
        assertTrue(read.getHasWeather());
        // A delta of 0 works because 12.5 and 250 are exact in float.
        assertEquals(12.5f, read.getMomentWeather().temperature.getValue(), 0f);
        assertEquals("overcast", read.getMomentWeather().sky.state.getValue());
        assertTrue(read.getMomentWeather().sky.precipitation.isRain());
        assertEquals(250f, read.getMomentWeather().wind.direction.getValue(), 0f);
        assertEquals("loadError", read.getError().getId());
    }

    @Test
    public void storedRecordReadsBackTheFeelsLikeTemperature() {
        CurrentWeather record = new CurrentWeather("gn:1", "current", "metar");
        // The JSON here holds only temperature and feelsLike, so feelsLike must read back without
        // the other weather fields being present.
        record.readWeather(JsonValues.parseObject("{\"temperature\":{\"value\":\"12.5\"},\"feelsLike\":{\"value\":\"9\"}}"));
        CurrentWeather read = new CurrentWeather("gn:1", "current", "metar");
        read.readJson(record.toJson());
        assertEquals(9f, read.getMomentWeather().feelsLike.getValue(), 0f);
    }

    @Test
    public void nowcastingRecordExpiresByItsExpireAge() {
        // A nowcasting forecast with an expire age of -1 expires between 29 and 31 minutes.
        // Current weather at 31 minutes, shown above, is still not expired.
        ForecastWeather record = new ForecastWeather("gn:1", "nowcasting", "rallelix-nowcasting");
        record.setExpireAgeSec(-1);
        record.setSuccessfulDownloadTimeMillis(Clock.now() - 29 * 60000L);
        assertFalse(record.isExpired());
        record.setSuccessfulDownloadTimeMillis(Clock.now() - 31 * 60000L);
        assertTrue(record.isExpired());
    }
}
