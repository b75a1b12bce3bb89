/*
 * Function0 adapter that DebugPanel posts; invoking it calls onDebugKey, which opens the debug
 * weather dialog.
 */
package yo.app.debug;

import kotlin.jvm.functions.Function0;

final class DebugCloseAction implements Function0 {
    private final DebugPanel owner;

    DebugCloseAction(DebugPanel debugPanel) {
        this.owner = debugPanel;
    }

    @Override
    public final Object invoke() {
        return this.owner.onDebugKey();
    }
}
