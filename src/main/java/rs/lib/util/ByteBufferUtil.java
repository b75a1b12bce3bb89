package rs.lib.util;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Native-backed helpers that allocate and release byte buffers, report used memory, and fill a
 * buffer from a file path or an Android asset.
 */
public class ByteBufferUtil {
  public static native ByteBuffer createBuffer(int size);
  public static native void releaseBuffer(Buffer buffer);
  public static native long getUsedMemory();
  public static native void loadFromPath(Buffer buffer, String path);
  public static native void loadFromAsset(AssetManager am, Buffer buffer, String path);
}
