package yo.lib.gl.stage.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.After;
import org.junit.Test;
import rs.lib.mp.deferred.ControllerRegistry;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.color.ColorUtil;
import app.core.lib.model.server.ServerConfig;
import rs.lib.mp.json.JsonValues;
import server.StandInServer;
import yo.lib.gl.ui.GlUi;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.Location3;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;

/**
 * The stage model's rules: its light follows the sun's elevation over the selected place (Prague,
 * from the stand-in server), and the weather's sky sets how the clouds are lit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = app.gl.ShadowGles20.class)
public class YoStageModelTest {
    private static void loop(java.util.function.BooleanSupplier done) throws InterruptedException {
        testing.MainLooperWait.until(done);
        assertTrue("condition reached", done.getAsBoolean());
    }

    private static LocationSelector prague() throws Exception {
        String url = StandInServer.start().baseUrl;
        ServerConfig.serverUrl = url;
        ServerConfig.locationServerUrl = url;
        String prague = "gn:3067696";
        LocationInfoDownloadTask info = new LocationInfoDownloadTask(new Location3(prague));
        info.start();
        loop(info::isFinished);
        LocationSelector location = new LocationSelector(new LocationManager2(), "test");
        location.select(prague);
        loop(() -> location.getSelectedInfo() != null);
        return location;
    }

    /** Sets the moment to the given UTC hour of 21 June 2026 and lets the models follow. */
    private static void at(YoStageModel model, int utcHour) {
        model.moment.setTimeZone(0);
        model.moment.setLocalTimeMs(LocalDateTime.of(2026, 6, 21, utcHour, 0).toInstant(ZoneOffset.UTC).toEpochMilli());
        model.moment.dispatchChange();
        model.apply();
    }

    /**
     * One run for both rules: the moment model leaves work queued on the shared thread that a
     * second test's location manager (never started here) can't take.
     */
    @Test
    public void lightFollowsTheSunAndTheSkyLightsTheClouds() throws Exception {
        GlUi ui = new GlUi();
        LocationSelector location = prague();
        ui.gl.run(() -> {
            YoStageModel model = new YoStageModel(new MomentModel(location, "test"), null);
            // day and night from the sun's elevation
            at(model, 11);
            assertTrue(model.getAstro().sunMoonState.sunPosition.altitude > 30);
            assertFalse(model.light.isDarkForHuman());
            at(model, 23);
            assertTrue(model.getAstro().sunMoonState.sunPosition.altitude < -6);
            assertTrue(model.light.isDarkForHuman());

            // the weather's sky: an overcast sheet lights the clouds dimmer than a clear noon, a storm dimmer still
            at(model, 11);
            int clear = model.light.getCloudsLightColor();
            model.momentModel.weather.parseJson(JsonValues.parseObject("{\"sky\": {\"clouds\": {\"value\": \"overcast\"}}}"));
            model.light.invalidateOvercastSheetLight();
            int overcast = model.light.getCloudsLightColor();
            assertTrue(ColorUtil.getLuma(overcast) < ColorUtil.getLuma(clear));
            model.momentModel.weather.parseJson(JsonValues.parseObject(
                    "{\"sky\": {\"clouds\": {\"value\": \"overcast\"}, \"thunderstorm\": {\"value\": \"true\"}}}"));
            model.light.invalidateOvercastSheetLight();
            assertTrue(ColorUtil.getLuma(model.light.getCloudsLightColor()) < ColorUtil.getLuma(overcast));
            return null;
        });
    }
}
