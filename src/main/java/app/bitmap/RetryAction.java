/*
 * A function object holding a name; invoke passes that name to PixelBuffer.access$retryImpl and
 * returns null.
 */
package app.bitmap;

public final class RetryAction implements kotlin.jvm.functions.Function0 {
   public final String name;

   public RetryAction(String name) {
      this.name = name;
   }

   @Override
   public final Object invoke() {
      PixelBuffer.access$retryImpl(this.name);
      return null;
   }
}
