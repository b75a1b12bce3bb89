package yo.activity.guide;

import kotlin.jvm.functions.Function0;

/**
 * Adapts a TutorialGuide to a Kotlin Function0 that starts its time swipe tutorial; it always
 * returns null.
 */
public final class HostInvoker implements Function0 {
    public HostInvoker(TutorialGuide guide) {
        this.guide = guide;
    }

    public final TutorialGuide guide;

    @Override
    public final Object invoke() {
        this.guide.recheckSwipeTutorial();
        return null;
    }
}
