package yo.tv;

import kotlin.jvm.functions.Function0;

/**
 * Function0 wrapper that passes the stored text to fragment.switchLandscape(); it always returns
 * null.
 */
public final class TvFragmentTextAction implements Function0 {
    public final TvFragment fragment;
    public final String text;

    public TvFragmentTextAction(TvFragment fragment, String text) {
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        fragment.switchLandscape(text);
        return null;
    }
}
