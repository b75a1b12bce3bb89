/*
 * Adapts the inspector's performUpdate to a Kotlin no-argument function so it can be handed over
 * as a callback; invoke returns null.
 */
package yo.lib.gl.ui.inspector.phone;

import kotlin.jvm.functions.Function0;

public final class PhoneInspectorUpdateAction implements Function0 {
    public final PhoneInspector inspector;

    public PhoneInspectorUpdateAction(PhoneInspector phoneInspector) {
        this.inspector = phoneInspector;
    }

    @Override
    public final Object invoke() {
        this.inspector.performUpdate();
        return null;
    }
}
