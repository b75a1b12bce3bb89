/*
 * Wraps a ForecastPanel as a Kotlin Function0 callback whose invoke calls its onAnimationFinish
 * and returns null.
 */
package yo.lib.gl.ui.forecastPanel;

import kotlin.jvm.functions.Function0;

public final class ForecastPanelBInvoker implements Function0 {
    public final ForecastPanel forecastPanel;

    public ForecastPanelBInvoker(ForecastPanel forecastPanel) {
        this.forecastPanel = forecastPanel;
    }

    @Override
    public final Object invoke() {
        this.forecastPanel.onAnimationFinish();
        return null;
    }
}
