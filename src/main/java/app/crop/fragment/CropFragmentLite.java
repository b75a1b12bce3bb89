/*
 * A bare editor fragment that only gives the base class the shared "CropFragment" tag and editor
 * mode 3.
 */
package app.crop.fragment;

public class CropFragmentLite extends BaseEditorFragment {

    public CropFragmentLite() {
        super("CropFragment");
        setEditorMode(3);
    }
}
