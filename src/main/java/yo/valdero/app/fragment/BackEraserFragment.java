package yo.valdero.app.fragment;

import app.crop.fragment.ValdeRoFragment;

/**
 * The sky eraser opened over another step; Back returns to that step.
 */
public class BackEraserFragment extends ValdeRoFragment {
}
