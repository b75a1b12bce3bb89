/*
 * Pixel buffer backed by a ByteBuffer that wraps a caller's byte array. Creation and release each
 * post a bookkeeping update to the shared live-buffer list in PixelBuffer.
 */
package app.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import rs.lib.util.ByteBufferUtil;

public class ByteBufferPixelBuffer extends PixelBuffer {
    private ByteBuffer buffer;

    private ByteBufferPixelBuffer(ByteBuffer buffer, int width, int height, boolean owned) {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        this.owned = owned;
    }

    public static ByteBufferPixelBuffer fromBytes(byte[] bytes, int width, int height, String id) {
        PixelBuffer.scheduleRegister(id);
        // Not owned: the array belongs to the caller, so release only drops the reference.
        return new ByteBufferPixelBuffer(ByteBuffer.wrap(bytes), width, height, false);
    }


    @Override
    public Buffer getBuffer() {
        return buffer;
    }

    @Override
    public boolean isReleased() {
        return buffer == null;
    }

    @Override
    public void release(String id) {
        // Only owned buffers are freed through ByteBufferUtil; the null check covers a second
        // release.
        if (owned && buffer != null) {
            ByteBufferUtil.releaseBuffer(buffer);
        }
        PixelBuffer.scheduleUnregister(id);
        buffer = null;
    }

    @Override
    public void loadFromAsset(AssetManager assetManager, String path) {
        // Reads into the current buffer, so this must run before release, which sets it to null.
        ByteBufferUtil.loadFromAsset(assetManager, buffer, path);
    }

    @Override
    public void loadFromPath(String filePath) {
        ByteBufferUtil.loadFromPath(buffer, filePath);
    }
}
