/*
 * Captures a location update as a no-argument Kotlin function, so it can be handed on and run
 * later. The handler, selector, name, code and stage are stored at construction. invoke passes
 * exactly these to handler.update and returns null, so each call repeats the same update.
 */
package yo.app.header;

import kotlin.jvm.functions.Function0;
import yo.lib.gl.stage.YoStage;
import yo.lib.mp.model.location.LocationSelector;

public final class HeaderLocationAction implements Function0<Object> {
    public final HeaderLocationUpdater.Handler handler;
    public final LocationSelector location;
    public final String locationName;
    public final String locationCode;
    public final YoStage stage;

    public HeaderLocationAction(final HeaderLocationUpdater.Handler handler, final LocationSelector location, final String locationName, final String locationCode, final YoStage stage) {
        this.handler = handler;
        this.location = location;
        this.locationName = locationName;
        this.locationCode = locationCode;
        this.stage = stage;
    }

    @Override
    final public Object invoke() {
        handler.update(location, locationName, locationCode, stage);
        return null;
    }
}
