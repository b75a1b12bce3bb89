package yo.valdero.app.fragment;

import app.crop.fragment.BaseEditorFragment;

/**
 * Preview of a saved landscape, titled with its name; the first step of its properties.
 */
public class NamedPreviewFragment extends BaseEditorFragment {

    public NamedPreviewFragment() {
        super("NamedPreviewFragment");
        setSceneId(1);
    }

    @Override
    protected String getActionBarTitle() {
        return getPhotoData() == null ? super.getActionBarTitle() : getPhotoData().landscapeInfo.getManifest().getName();
    }
}
