/*
 * Matches file names that end in "yla", dotted or not; one shared instance serves every listing,
 * and the directory argument plays no part.
 */
package yo.host.ui.landscape.repository;

import java.io.File;
import java.io.FilenameFilter;

final class LegacyLandscapeFileFilter implements FilenameFilter {
   public static final LegacyLandscapeFileFilter INSTANCE;

   static {
      LegacyLandscapeFileFilter instance = new LegacyLandscapeFileFilter();
      INSTANCE = instance;
   }

   @Override
   public final boolean accept(File dir, String name) {
      return name.endsWith("yla");
   }
}
