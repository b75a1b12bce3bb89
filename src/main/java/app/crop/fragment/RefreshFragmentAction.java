/*
 * Adapts a fragment to Kotlin's no-argument function type, so invoking it calls setNewLandscape on
 * that fragment and returns null.
 */
package app.crop.fragment;

import kotlin.jvm.functions.Function0;

public final class RefreshFragmentAction implements Function0 {
    public final BaseEditorFragment fragment;

    public RefreshFragmentAction(BaseEditorFragment baseEditorFragment) {
        this.fragment = baseEditorFragment;
    }

    @Override
    public final Object invoke() {
        this.fragment.setNewLandscape();
        return null;
    }
}
