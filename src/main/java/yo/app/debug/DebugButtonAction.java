/*
 * Function0 adapter whose invoke forwards to the owner's perform method and returns that method's
 * result.
 */
package yo.app.debug;

import kotlin.jvm.functions.Function0;

final class DebugButtonAction implements Function0 {
    private final DebugButton.Owner owner;

    DebugButtonAction(DebugButton.Owner owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        return this.owner.perform();
    }
}
