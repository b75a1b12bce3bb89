/*
 * Wraps a Stopper as a Kotlin no-argument function whose invoke calls stop and returns null.
 */
package yo.activity.guide;

import kotlin.jvm.functions.Function0;

public final class StopInvoker implements Function0 {
    public StopInvoker(Stopper stopper) {
        this.stopper = stopper;
    }

    public final Stopper stopper;

    @Override
    public final Object invoke() {
        this.stopper.stop();
        return null;
    }
}
