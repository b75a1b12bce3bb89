/*
 * A function object holding a name; invoke passes that name to PixelBuffer.access$stopImpl and
 * returns null.
 */
package app.bitmap;

public final class StopAction implements kotlin.jvm.functions.Function0 {
   public final String name;

   public StopAction(String name) {
      this.name = name;
   }

   @Override
   public final Object invoke() {
      PixelBuffer.access$stopImpl(this.name);
      return null;
   }
}
