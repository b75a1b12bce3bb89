/*
 * Captures a provider name and, when invoked as a Kotlin no-argument function, passes it to
 * ProviderPart._lambda$new$0 and returns null.
 */
package yo.lib.gl.ui.inspector.phone;

import kotlin.jvm.functions.Function0;

public final class ProviderNameAction implements Function0 {
    public final String providerName;

    public ProviderNameAction(String str) {
        this.providerName = str;
    }

    @Override
    public final Object invoke() {
        ProviderPart._lambda$new$0(this.providerName);
        return null;
    }
}
