/*
 * Accepts any file name ending in "yla", with or without a dot before it, through one shared
 * instance; the directory is ignored.
 */
package yo.host.ui.landscape.repository;

import java.io.File;
import java.io.FilenameFilter;

final class LandscapeFileFilter implements FilenameFilter {
   public static final LandscapeFileFilter INSTANCE;

   static {
      LandscapeFileFilter instance = new LandscapeFileFilter();
      INSTANCE = instance;
   }

   @Override
   public final boolean accept(File dir, String name) {
      return name.endsWith("yla");
   }
}
