/*
 * Wraps a ForecastPanel$2 as a Kotlin Function0 callback whose invoke calls its onFinish and
 * returns null.
 */
package yo.lib.gl.ui.forecastPanel;

import kotlin.jvm.functions.Function0;

public final class ForecastPanel2Invoker implements Function0 {
    public final ForecastPanel$2 forecastPanel2;

    public ForecastPanel2Invoker(ForecastPanel$2 forecastPanel2) {
        this.forecastPanel2 = forecastPanel2;
    }

    @Override
    public final Object invoke() {
        this.forecastPanel2.onFinish();
        return null;
    }
}
