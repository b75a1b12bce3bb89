/*
 * Adapts a TemperatureIndicator to a Kotlin Function0, so that invoking the callback refreshes the
 * indicator and returns null.
 */
package yo.lib.gl.ui;

import kotlin.jvm.functions.Function0;

public final class TemperatureIndicatorCallback implements Function0 {
    public final TemperatureIndicator indicator;

    public TemperatureIndicatorCallback(TemperatureIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public final Object invoke() {
        this.indicator.refresh();
        return null;
    }
}
