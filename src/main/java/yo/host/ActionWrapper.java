/*
 * Wraps an action as a Kotlin no-argument function: invoking it hands the stored action to the
 * host manager's awaitWorkNow and returns null.
 */
package yo.host;

import kotlin.jvm.functions.Function0;

public final class ActionWrapper implements Function0 {
    public final HostManager hostManager;
    public final Function0 action;

    public ActionWrapper(HostManager hostManager, Function0 action) {
        this.hostManager = hostManager;
        this.action = action;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        this.hostManager.awaitWorkNow(this.action);
        return null;
    }
}
