package yo.activity.guide;

import kotlin.jvm.functions.Function0;

/**
 * Adapts a GuideController to a Kotlin Function0 that refreshes the weather; it always returns
 * null.
 */
public final class HostInvoker implements Function0 {
    public HostInvoker(GuideController controller) {
        this.controller = controller;
    }

    public final GuideController controller;

    @Override
    public final Object invoke() {
        this.controller.refreshWeather();
        return null;
    }
}
