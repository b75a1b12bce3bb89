package yo.tv;

import kotlin.jvm.functions.Function0;

/**
 * Function0 wrapper that runs fragment.requestBack() when invoked; it always returns null.
 */
public final class TvFragmentScheduledTaskCallback implements Function0 {
    public final TvFragment fragment;

    public TvFragmentScheduledTaskCallback(TvFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        fragment.requestBack();
        return null;
    }
}
