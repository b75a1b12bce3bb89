package kit.core.android.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Fragment manager helpers.
 */
public final class FragmentUtil {
    private FragmentUtil() {
    }

    /** Removes the fragment added under the tag, if there is one, at once. */
    public static void removeByTag(FragmentManager manager, String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commitNow();
        }
    }
}
