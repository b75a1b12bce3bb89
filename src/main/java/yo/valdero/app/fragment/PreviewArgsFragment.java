package yo.valdero.app.fragment;

import app.crop.fragment.BaseEditorFragment;

/**
 * An editor step whose mode, save and finish behaviour all come from its arguments.
 */
public class PreviewArgsFragment extends BaseEditorFragment {

    public PreviewArgsFragment() {
        super("PreviewArgsFragment");
    }
}
