package k.b.a.f.image;

import android.graphics.Paint;

import kotlin.z.d.r;

   /**
    * Lazy factory for the shared paint used by copyWithPaint.
    */
   final class PaintFactory extends r<Paint> implements kotlin.z.c.a<Paint> {
      public static final PaintFactory INSTANCE = new PaintFactory();

    PaintFactory() {
        super(0);
    }

    @Override
    public final Paint invoke() {
         Paint paint = new Paint();
         // 127.5 rounds to about half opacity.
         paint.setAlpha(kotlin.a0.a.b(127.5F));
         return paint;
      }
   }
