/*
 * Drives ForecastPanel with real forecast data. The first test points ServerConfig at a local
 * server started by StandInServer, downloads the location's info and selects it in a
 * LocationSelector. It then waits for forecast intervals, builds the panel on the GL thread and
 * checks its first two day tiles. The second test launches the main screen at a fixed clock and
 * waits for the weather and for the wait screen to hide. It then taps the third tile and waits for
 * the inspector and the moment to move to that day.
 */
package yo.lib.gl.ui.forecastPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Instant;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import rs.lib.mp.deferred.ControllerRegistry;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.lib.model.server.ServerConfig;
import app.weather.current.WeatherServices;
import rs.lib.gl.button.Control;
import rs.lib.gl.button.ControlTheme;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.time.Clock;
import rs.lib.mp.units.UnitSystems;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.activity.MainScreenAccess;
import yo.app.AppController;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.gl.ui.GlUi;
import yo.lib.mp.model.location.Location3;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;
import server.StandInServer;

/**
 * J1's forecast panel: a location's forecast from the weather server reaches the panel's day tiles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = app.gl.ShadowGles20.class)
public class ForecastPanelTest {
    /**
     * Assigned only by the test that launches the main screen.
     */
    private ActivityController<MainActivity> activity;

    @After
    public void finish() {
        MainScreenAccess.finish(activity);
    }

    /**
     * Pumps the main looper until done holds, then asserts it, so a wait that gives up with the
     * condition still false fails with "condition reached".
     */
    private static void loop(java.util.function.BooleanSupplier done) throws InterruptedException {
        testing.MainLooperWait.until(done);
        assertTrue("condition reached", done.getAsBoolean());
    }

    @Test
    public void tilesShowTodayAndTheForecastDaysTemperatures() throws Exception {
        GlUi ui = new GlUi();
        String url = StandInServer.start().baseUrl;
        // The weather and location servers both go to the same local URL, so the downloads below
        // reach it.
        ServerConfig.serverUrl = url;
        ServerConfig.locationServerUrl = url;
        // Clears the forecast memory cache so data held from an earlier run in the process is not
        // read in place of the server's.
        WeatherServices.cache.clearMemory();
        String prague = "gn:3067696";
        LocationInfoDownloadTask info = new LocationInfoDownloadTask(new Location3(prague));
        info.start();
        // The location's info must finish downloading before select() is called.
        loop(info::isFinished);
        LocationSelector location = new LocationSelector(new LocationManager2(), "test");
        location.select(prague);
        location.observer.forecastWeather.setForecastEnabled(true);
        // Forecasting is enabled first; the wait ends once the forecast has any intervals.
        loop(() -> location.observer.forecastWeather.getHasIntervals());

        ui.gl.run(() -> {
            FontSpec font = new FontSpec("sans-serif", 20);
            ((ControlTheme) ui.gl.stage().getUiManager().getTheme()).addInitializer(new ControlTheme.ControlInitializer() {
                @Override
                public void init(Control control) {
                    ((DayTile) control).smallFontStyle = font;
                    ((DayTile) control).mediumFontStyle = font;
                }
            }, DayTile.class);
            ForecastPanel panel = new ForecastPanel(location);
            panel.setWidth(1000);
            ui.gl.stage().addChild(panel);
            // The width is set before validate(), so the tiles are laid out across 1000 units.
            panel.validate();
            Control tiles = panel.getTileContainer();
            assertTrue("a tile a day", tiles.getChildren().size() >= 2);
            DayTile today = (DayTile) tiles.getChildAt(0);
            DayTile tomorrow = (DayTile) tiles.getChildAt(1);
            assertEquals("Today", today.getTitleLabel().getText());
            assertTrue(tomorrow.getTemperatureLabel().isVisible());
            // Matches an optional minus sign, one or more digits and a degree sign, such as "-3°"
            // or "12°".
            assertTrue(tomorrow.getTemperatureLabel().getText(), tomorrow.getTemperatureLabel().getText().matches("-?\\d+°"));
            return null;
        });
    }

    /**
     * On the main screen on 30 September (London, +0), the tile of 2 October reads its own day, and a tap on it shows
     * that day's weather in the inspector: the stand-in's October, colder than September's today.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    // a sandbox of its own: the weather of its day stays out of the other main screen tests
    @Config(instrumentedPackages = "process.forecastPanel.aTappedDayTileShowsThatDaysWeatherInTheInspector")
    public void aTappedDayTileShowsThatDaysWeatherInTheInspector() throws Exception {
        // The launch takes a fixed time in epoch milliseconds, so the tile titles and the
        // inspector's day are known in advance.
        activity = MainScreenAccess.launch(new Intent(Intent.ACTION_MAIN), Instant.parse("2026-09-30T12:00:00Z").toEpochMilli());
        AppController app = ((MainFragment) activity.get().getFragment()).getAppController();
        MomentModel model = app.getModel().getMomentModel();
        // the wait screen covers the stage (and takes its taps) until it has faded out
        MainScreenAccess.runUntil(() -> model.weather.temperature.getValue() == 27
                && !MainScreenAccess.onGlThread(() -> app.getStageView().waitScreen.isVisible()));
        // Child index 2 is the third tile, two days after the one at index 0.
        DayTile tile = (DayTile) app.getStageView().view.getForecastPanelController().requestView().getTileContainer().getChildAt(2);
        assertEquals("Fr 2", tile.getTitleLabel().getText());

        MainScreenAccess.tap(tile, tile.getWidth() / 2, tile.getHeight() / 2);
        // The expected text is 10, formatted by UnitSystems for the current system.
        String expected = UnitSystems.format("temperature", 10, false);
        Callable<String> shown = () -> app.getStageView().view.getInspectorFolderController().getFolder().getFullView().getTemperatureTxt().getText();
        // The check waits until the inspector's temperature text equals the expected one.
        MainScreenAccess.runUntil(() -> expected.equals(MainScreenAccess.onGlThread(shown)));
        assertEquals(expected, MainScreenAccess.onGlThread(shown));
        // The moment's local day start has moved to the tapped tile's day.
        assertEquals(Clock.toMillis(2026, 10, 2), model.moment.getLocalDayStart());
    }
}
