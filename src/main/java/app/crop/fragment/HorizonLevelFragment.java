/*
 * Base editor fragment that passes its name and starts at scene 2.
 */
package app.crop.fragment;

public class HorizonLevelFragment extends BaseEditorFragment {

    public HorizonLevelFragment() {
        super("HorizonLevelFragment");
        setSceneId(2);
    }
}
