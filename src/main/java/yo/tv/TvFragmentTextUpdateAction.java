package yo.tv;

import kotlin.jvm.functions.Function0;

/**
 * Function0 wrapper that passes the text captured at construction to fragment.openLandscape(); it
 * always returns null.
 */
public final class TvFragmentTextUpdateAction implements Function0 {
    public final TvFragment fragment;
    public final String text;

    public TvFragmentTextUpdateAction(TvFragment fragment, String text) {
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        fragment.openLandscape(text);
        return null;
    }
}
