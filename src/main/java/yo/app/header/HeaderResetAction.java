/*
 * Adapts a HeaderActionController to a no-argument Kotlin function: invoking it calls reset() on
 * the target and returns null.
 */
package yo.app.header;

import kotlin.jvm.functions.Function0;

public final class HeaderResetAction implements Function0<Object> {
    public final HeaderActionController target;

    public HeaderResetAction(final HeaderActionController target) {
        this.target = target;
    }

    @Override
    final public Object invoke() {
        target.reset();
        return null;
    }
}
