/*
 * Pairs a texture with the rectangle that gives its drawn size. The one-argument constructor uses
 * a size view that reads width and height from the texture on each call and ignores setters, so
 * the frame always reports what the texture reports at that moment. The two-argument form keeps
 * whatever rectangle it is given.
 */
package app.gl;

import rs.lib.mp.display.Rect2;

public final class TextureFrame {
   private Texture baseTexture;
   private Rect2 size;

   public TextureFrame(Texture baseTexture, Rect2 size) {
      this.baseTexture = baseTexture;
      this.size = size;
   }

   public final Texture getBaseTexture() {
      return this.baseTexture;
   }

   public final Rect2 getSize() {
      return this.size;
   }

   public TextureFrame(Texture baseTexture) {
      this.baseTexture = baseTexture;
      this.size = new BaseTextureSize(baseTexture);
   }

   // Size that always follows the dimensions of the base texture
   private static final class BaseTextureSize extends Rect2 {
      private final Texture baseTexture;

      public BaseTextureSize(Texture baseTexture) {
         super();
         this.baseTexture = baseTexture;
      }

      @Override
      public float getHeight() {
         return (float)this.baseTexture.getHeight();
      }

      @Override
      public float getWidth() {
         return (float)this.baseTexture.getWidth();
      }

      @Override
      public void setHeight(float height) {
      }

      @Override
      public void setWidth(float width) {
      }
   }
}
