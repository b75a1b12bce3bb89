package yo.activity.guide;

import kotlin.jvm.functions.Function0;

/**
 * Adapts a TutorialGuide to a Kotlin Function0 that starts its time swipe tutorial; it always
 * returns null.
 */
public final class HostInvoker implements Function0 {
    public HostInvoker(TutorialGuide controller) {
        this.controller = controller;
    }

    public final TutorialGuide controller;

    @Override
    public final Object invoke() {
        this.controller.recheckSwipeTutorial();
        return null;
    }
}
