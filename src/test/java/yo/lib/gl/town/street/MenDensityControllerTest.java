/*
 * Checks that MenDensityController reads the street density from the local time of a
 * YoStageModel's moment. Each step sets that moment's local time and reads findCurrentDensity, and
 * a debug density set last overrides the time-based value.
 */
package yo.lib.gl.town.street;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import rs.lib.mp.deferred.ControllerRegistry;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;

/**
 * How busy the street is by the stage's local time: rush hours full, nights nearly empty.
 */
@RunWith(RobolectricTestRunner.class)
public class MenDensityControllerTest {
    private static final long HOUR = 3600 * 1000L;

    @Test
    public void densityFollowsTheStagesLocalHour() {
        // The context is initialized only when no instance exists, so a second test in the same
        // process reuses it.
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        MomentModel momentModel = new MomentModel(new LocationSelector(new LocationManager2(), "test"), "test");
        YoStageModel stage = new YoStageModel(momentModel, null);
        MenDensityController density = new MenDensityController(stage);
        // Twenty whole days, so only the hour added below sets the time of day.
        long day = 20 * 24 * HOUR;

        stage.moment.setLocalTimeMs(day + 8 * HOUR + HOUR / 2);
        assertEquals(1f, density.findCurrentDensity(), 1e-4f);

        stage.moment.setLocalTimeMs(day + 13 * HOUR);
        assertEquals(0.5833f, density.findCurrentDensity(), 1e-3f);

        stage.moment.setLocalTimeMs(day + 3 * HOUR);
        float night = density.findCurrentDensity();
        // The night value is checked against a range, not an exact figure.
        assertTrue("night " + night, night > 0.08f && night < 0.2f);

        density.setDebugDensity(0.25f);
        // A zero delta: the debug value comes back exactly.
        assertEquals(0.25f, density.findCurrentDensity(), 0f);
    }
}
