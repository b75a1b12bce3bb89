/*
 * Supplies the half-transparent Paint that TileImages creates lazily and draws its tile copies
 * with.
 */
package k.b.a.f.image;

import android.graphics.Paint;

import kotlin.jvm.internal.Lambda;

   final class PaintFactory extends Lambda<Paint> implements kotlin.jvm.functions.Function0<Paint> {
      public static final PaintFactory INSTANCE = new PaintFactory();

    PaintFactory() {
        super(0);
    }

    @Override
    public final Paint invoke() {
         Paint paint = new Paint();
         // roundToInt(127.5) rounds half up to 128 of 255, which is about half opacity.
         paint.setAlpha(kotlin.math.MathKt.roundToInt(127.5F));
         return paint;
      }
   }
