/*
 * Adapts a GuideHost.Target to a Kotlin no-argument function whose invoke calls showTarget and
 * returns null.
 */
package yo.activity.guide;

import kotlin.jvm.functions.Function0;

public final class TargetInvoker implements Function0 {
    public TargetInvoker(GuideHost.Target target) {
        this.target = target;
    }

    public final GuideHost.Target target;

    @Override
    public final Object invoke() {
        this.target.showTarget();
        return null;
    }
}
