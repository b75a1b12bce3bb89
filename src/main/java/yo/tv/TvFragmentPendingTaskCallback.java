package yo.tv;

import kotlin.jvm.functions.Function0;

/**
 * Function0 wrapper that runs fragment.runBackTask() when invoked; it always returns null.
 */
public final class TvFragmentPendingTaskCallback implements Function0 {
    public final TvFragment fragment;

    public TvFragmentPendingTaskCallback(TvFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        fragment.runBackTask();
        return null;
    }
}
