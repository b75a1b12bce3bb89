/*
 * Helpers for Android bitmaps: decoding a drawable resource, copying a region of the current
 * OpenGL framebuffer into an ARGB_8888 bitmap, and rotating a bitmap. The readback path fills a
 * heap ByteBuffer with RGBA bytes through glReadPixels and flips its rows before copying into the
 * bitmap.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.core.DebugLog;
import util.MemoryInfo;

import rs.lib.util.CommonUtils;

public class BitmapUtils {
    /** A bitmap resource (e.g. a map marker) decoded at the context's density. */
    public static Bitmap loadBitmap(android.content.Context context, int resId) {
        return android.graphics.BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static Bitmap readPixelsToBitmap(int x, int y, int width, int height) {
        int bytesPerPixel = 4;
        // For a 100x50 region this is 20000 bytes.
        int bytesTotal = bytesPerPixel * width * height;
        // flipRows works on the buffer's array: a heap buffer has one everywhere (a direct one only on Android)
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytesTotal);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int format = GLES20.GL_RGBA;
        int type = GLES20.GL_UNSIGNED_BYTE;
        GLES20.glReadPixels(x, y, width, height, format, type, byteBuffer);

        // glReadPixels returns rows starting from the bottom of the framebuffer, while Bitmap
        // expects the top row first.
        flipRows(byteBuffer, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(byteBuffer);
        byteBuffer.clear();
        return bitmap;
    }

    private static void flipRows(ByteBuffer byteBuffer, int width, int height) {
        int bytesPerPixel = 4;
        int rowSize = width * bytesPerPixel;
        byte[] row = new byte[rowSize];
        // Swaps row r with row height-1-r; with height 4 and rowSize 4, rows 0 and 3 (offsets 0
        // and 12) swap, then rows 1 and 2 (offsets 4 and 8), and the middle row of an odd height
        // stays put.
        for (int r = 0; r < height / 2; r++) {
            byteBuffer.get(row);
            // After get(row) the position is the end of row r, so limit minus position is the
            // start of the mirrored row.
            System.arraycopy(byteBuffer.array(), byteBuffer.limit() - byteBuffer.position(),
                    byteBuffer.array(), byteBuffer.position() - rowSize, rowSize);
            System.arraycopy(row, 0, byteBuffer.array(), byteBuffer.limit() - byteBuffer.position(), rowSize);
        }
        // Resets the position to 0 so copyPixelsFromBuffer reads from the first byte.
        byteBuffer.rewind();
    }

    public static Bitmap rotateBitmap2(Bitmap source, int angle) {
        if (angle == 0)
            return source;
        Matrix matrix = new Matrix();
        matrix.setRotate(angle);

        Bitmap bitmapRotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
        DebugLog.logDebug("rotateBitmap(), before recycle(), availableMb=" + MemoryInfo.getAvailableMb() + ", width=" + source.getWidth() + ", height=" + source.getHeight());
        // createBitmap may hand back the source itself, which must not be recycled.
        if (bitmapRotated != source)
            source.recycle();
        DebugLog.logDebug("rotateBitmap(), after recycle(), availableMb=" + MemoryInfo.getAvailableMb());
        CommonUtils.throwIfFalse(!bitmapRotated.isRecycled(), "rotateBitmap: result is recycled!");
        // Returns null rather than a recycled bitmap.
        if (bitmapRotated.isRecycled()) {
            DebugLog.assertFailure("rotateBitmap: result is recycled!");
            bitmapRotated = null;
        }

        return bitmapRotated;
    }
}
