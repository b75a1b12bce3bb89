/*
 * Function0 adapter that calls runBindFocusListener on the stored TvFragment when invoked and
 * always returns null.
 */
package yo.tv;

import kotlin.jvm.functions.Function0;

public final class TvFragmentBindFocusListenerCallback implements Function0 {
    public final TvFragment fragment;

    public TvFragmentBindFocusListenerCallback(TvFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        fragment.runBindFocusListener();
        return null;
    }
}
