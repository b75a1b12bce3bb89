package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import app.text.field.TextField;
import rs.lib.gl.button.Control;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.units.UnitSystems;
import yo.app.AppController;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.weather.LocationWeatherLoader;

/** J1: the launcher's plain start opens the home location: its name in the header and its temperature on the stage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = app.gl.ShadowGles20.class)
public class MainActivityTest {
    private ActivityController<MainActivity> activity;

    @After
    public void finish() {
        MainScreen.finish(activity);
    }

    private static void collectTexts(DisplayObject object, List<String> texts) {
        if (object instanceof TextField && object.isVisible()) {
            texts.add(((TextField) object).getText());
        }
        if (object instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) object).getChildren()) {
                collectTexts(child, texts);
            }
        }
    }

    @Test
    public void plainStartShowsTheHomeLocationAndItsTemperature() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = MainScreen.launch(launch);
        AppController app = MainScreen.app(activity);
        assertNotNull(app);
        assertTrue(app.isContentReady());
        // the landscape's texts (the station's label) are written in the skin's fonts
        assertEquals(app.getStageView().getRootView().getDisplayController().getTheme().getMediumFontStyle(), app.getStageView().view.yostage.mediumFontStyle);

        String resolvedId = app.getModel().getLocation().getResolvedId();
        LocationInfo home = LocationInfoCollection.requireInfo(resolvedId);
        MainScreen.runUntil(() -> !Float.isNaN(app.getModel().getMomentModel().weather.temperature.getValue()));
        float temperature = app.getModel().getMomentModel().weather.temperature.getValue();
        assertFalse(Float.isNaN(temperature));

        List<String> texts = new ArrayList<>();
        collectTexts(app.getStageView().getRootView(), texts);
        assertTrue(texts + " has " + home.getNameOrServerName(), texts.contains(home.getNameOrServerName()));
        // as the app writes it, in its current unit system
        String shown = UnitSystems.format("temperature", temperature, false);
        assertTrue(texts + " has " + shown + "°", texts.contains(shown + "°"));
    }

    /** J2: the header's refresh asks the server for the current weather and the forecast again. */
    @Test
    public void refreshLoadsCurrentWeatherAndForecastFromTheServer() throws Exception {
        activity = MainScreen.launch(new Intent(Intent.ACTION_MAIN));
        AppController app = MainScreen.app(activity);
        LocationWeatherLoader weather = app.getModel().getLocation().observer;
        MainScreen.runUntil(() -> weather.currentWeather.timestamp != 0 && weather.forecastWeather.getLastLoadTimeValue() != 0);
        long current = weather.currentWeather.timestamp;
        long forecast = weather.forecastWeather.getLastLoadTimeValue();
        // the server's download times are whole seconds
        Thread.sleep(1100);

        Control refresh = app.getStageView().view.getRefreshSwitchController().button;
        MainScreen.tap(refresh, refresh.getWidth() / 2, refresh.getHeight() / 2);
        MainScreen.runUntil(() -> weather.currentWeather.timestamp > current && weather.forecastWeather.getLastLoadTimeValue() > forecast);
        assertTrue("current weather downloaded again", weather.currentWeather.timestamp > current);
        assertTrue("forecast downloaded again", weather.forecastWeather.getLastLoadTimeValue() > forecast);
    }

    /** Closing the main screen takes its GL stage apart on the main thread, which the GL thread has handed over. */
    @Test
    public void closingTheMainScreenReportsNoThreadMismatch() throws Exception {
        activity = MainScreen.launch(new Intent(Intent.ACTION_MAIN));
        ShadowLog.clear();
        activity.pause().stop().destroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.throwable != null && String.valueOf(item.throwable.getMessage()).startsWith("Thread mismatch"));
        }
    }
}
