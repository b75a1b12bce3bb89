/*
 * Creates, encodes, decodes and recycles bitmaps while keeping a running count of live allocations
 * that is written to the log. Each creation or successful decode raises the shared static counter
 * by one. Each recycle of a non-null bitmap lowers it by one, and resetCounter sets it back to
 * zero. The count is only logged and never drives any decision, so a balanced create and recycle
 * sequence logs back to its starting value.
 */
package yo.valdero.core.source;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;

import yo.valdero.ui.ValdeRoLog;

public class BitmapAllocationHelper {
    /**
     * Shared by all callers; for example, two createBlankBitmap calls followed by one recycle log
     * 1, 2, then 1.
     */
    private static volatile int allocationCount = 0;

    @NonNull
    public static Bitmap createBlankBitmap(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Sets every pixel to fully transparent, so the result starts as an empty ARGB layer.
        bitmap.eraseColor(0);
        countAllocation();
        return bitmap;
    }

    @NonNull
    public static Bitmap createBlankBitmapLike(@NonNull Bitmap bitmap) {
        // Only the width and height come from the source; the config is always ARGB_8888, whatever
        // the source uses.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        result.eraseColor(0);
        countAllocation();
        return result;
    }

    @NonNull
    public static byte[] compressBitmap(@NonNull Bitmap bitmap) {
        ValdeRoLog.warning("BitmapAllocationHelper", "compress: compressing ...");
        long t = System.currentTimeMillis();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect on the output bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] result = outputStream.toByteArray();

        ValdeRoLog.warning("BitmapAllocationHelper", "compress: compressing finished in %d ms",
                (System.currentTimeMillis() - t));
        return result;
    }

    @NonNull
    public static Bitmap decodeBitmap(@NonNull byte[] source) {
        ValdeRoLog.warning("BitmapAllocationHelper", "decode: started");
        long t = System.currentTimeMillis();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A mutable result lets callers draw straight into the decoded bitmap.
        options.inMutable = true;

        // BitmapFactory returns null instead of throwing when the bytes cannot be decoded; that
        // case is reported as an exception and is not counted.
        Bitmap result = BitmapFactory.decodeByteArray(source, 0, source.length,
                options);

        ValdeRoLog.warning("BitmapAllocationHelper", "decode: finished in %d ms",
                (System.currentTimeMillis() - t));
        if (result == null) {
            throw new IllegalArgumentException("decode: bytes could not be decoded");
        }
        countDecode();
        return result;
    }

    private static void countAllocation() {
        allocationCount++;

        ValdeRoLog.info("BitmapAllocationHelper", "allocation: counter %d", allocationCount);
    }

    private static void countDecode() {
        allocationCount++;

        ValdeRoLog.info("BitmapAllocationHelper", "allocation: (decode) counter %d", allocationCount);
    }

    private static void countRecycle() {
        allocationCount--;

        ValdeRoLog.info("BitmapAllocationHelper", "recycle: counter %d", allocationCount);
    }

    /**
     * A null bitmap is a no-op and leaves the counter unchanged.
     */
    public static void recycle(@Nullable Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
            countRecycle();
        }
    }

    public static void resetCounter() {
        allocationCount = 0;
    }
}
