/*
 * Base editor fragment that passes its name and starts at scene 1.
 */
package app.crop.fragment;

public class EditorPreviewFragment extends BaseEditorFragment {

    public EditorPreviewFragment() {
        super("EditorPreviewFragment");
        setSceneId(1);
    }
}
