/*
 * Wraps a controller as a Kotlin no-argument function that forces it to load and returns null.
 */
package yo.widget;

import kotlin.jvm.functions.Function0;

public final class WidgetJobAction implements Function0 {
    public final WidgetController controller;

    public WidgetJobAction(final WidgetController controller) {
        this.controller = controller;
    }

    @Override
    public final Object invoke() {
        this.controller.forceLoad();
        return null;
    }

}
