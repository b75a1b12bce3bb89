package yo.activity.guide;

import kotlin.jvm.functions.Function0;

/**
 * A stateless singleton Function0 that marks the tutorial complete and returns null.
 */
public final class ResetInvoker implements Function0 {
    public static final ResetInvoker INSTANCE = new ResetInvoker();

    private ResetInvoker() {
    }

    @Override
    public final Object invoke() {
        TutorialGuide.markTutorialComplete();
        return null;
    }
}
