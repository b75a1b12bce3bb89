package yo.lib.gl.ui;

import kotlin.jvm.functions.Function0;

/**
 * Adapts TemperatureIndicator.refresh to a Kotlin no-argument function, so it can be passed
 * wherever a Function0 callback is expected.
 */
public final class TemperatureIndicatorCallback implements Function0 {
    public final TemperatureIndicator receiver;

    public TemperatureIndicatorCallback(TemperatureIndicator obj) {
        this.receiver = obj;
    }

    @Override
    public final Object invoke() {
        this.receiver.refresh();
        // Function0 must return an Object; null stands for Kotlin Unit here.
        return null;
    }
}
