/*
 * A Kotlin no-argument function that holds a TutorialGuide.Step and a boolean, passes the boolean
 * to the step's onResult when invoked, and returns null.
 */
package yo.activity.guide;

import kotlin.jvm.functions.Function0;

public final class TutorialStepInvoker implements Function0<Object> {
    public final TutorialGuide.Step target;
    public final boolean flag;

    public TutorialStepInvoker(TutorialGuide.Step target, boolean flag) {
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final Object invoke() {
        target.onResult(flag);
        return null;
    }
}
