/*
 * Wraps a ForecastPanel as a Kotlin Function0 callback whose invoke calls its onUpdate and returns
 * null.
 */
package yo.lib.gl.ui.forecastPanel;

import kotlin.jvm.functions.Function0;

public final class ForecastPanelDInvoker implements Function0 {
    public final ForecastPanel forecastPanel;

    public ForecastPanelDInvoker(ForecastPanel forecastPanel) {
        this.forecastPanel = forecastPanel;
    }

    @Override
    public final Object invoke() {
        this.forecastPanel.onUpdate();
        return null;
    }
}
