/*
 * Encodes a bitmap as lossless PNG bytes and throws IllegalStateException when compression reports
 * failure.
 */
package k.b.a.f.image;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import kotlin.jvm.internal.Intrinsics;

public final class PngEncoder {
    public static final byte[] toPng(Bitmap bitmap) {
       return encodePng(bitmap);
    }

    private static final byte[] encodePng(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The quality value 100 has no effect on PNG, which is lossless. The bitmap is left for
        // the caller to recycle.
        boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        if (!compressed) {
           throw new IllegalStateException("Check failed.");
        }

        byte[] bytes = stream.toByteArray();
        Intrinsics.checkNotNullExpressionValue(bytes, "stream.toByteArray()");
        return bytes;
    }
}
