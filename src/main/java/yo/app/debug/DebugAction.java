/*
 * Adapts a DebugPanel.SpawnAction to Function0 so that its refresh, which reapplies the panel's
 * visibility, can be posted to a thread controller.
 */
package yo.app.debug;

import kotlin.jvm.functions.Function0;

final class DebugAction implements Function0 {
    private final DebugPanel.SpawnAction owner;

    DebugAction(DebugPanel.SpawnAction spawnAction) {
        this.owner = spawnAction;
    }

    @Override
    public final Object invoke() {
        return this.owner.refresh();
    }
}
