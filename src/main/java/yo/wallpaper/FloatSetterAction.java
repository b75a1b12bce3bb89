/*
 * Wraps a float as a no-argument callable: invoking it passes the value to the engine's
 * applyOffsetAsync and returns null.
 */
package yo.wallpaper;

public final class FloatSetterAction implements kotlin.jvm.functions.Function0 {
   public final Wallpaper.WallpaperEngine owner;
   public final float value;

   public FloatSetterAction(Wallpaper.WallpaperEngine owner, float value) {
      this.owner = owner;
      this.value = value;
   }

   @Override
   public final Object invoke() {
      this.owner.applyOffsetAsync(this.value);
      return null;
   }
}
