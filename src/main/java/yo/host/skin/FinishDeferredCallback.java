/*
 * Wraps a SkinLoader and a Deferrer as a no-argument Kotlin function. Invoking it calls
 * finishDeferred on the loader with that Deferrer and returns null.
 */
package yo.host.skin;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.deferred.Deferrer;

public final class FinishDeferredCallback implements Function0 {
    public final SkinLoader target;
    public final Deferrer arg;

    public FinishDeferredCallback(SkinLoader target, Deferrer arg) {
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final Object invoke() {
        this.target.finishDeferred(this.arg);
        return null;
    }
}
