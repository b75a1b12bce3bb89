package yo.lib.gl.ui.timeBar;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.After;
import org.junit.Test;
import rs.lib.mp.deferred.ControllerRegistry;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;
import yo.lib.gl.ui.GlUi;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;

/**
 * Where the time bar puts a time, and which time a touch at a place on the bar means: a bar 1000
 * wide with margins of 50, in a time zone of +0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = app.gl.ShadowGles20.class)
public class TimeBarTest {
    private static final long HOUR = 3600000L;
    private static final long DAY = LocalDate.of(2026, 6, 10).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();

    @After
    public void realTime() {
        Clock.setOffsetMillis(0);
    }

    private static TimeBar bar() {
        LocationSelector location = new LocationSelector(new LocationManager2(), "test");
        TimeBar bar = new TimeBar(location, new MomentModel(location, "test"));
        bar.sideMargin = 50;
        bar.setWidth(1000);
        bar.getMoment().setTimeZone(0);
        return bar;
    }

    @Test
    public void aChosenDaySpansTheBarBetweenTheMargins() {
        GlUi ui = new GlUi();
        ui.gl.run(() -> {
            TimeBar bar = bar();
            Moment moment = bar.getMoment();
            moment.setLocalTimeMs(DAY - 2 * 86400000L + 10 * HOUR);
            long day = moment.getLocalDayStart();
            assertEquals(275, bar.getXForTime(day + 6 * HOUR), 0.01f);
            assertEquals(950, bar.getXForTime(day + 24 * HOUR), 0.01f);
            assertEquals(day + 18 * HOUR, bar.getTimeForX(725), 60000);
            return null;
        });
    }

    @Test
    public void liveBarStretchesWhatIsLeftOfToday() {
        GlUi ui = new GlUi();
        ui.gl.run(() -> {
            TimeBar bar = bar();
            // 18 hours are left at 06:00, more than the 15 the bar shows at least: 50 px an hour
            Clock.setOffsetMillis(DAY + 6 * HOUR);
            assertEquals(50, bar.getXForTime(DAY + 6 * HOUR), 0.5f);
            assertEquals(350, bar.getXForTime(DAY + 12 * HOUR), 0.5f);
            assertEquals(DAY + 12 * HOUR, bar.getTimeForX(350), 60000);
            // at 20:00 the bar still shows 15 hours, 60 px each, and today ends at the right margin
            Clock.setOffsetMillis(DAY + 20 * HOUR);
            bar.getMoment().resetDayCache();
            assertEquals(710, bar.getXForTime(DAY + 20 * HOUR), 0.5f);
            assertEquals(830, bar.getXForTime(DAY + 22 * HOUR), 0.5f);
            assertEquals(DAY + 22 * HOUR, bar.getTimeForX(830), 60000);
            // with tomorrow shown, today starts at the left margin and tomorrow follows it
            bar.setTomrrowVisible(true);
            assertEquals(50, bar.getXForTime(DAY + 20 * HOUR), 0.5f);
            assertEquals(DAY + 24 * HOUR, bar.getTimeForX(300));
            return null;
        });
    }
}
