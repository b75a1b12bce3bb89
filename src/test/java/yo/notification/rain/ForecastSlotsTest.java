/*
 * Checks the two static ForecastSlots lookups the rain notification uses. getIconIndex maps a
 * weather's precipitation mode and thunder flag to a slot icon index, with -1 for no slot.
 * getTimeOfDayIndex maps an epoch-millisecond time to one of four day parts.
 */
package yo.notification.rain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.weather.current.CurrentWeather;

/** The rain notification's slots: which weather counts as rain, snow or thunder, and the time of day of an hour. */
public class ForecastSlotsTest {
    private static final long HOUR = 3600_000L;

    /**
     * Sets only the precipitation mode and, if asked, thunder; with false, thunder keeps its
     * default.
     */
    private static CurrentWeather weather(String mode, boolean thunder) {
        CurrentWeather w = new CurrentWeather();
        w.sky.precipitation.mode = mode;
        if (thunder) w.sky.thunder.setValue(true);
        return w;
    }

    @Test
    public void precipitationKindPicksTheSlotIconAndThunderWins() {
        assertEquals(-1, ForecastSlots.getIconIndex(weather("no", false)));
        assertEquals(-1, ForecastSlots.getIconIndex(weather(null, false)));
        assertEquals(1, ForecastSlots.getIconIndex(weather("rain", false)));
        assertEquals(2, ForecastSlots.getIconIndex(weather("snow", false)));
        assertEquals(3, ForecastSlots.getIconIndex(weather("rain", true)));
        // Thunder gives 3 whatever the mode, even "no".
        assertEquals(3, ForecastSlots.getIconIndex(weather("no", true)));
        // hail is no slot of its own
        assertEquals(-1, ForecastSlots.getIconIndex(weather("hail", false)));
    }

    @Test
    public void hoursFallIntoMorningDayEveningAndNightAtTheirBounds() {
        // 20,000 whole days after the epoch, so the hours added act as the hour of day. Each bound
        // (5, 12, 17 and 22 o'clock) is tested at the bound and just before it.
        long day = 20_000L * 24 * HOUR;
        assertEquals(3, ForecastSlots.getTimeOfDayIndex(day + 4 * HOUR + 59 * 60_000L));
        assertEquals(0, ForecastSlots.getTimeOfDayIndex(day + 5 * HOUR));
        assertEquals(0, ForecastSlots.getTimeOfDayIndex(day + 12 * HOUR - 1));
        assertEquals(1, ForecastSlots.getTimeOfDayIndex(day + 12 * HOUR));
        assertEquals(1, ForecastSlots.getTimeOfDayIndex(day + 17 * HOUR - 1));
        assertEquals(2, ForecastSlots.getTimeOfDayIndex(day + 17 * HOUR));
        assertEquals(2, ForecastSlots.getTimeOfDayIndex(day + 22 * HOUR - 1));
        assertEquals(3, ForecastSlots.getTimeOfDayIndex(day + 22 * HOUR));
        // Midnight reads 3, as 4:59 does, so night wraps from 22:00 to 5:00.
        assertEquals(3, ForecastSlots.getTimeOfDayIndex(day));
    }
}
