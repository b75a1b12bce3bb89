package yo.lib.gl.ui.timeBar;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import rs.lib.mp.deferred.ControllerRegistry;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;
import rs.lib.mp.units.UnitSystems;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.activity.MainScreenAccess;
import yo.app.AppController;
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

    private ActivityController<MainActivity> activity;

    @After
    public void realTime() {
        MainScreenAccess.finish(activity);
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

    /**
     * On the main screen (15 July, 12:00 in London, +0), a tap on the bar at 22:00 shows that hour's weather in the
     * inspector: the stand-in's night, cooler than the day.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapOnTheBarShowsThatHoursWeatherInTheInspector() throws Exception {
        activity = MainScreenAccess.launch(new Intent(Intent.ACTION_MAIN));
        AppController app = ((MainFragment) activity.get().getFragment()).getAppController();
        MomentModel model = app.getModel().getMomentModel();
        // the wait screen covers the stage (and takes its taps) until it has faded out
        MainScreenAccess.runUntil(() -> model.weather.temperature.getValue() == 27
                && !MainScreenAccess.onGlThread(() -> app.getStageView().waitScreen.isVisible()));
        TimeBar bar = app.getStageView().view.getTimeBarController().requestView();
        long at22 = model.moment.getLocalDayStart() + 22 * HOUR;
        float x = MainScreenAccess.onGlThread(() -> bar.getXForTime(at22));

        MainScreenAccess.tap(bar, x, bar.getHeight() / 2);
        String expected = UnitSystems.format("temperature", 18, false);
        Callable<String> shown = () -> app.getStageView().view.getInspectorFolderController().getFolder().getFullView().getTemperatureTxt().getText();
        MainScreenAccess.runUntil(() -> expected.equals(MainScreenAccess.onGlThread(shown)));
        assertEquals(expected, MainScreenAccess.onGlThread(shown));
        assertEquals(at22, model.moment.getLocalTimeMs(), 10 * 60000);
    }
}
