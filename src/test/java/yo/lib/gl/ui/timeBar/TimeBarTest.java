package yo.lib.gl.ui.timeBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import rs.lib.mp.deferred.ControllerRegistry;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import launcher.GlSurfaces;
import rs.lib.mp.display.Point2;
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

    /**
     * Starts the main screen and gives its controller once the stand-in's weather (27°) shows and the wait screen,
     * which covers the stage and takes its taps, has faded out.
     */
    private AppController launchReadyScreen() throws Exception {
        activity = MainScreenAccess.launch(new Intent(Intent.ACTION_MAIN));
        AppController app = ((MainFragment) activity.get().getFragment()).getAppController();
        MomentModel model = app.getModel().getMomentModel();
        MainScreenAccess.runUntil(() -> model.weather.temperature.getValue() == 27
                && !MainScreenAccess.onGlThread(() -> app.getStageView().waitScreen.isVisible()));
        return app;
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

    /** On the main screen, the time bar focused and then unfocused leaves no focus on its cursor. */
    @Test
    public void anUnfocusedBarGivesUpTheFocus() throws Exception {
        activity = MainScreenAccess.launch(new Intent(Intent.ACTION_MAIN));
        AppController app = ((MainFragment) activity.get().getFragment()).getAppController();
        MainScreenAccess.runUntil(() -> app.getStageView().view.getTimeBarController().requestView().getStage() != null);
        TimeBar bar = app.getStageView().view.getTimeBarController().requestView();
        assertTrue(MainScreenAccess.onGlThread(() -> {
            bar.setFocused(true);
            return bar.isFocusPartOfMe();
        }));
        assertFalse(MainScreenAccess.onGlThread(() -> {
            bar.setFocused(false);
            return bar.isFocusPartOfMe();
        }));
    }

    /**
     * On the main screen (15 July, 12:00 in London, +0), a tap on the bar at 22:00 shows that hour's weather in the
     * inspector: the stand-in's night, cooler than the day.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapOnTheBarShowsThatHoursWeatherInTheInspector() throws Exception {
        AppController app = launchReadyScreen();
        MomentModel model = app.getModel().getMomentModel();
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

    /**
     * On the main screen, a drag along the bar from 15:00, first past the touch slop to 18:00, then
     * to 21:00, sets the time under the finger: 21:00.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDragAlongTheBarSetsTheTimeUnderTheFinger() throws Exception {
        AppController app = launchReadyScreen();
        MomentModel model = app.getModel().getMomentModel();
        TimeBar bar = app.getStageView().view.getTimeBarController().requestView();
        long day = model.moment.getLocalDayStart();
        float[][] points = MainScreenAccess.onGlThread(() -> {
            float[][] xy = new float[3][];
            for (int i = 0; i < 3; i++) {
                Point2 p = bar.localToGlobal(new Point2(bar.getXForTime(day + (15 + 3 * i) * HOUR), bar.getHeight() / 2), new Point2());
                xy[i] = new float[]{p.x, p.y};
            }
            return xy;
        });
        View view = GlSurfaces.find(activity.get().getWindow().getDecorView(), new ArrayList<>()).get(0);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, points[1][0], points[1][1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, points[2][0], points[2][1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, points[2][0], points[2][1], 0));

        long at21 = day + 21 * HOUR;
        MainScreenAccess.runUntil(() -> Math.abs(model.moment.getLocalTimeMs() - at21) < 10 * 60000);
        assertEquals(at21, model.moment.getLocalTimeMs(), 10 * 60000);
    }
}
