/*
 * Wraps a SpriteTreeSeasonBook and a season resource path as a no-argument Kotlin function, so
 * that marking the season files as used can be posted to the controller and run later.
 */
package yo.lib.gl.stage.landscape.parts;

import kotlin.jvm.functions.Function0;

public final class MarkUsedFilesAction implements Function0 {
   public final SpriteTreeSeasonBook book;
   public final String seasonPath;

   public MarkUsedFilesAction(SpriteTreeSeasonBook book, String seasonPath) {
      this.book = book;
      this.seasonPath = seasonPath;
   }

   @Override
   public final Object invoke() {
      this.book.runMarkUsedFiles(this.seasonPath);
      return null;
   }
}
