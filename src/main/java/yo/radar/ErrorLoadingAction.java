/*
 * A no-argument callback that reports a failed load to the listener it was built with, through
 * onLoadFailed, and returns null.
 */
package yo.radar;

import kotlin.jvm.functions.Function0;

public final class ErrorLoadingAction implements Function0 {
    public final RadarSetupListener loadListener;

    public ErrorLoadingAction(RadarSetupListener radarSetupListener) {
        this.loadListener = radarSetupListener;
    }

    @Override
    public final Object invoke() {
        this.loadListener.onLoadFailed();
        return null;
    }
}
