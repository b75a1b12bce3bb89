/*
 * Adapts a Task to a no-argument Kotlin function: invoking it calls finish() on the task and
 * returns null.
 */
package yo.app.header;

import kotlin.jvm.functions.Function0;

public final class HeaderFinishAction implements Function0<Object> {
    public final HeaderActionController.Task target;

    public HeaderFinishAction(final HeaderActionController.Task target) {
        this.target = target;
    }

    @Override
    final public Object invoke() {
        target.finish();
        return null;
    }
}
