/*
 * Builds the fragments of the sky-eraser editor and commits them into the one container
 * R.id.sky_eraser_fragment_container through a shared path. Each public opener picks a fragment
 * class and packs the "arg_save_on_exit" and "arg_finish_on_exit" flags into a Bundle, plus an
 * optional "preview_mode" number, before calling commitFragment. All openers except
 * openBitmapPreview replace the current fragment, while openBitmapPreview adds on top. Passing
 * first=true names the back-stack entry "first_fragment", which popToFirstFragment later uses to
 * unwind the whole flow.
 */
package yo.app.animation;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.crop.fragment.BaseEditorFragment;
import app.crop.fragment.BlurCropFragment;
import app.crop.fragment.CropFragmentLite;
import app.crop.fragment.EditorPreviewFragment;
import app.crop.fragment.EraseChoiceFragment;
import app.crop.fragment.HorizonLevelFragment;
import yo.valdero.app.fragment.NamedPreviewFragment;
import app.crop.fragment.NewEraserChoiceFragment;
import yo.valdero.app.fragment.PreviewArgsFragment;
import app.crop.fragment.ValdeRoFragment;

import rs.lib.mp.Flags;
import yo.app.R;

public class EraserFragmentLauncher {

    /**
     * Used only by openPreviewMode2, so that path never asks to finish on exit.
     */
    private static Bundle createSaveArgs(boolean saveOnExit) {

        return createArgs(saveOnExit, false);
    }

    /**
     * Both keys are always written, so a fragment reading them finds an explicit false rather than
     * a missing key. Callers add "preview_mode" to the returned bundle afterwards.
     */
    private static Bundle createArgs(boolean saveOnExit, boolean finishOnExit) {
        Bundle args = new Bundle();
        args.putBoolean("arg_save_on_exit", saveOnExit);
        args.putBoolean("arg_finish_on_exit", finishOnExit);

        return args;
    }

    /**
     * Always replaces, so the previous fragment leaves the container and returns on Back only if
     * addToBackStack is true.
     */
    private static void addFragment(FragmentManager fm, Fragment fragment, Bundle args, boolean addToBackStack, boolean first) {
        commitFragment(fm, fragment, args, addToBackStack, first, true);
    }

    /**
     * Arguments are attached before the transaction is built, because a fragment's arguments must
     * be set before it is added.
     */
    private static void commitFragment(FragmentManager fm, Fragment fragment, Bundle args, boolean addToBackStack, boolean first, boolean replace) {
        if (args != null) {
            fragment.setArguments(args);
        }

        FragmentTransaction t = fm.beginTransaction();
        prepareTransaction(t);
        if (replace) {
            t.replace(R.id.sky_eraser_fragment_container, fragment);
        }
        else {
            // Adding leaves the existing fragment in the container beneath the new one.
            t.add(R.id.sky_eraser_fragment_container, fragment);
        }
        if (addToBackStack) {
            // A null name gives an anonymous entry, so only openers called with first=true create
            // an entry that popToFirstFragment can find.
            t.addToBackStack(first ? "first_fragment" : null);
        }
        // commit only schedules the transaction, so the fragment is not yet attached when this
        // method returns.
        t.commit();
    }

    private static void prepareTransaction(FragmentTransaction transaction) {
    }

    private static void addFragmentNoArgs(FragmentManager fm, Fragment fragment, boolean addToBackStack, boolean first) {
        addFragment(fm, fragment, null, addToBackStack, first);
    }

