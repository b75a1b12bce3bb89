/*
 * Function0 adapter that calls runFocusScreen on the stored TvFragment when invoked and always
 * returns null.
 */
package yo.tv;

import kotlin.jvm.functions.Function0;

public final class TvFragmentFocusScreenCallback implements Function0 {
    public final TvFragment fragment;

    public TvFragmentFocusScreenCallback(TvFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        fragment.runFocusScreen();
        return null;
    }
}
