/*
 * Kotlin Function0 adapter whose invoke calls dispatchLandscapeChanged on the held controller and
 * returns null.
 */
package yo.app;

import kotlin.jvm.functions.Function0;

public final class StageResetCallback implements Function0 {
    public final AppController host;

    public StageResetCallback(AppController host) {
        this.host = host;
    }

    @Override
    public final Object invoke() {
        host.dispatchLandscapeChanged();
        return null;
    }
}
