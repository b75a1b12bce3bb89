package yo.tv;

import kotlin.jvm.functions.Function0;

/**
 * Function0 wrapper that runs fragment.runShowRootScreen() when invoked; it always returns null.
 */
public final class TvFragmentDeferredRefreshCallback implements Function0 {
    public final TvFragment fragment;

    public TvFragmentDeferredRefreshCallback(TvFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        fragment.runShowRootScreen();
        return null;
    }
}
