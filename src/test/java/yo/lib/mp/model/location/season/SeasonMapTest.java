package yo.lib.mp.model.location.season;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import rs.lib.mp.time.Clock;

/**
 * The season of a day from a location's season map (as the location server gives it): the points
 * keep their order through the year, and a day before the first point belongs to last year's
 * last season.
 */
public class SeasonMapTest {
    private static final String PRAGUE = "02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter";

    private static String seasonOn(SeasonMap map, int month, int day) {
        return map.getSeasons().get(map.getSeasonIndex(Clock.timeOf(2026, month, day, 12, 0, 0))).getSeasonId();
    }

    @Test
    public void eachDayTakesTheSeasonThatBeganLastBeforeIt() {
        SeasonMap map = new SeasonMap(PRAGUE);
        assertEquals("02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter", map.toString());
        assertEquals("summer", seasonOn(map, 6, 21));
        assertEquals("spring", seasonOn(map, 3, 15));
        assertEquals("naked", seasonOn(map, 11, 27));
        assertEquals("winter", seasonOn(map, 12, 31));
        assertEquals("winter", seasonOn(map, 1, 15));
    }
}