    /**
     * Pops every entry above the one named "first_fragment" and, because of
     * POP_BACK_STACK_INCLUSIVE, that entry too. If no entry has that name, nothing is popped.
     */
    public static void popToFirstFragment(FragmentManager fm) {
        fm.popBackStack("first_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Unlike the mode 3 and mode 2 shortcuts, this opener takes finishOnExit directly.
     */
    public static void openPreviewMode4(FragmentManager fm, boolean first, boolean addToBackStack, boolean saveOnExit, boolean finishOnExit) {

        BlurCropFragment f = new BlurCropFragment();
        Bundle args = createArgs(saveOnExit, finishOnExit);
        args.putInt("preview_mode", 4);
        addFragment(fm, f, args, addToBackStack, first);
    }

    public static void openPreviewMode3(FragmentManager fm, boolean first, boolean addToBackStack, boolean saveOnExit) {
        openPreviewMode3Full(fm, first, addToBackStack, saveOnExit, false);
    }

    public static void openPreviewMode3Full(FragmentManager fm, boolean first, boolean addToBackStack, boolean saveOnExit, boolean finishOnExit) {
        CropFragmentLite f = new CropFragmentLite();
        Bundle args = createArgs(saveOnExit, finishOnExit);
        args.putInt("preview_mode", 3);
        addFragment(fm, f, args, addToBackStack, first);
    }

    public static void openPreview(FragmentManager fm, boolean addToBackStack, boolean first) {
        openPreviewNoBack(fm, addToBackStack, first, false);
    }

    /**
     * saveOnExit is always false on this path.
     */
    public static void openPreviewNoBack(FragmentManager fm, boolean addToBackStack, boolean first, boolean finishOnExit) {
        Fragment f = new ValdeRoFragment();
        Bundle args = createArgs(false, finishOnExit);
        addFragment(fm, f, args, addToBackStack, first);
    }

    /**
     * Flags.verboseLogEnabled chooses between two eraser-choice fragments. Neither gets arguments,
     * and neither is ever named "first_fragment".
     */
    public static void openEraser(FragmentManager fm, boolean addToBackStack) {
        if (Flags.verboseLogEnabled) {
            addFragmentNoArgs(fm, new NewEraserChoiceFragment(), addToBackStack, false);
        }
        else {
            addFragmentNoArgs(fm, new EraseChoiceFragment(), addToBackStack, false);
        }
    }

    /**
     * Always pushed onto the back stack and never marked first, so Back returns to the previous
     * screen.
     */
    public static void openPreviewMode2(FragmentManager fm, boolean saveOnExit) {

        Fragment f = new HorizonLevelFragment();
        Bundle args = createSaveArgs(saveOnExit);
        args.putInt("preview_mode", 2);
        addFragment(fm, f, args, true, false);
    }

    /**
     * The bitmap goes to the fragment instance itself, not into the Bundle, and no exit flags are
     * set. A horizonLevel of -1 leaves the key out, so openBitmapPreviewDefault's fragment
     * receives only preview_mode.
     */
    public static void openBitmapPreview(FragmentManager fm, int previewMode, int horizonLevel, Bitmap previewArtwork) {
        BaseEditorFragment f = new EditorPreviewFragment();
        f.setPreviewBitmap(previewArtwork);
        Bundle args = new Bundle();
        args.putInt("preview_mode", previewMode);
        if (horizonLevel != -1) {
            args.putInt("horizonLevel", horizonLevel);
        }

        commitFragment(fm, f, args, true, false, false);
    }

    public static void openBitmapPreviewDefault(FragmentManager fm, int previewMode, Bitmap previewArtwork) {

        openBitmapPreview(fm, previewMode, -1, previewArtwork);
    }

    /**
     * Delegates with finishOnExit false, and the fragment is still pushed onto the back stack.
     */
    public static void openEraserNoBack(FragmentManager fm, boolean saveOnExit) {
        openEraserWithBack(fm, saveOnExit, false);
    }

    public static void openEraserWithBack(FragmentManager fm, boolean saveOnExit, boolean finishOnExit) {

        Fragment f = new ValdeRoFragment();
        Bundle args = createArgs(saveOnExit, finishOnExit);
        addFragment(fm, f, args, true, false);
	}

    public static void openPreviewWithArgs(FragmentManager fm, boolean first, boolean addToBackStack, boolean saveOnExit) {
        openPreviewWithArgsFull(fm, first, addToBackStack, saveOnExit, false);
	}

    public static void openPreviewWithArgsFull(FragmentManager fm, boolean first, boolean addToBackStack, boolean saveOnExit, boolean finishOnExit) {
        addFragment(fm, new PreviewArgsFragment(), createArgs(saveOnExit, finishOnExit), addToBackStack, first);
    }

    public static void openPreviewNamed(FragmentManager fm, boolean first, boolean addToBackStack) {

        // Fixed flags: save on exit false, finish on exit true.
        addFragment(fm, new NamedPreviewFragment(), createArgs(false, true), addToBackStack, first);
    }
}
