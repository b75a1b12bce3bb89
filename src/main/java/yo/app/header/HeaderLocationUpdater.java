package yo.app.header;

import yo.lib.gl.stage.YoStage;
import yo.lib.mp.model.location.LocationSelector;

/**
 * Hands the header the selected location's name, read on the main thread, for the GL thread.
 */
public final class HeaderLocationUpdater {
    private HeaderLocationUpdater() {
    }

    public interface Handler {
        void update(LocationSelector location, String locationName, String locationCode, YoStage stage);
    }
}
