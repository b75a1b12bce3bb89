/*
 * Removes the fragment with the given tag when one exists, committing the removal synchronously
 * with commitNow; if none exists, it does nothing.
 */
package fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public final class FragmentKt {
   public static final void removeFragmentWithTag(FragmentManager manager, String tag) {
      Fragment fragment = manager.findFragmentByTag(tag);
      if (fragment != null) {
         manager.beginTransaction().remove(fragment).commitNow();
      }

   }
}
