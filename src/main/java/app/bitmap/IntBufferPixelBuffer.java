/*
 * Pixel buffer exposed as an IntBuffer, one int per pixel. It is either allocated here through
 * ByteBufferUtil and owned, so release frees it, or wraps a caller's int array and is not owned.
 * Each creation and release posts a bookkeeping update to PixelBuffer.
 */
package app.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import rs.lib.util.ByteBufferUtil;

public class IntBufferPixelBuffer extends PixelBuffer {
    private IntBuffer intBuffer;

    private IntBufferPixelBuffer(IntBuffer intBuffer, int width, int height, boolean owned) {
        this.intBuffer = intBuffer;
        this.width = width;
        this.height = height;
        this.owned = owned;
    }

    public static PixelBuffer create(int width, int height, String id) {
        PixelBuffer.scheduleRegister(id);
        // Allocates width*height*4 bytes, e.g. 256x256 gives 262144 bytes viewed as 65536 ints;
        // the rewind makes the int view start at byte 0.
        IntBuffer intBuffer = ((ByteBuffer) ByteBufferUtil
                .createBuffer(width * height * 4).rewind()).asIntBuffer();
        return new IntBufferPixelBuffer(intBuffer, width, height, true);

    }

    public static IntBufferPixelBuffer wrapArray(int[] array, int width, int height, String id) {
        PixelBuffer.scheduleRegister(id);
        IntBuffer intBuffer = IntBuffer.wrap(array);
        // Backed by the caller's array, so release leaves the array alone.
        return new IntBufferPixelBuffer(intBuffer, width, height, false);
    }

    @Override
    public Buffer getBuffer() {
        return intBuffer;
    }

    @Override
    public boolean isReleased() {
        return intBuffer == null;
    }

    @Override
    public void release(String id) {
        PixelBuffer.scheduleUnregister(id);
        // Unregistering is posted first; the memory is freed only for owned buffers and only once,
        // since the field is then null.
        if (owned && intBuffer != null) {
            ByteBufferUtil.releaseBuffer(intBuffer);
        }
        intBuffer = null;
    }

    @Override
    public void loadFromAsset(AssetManager assetManager, String path) {
        ByteBufferUtil.loadFromAsset(assetManager, intBuffer, path);
    }

    @Override
    public void loadFromPath(String filePath) {
        ByteBufferUtil.loadFromPath(intBuffer, filePath);
    }

}
