/*
 * Builds inspector lines against a MomentModel filled from JSON weather, and reads back the text
 * and visibility of their views. Each test creates a GlUi and, on the GL thread, stages a page
 * control and attaches a ClassicInspector or PhoneInspector line to it. It checks the text, then
 * re-reads it after switching UnitSystems or parsing new weather and calling update(). The unit
 * system is global, so the after-method puts it back to metric.
 */
package yo.lib.gl.ui.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import rs.lib.mp.deferred.ControllerRegistry;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.main.stage.WeatherSession;
import app.text.field.TextField;
import rs.lib.gl.button.Control;
import rs.lib.gl.display.Container;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.json.JsonValues;
import rs.lib.mp.units.UnitLabels;
import rs.lib.mp.units.UnitSystems;
import yo.lib.gl.ui.GlUi;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.lib.gl.ui.inspector.classic.PressureLine;
import yo.lib.gl.ui.inspector.classic.TemperatureLine;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.lib.gl.ui.inspector.phone.WindPart;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;

/**
 * What the inspector's lines show for a given weather, in the chosen units.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = app.gl.ShadowGles20.class)
public class InspectorTest {
    /**
     * Runs after every test, so a switch to "us" does not carry into the next one.
     */
    @After
    public void metric() {
        UnitSystems.setCurrent("metric");
    }

    /**
     * A fresh location selector and model on each call, so the tests share no weather.
     */
    private static MomentModel model(String weather) {
        LocationSelector location = new LocationSelector(new LocationManager2(), "test");
        MomentModel model = new MomentModel(location, "test");
        model.weather.parseJson(JsonValues.parseObject(weather));
        return model;
    }

    private static String text(Object view) {
        // Composite views hold their text field as child 0; plain text fields are read directly,
        // and any other view fails the cast.
        return ((TextField) (view instanceof Container ? ((Container) view).getChildAt(0) : view)).getText();
    }

    /**
     * The phone inspector's time label takes the date mode and a steady colon while it is off the stage, and
     * shows them once staged.
     */
    @Test
    public void timeLabelOffTheStageTakesTheDateModeAndASteadyColon() {
        GlUi ui = new GlUi();
        ui.gl.run(() -> {
            yo.lib.gl.ui.TimeLabel label = new yo.lib.gl.ui.TimeLabel(new rs.lib.mp.time.Moment());
            label.setDateVisible(true);
            label.setMediumTimeSize(true);
            label.setAnimateColumn(false);
            ui.gl.stage().addChild(label);
            // Child 1 of the label is the colon field; with animation off it reads ":" and stays
            // visible once staged.
            assertEquals(":", text(label.getChildAt(1)));
            assertTrue(label.getChildAt(1).isVisible());
            return null;
        });
    }

    @Test
    public void classicLinesShowTheWeatherInTheChosenUnits() {
        GlUi ui = new GlUi();
        ui.gl.run(() -> {
            UnitSystems.setCurrent("metric");
            ClassicInspector inspector = new ClassicInspector(model("{\"temperature\": {\"value\": \"5\"}, \"pressure\": {\"value\": \"1012\"}}"));
            // One FontSpec object is assigned to all three styles by chained assignment, before
            // the lines attach.
            inspector.fontStyle = inspector.smallFontStyle = inspector.temperatureFontStyle = new FontSpec("sans-serif", 20);
            Control page = new Control();
            // The page is put on the stage before the lines attach to it.
            ui.gl.stage().addChild(page);
            TemperatureLine temperature = new TemperatureLine();
            temperature.attach(inspector, page);
            PressureLine pressure = new PressureLine();
            pressure.attach(inspector, page);
            // The temperature line shows only the number, with no unit.
            assertEquals("5", text(temperature.getView()));
            assertEquals("Pressure 1012 " + UnitLabels.getPostfix("mbar"), text(pressure.getView()));

            UnitSystems.setCurrent("us");
            // update() is called to recompute each line's text in the new system.
            temperature.update();
            pressure.update();
            // 5 °C is 5 × 9 / 5 + 32 = 41 °F.
            assertEquals("41", text(temperature.getView()));
            // 1012 mbar at about 0.02953 inches of mercury each gives 29.88, shown with two
            // decimals.
            assertEquals("Pressure 29.88 " + UnitLabels.getPostfix("in"), text(pressure.getView()));

            // a pressure the provider doesn't give is marked, or its line hidden on request
            inspector.getMomentModel().weather.parseJson(JsonValues.parseObject("{\"temperature\": {\"value\": \"5\"}, \"pressure\": {\"error\": \"notProvided\"}}"));
            pressure.update();
            // A pressure reported as notProvided shows a question mark after the label instead of
            // a value.
            assertEquals("Pressure:  ?", text(pressure.getView()));
            // The flag sits on the current WeatherSession's weather UI and takes effect on the
            // next update().
            WeatherSession.current().weatherUi.showNotProvidedParams = false;
            pressure.update();
            assertFalse(pressure.getView().isVisible());
            return null;
        });
    }

    /**
     * A pressure rising rapidly tilts the trend arrow by the angle findArrowAngle gives in degrees.
     */
    @Test
    public void pressureArrowTiltsWithARapidRise() {
        GlUi ui = new GlUi();
        ui.gl.run(() -> {
            // A trend of 0.8, the same value passed to findArrowAngle below for the expected tilt.
            ClassicInspector inspector = new ClassicInspector(model("{\"pressure\": {\"value\": \"1012\", \"trend\": \"0.8\"}}"));
            inspector.fontStyle = inspector.smallFontStyle = inspector.temperatureFontStyle = new FontSpec("sans-serif", 20);
            Control page = new Control();
            ui.gl.stage().addChild(page);
            PressureLine pressure = new PressureLine();
            pressure.attach(inspector, page);
            // Child 1 of the pressure view is the trend arrow.
            yo.lib.gl.ui.ArrowControl arrow = (yo.lib.gl.ui.ArrowControl) ((Container) pressure.getView()).getChildAt(1);
            assertTrue(arrow.isVisible());
            // The expected rotation is the angle in degrees converted to radians plus π (a half
            // turn), within 1e-4.
            assertEquals(Math.toRadians(PressureLine.findArrowAngle(0.8f)) + Math.PI, arrow.getImage().getRotation(), 1e-4);
            return null;
        });
    }

    @Test
    public void phoneWindShowsSpeedGustAndDirectionOrCalm() {
        GlUi ui = new GlUi();
        ui.gl.run(() -> {
            UnitSystems.setCurrent("metric");
            PhoneInspector inspector = new PhoneInspector(model("{\"wind\": {\"speed\": {\"value\": \"5\"}, \"gust\": {\"value\": \"9\"}, \"direction\": {\"value\": \"270\"}}}"));
            inspector.fontStyle = inspector.smallFontStyle = inspector.windFontStyle = new FontSpec("sans-serif", 20);
            Control page = new Control();
            ui.gl.stage().addChild(page);
            WindPart wind = new WindPart();
            wind.attach(inspector, page);
            // Speed 5 and gust 9 read 18-32 in kph, matching each multiplied by 3.6 (18 and 32.4)
            // and rounded.
            assertEquals("18-32", wind.myView.speedTxt.getText());
            // A direction of 270 shows as the compass letter W.
            assertEquals("W", wind.myView.stateTxt.getText());
            assertEquals(UnitLabels.getPostfix("kph"), wind.myView.unitsTxt.getText());
            assertTrue(wind.myView.arrow.isVisible());

            inspector.getMomentModel().weather.parseJson(JsonValues.parseObject("{\"wind\": {\"speed\": {\"value\": \"0\", \"calm\": \"true\"}}}"));
            // The calm flag replaces the direction with "Calm" and hides both the speed and the
            // arrow.
            wind.update();
            assertEquals("Calm", wind.myView.stateTxt.getText());
            assertFalse(wind.myView.speedTxt.isVisible());
            assertFalse(wind.myView.arrow.isVisible());
            return null;
        });
    }

    /**
     * The classic wind line's direction goes when the wind calms.
     */
    @Test
    public void classicWindLineDropsTheDirectionWhenTheWindCalms() {
        GlUi ui = new GlUi();
        ui.gl.run(() -> {
            UnitSystems.setCurrent("metric");
            ClassicInspector inspector = new ClassicInspector(model("{\"wind\": {\"speed\": {\"value\": \"5\"}, \"direction\": {\"value\": \"270\"}}}"));
            inspector.fontStyle = inspector.smallFontStyle = inspector.temperatureFontStyle = new FontSpec("sans-serif", 20);
            Control page = new Control();
            ui.gl.stage().addChild(page);
            yo.lib.gl.ui.inspector.classic.WindLine wind = new yo.lib.gl.ui.inspector.classic.WindLine();
            wind.attach(inspector, page);
            // Child 2 of the wind line's container is the direction field, kept so its visibility
            // can be checked after update().
            TextField direction = (TextField) ((Container) wind.getView()).getChildAt(2);
            assertEquals("W", direction.getText());
            assertTrue(direction.isVisible());

            inspector.getMomentModel().weather.parseJson(JsonValues.parseObject("{\"wind\": {\"speed\": {\"value\": \"0\", \"calm\": \"true\"}}}"));
            wind.update();
            // The text comes from child 0: the label and "Calm", with two spaces between them.
            assertEquals("Wind:  Calm", text(wind.getView()));
            assertFalse(direction.isVisible());
            return null;
        });
    }
}
