/*
 * A Function0 callback that, when invoked, asks the given MainFragment to start the landscape card
 * for the stored id, and returns null.
 */
package yo.activity;

import kotlin.jvm.functions.Function0;

public final class LoadLandscapeAction implements Function0 {
    public final MainFragment fragment;
    public final String landscapeId;

    public LoadLandscapeAction(MainFragment fragment, String landscapeId) {
        this.fragment = fragment;
        this.landscapeId = landscapeId;
    }

    @Override
    public final Object invoke() {
        fragment.startLandscapeCard(landscapeId);
        return null;
    }
}
