/*
 * Adapts the inspector's performLayout to a Kotlin no-argument function so it can be handed over
 * as a callback; invoke returns null.
 */
package yo.lib.gl.ui.inspector.phone;

import kotlin.jvm.functions.Function0;

public final class PhoneInspectorLayoutAction implements Function0 {
    public final PhoneInspector inspector;

    public PhoneInspectorLayoutAction(PhoneInspector phoneInspector) {
        this.inspector = phoneInspector;
    }

    @Override
    public final Object invoke() {
        this.inspector.performLayout();
        return null;
    }
}
