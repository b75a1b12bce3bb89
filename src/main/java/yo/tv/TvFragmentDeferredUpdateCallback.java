package yo.tv;

import kotlin.jvm.functions.Function0;

/**
 * Function0 wrapper that runs fragment.runShowRootScreenTask() when invoked; it always returns null.
 */
public final class TvFragmentDeferredUpdateCallback implements Function0 {
    public final TvFragment fragment;

    public TvFragmentDeferredUpdateCallback(TvFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        fragment.runShowRootScreenTask();
        return null;
    }
}
