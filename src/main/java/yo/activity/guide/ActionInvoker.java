/*
 * Adapts a GuideHost.Target.Action to a Kotlin no-argument function whose invoke calls perform and
 * returns null.
 */
package yo.activity.guide;

import kotlin.jvm.functions.Function0;

public final class ActionInvoker implements Function0 {
    public ActionInvoker(GuideHost.Target.Action action) {
        this.action = action;
    }

    public final GuideHost.Target.Action action;

    @Override
    public final Object invoke() {
        this.action.perform();
        return null;
    }
}
