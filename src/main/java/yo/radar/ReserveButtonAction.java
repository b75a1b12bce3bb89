/*
 * Passes its single argument, cast to Integer, to the fragment's onZoomLevelChanged and returns
 * null.
 */
package yo.radar;

import kotlin.jvm.functions.Function1;

public final class ReserveButtonAction implements Function1 {
    public final RadarFragment radar;

    public ReserveButtonAction(RadarFragment radarFragment) {
        this.radar = radarFragment;
    }

    @Override
    public final Object invoke(Object zoom) {
        this.radar.onZoomLevelChanged((Integer) zoom);
        return null;
    }
}
