/*
 * Base type for pixel storage: width, height, an ownership flag and a backing Buffer that release
 * drops. Static bookkeeping counts live buffers and keeps their ids. Every change to it is posted
 * to the controller thread, so readers see it only after those posts run.
 */
package app.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.util.ArrayList;

import app.core.SystemContext;

public abstract class PixelBuffer {
    protected int width;
    protected int height;

    public abstract Buffer getBuffer();

    abstract boolean isReleased();

    public abstract void loadFromAsset(AssetManager assetManager, String path);

    public abstract void loadFromPath(String filePath);

    public abstract void release(String id);

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Set by subclasses; true when release must free the backing memory itself.
     */
    protected boolean owned;
    /**
     * May hold an id more than once; remove takes out only the first match.
     */
    static ArrayList<String> liveNames = new ArrayList<>();
    static long liveCount;

    // Live buffer bookkeeping is updated on the controller thread
    public static void scheduleRegister(String id) {
        SystemContext.requireInstance().controller.post(() -> {
            liveCount += 1L;
            liveNames.add(id);
            return null;
        });
    }

    public static void scheduleUnregister(String id) {
        SystemContext.requireInstance().controller.post(() -> {
            liveCount -= 1L;
            liveNames.remove(id);
            return null;
        });
    }

    /**
     * Can lag behind recent creations and releases whose posted updates have not yet run.
     */
    public static long getLiveCount() {
        return liveCount;
    }

    /**
     * One id per line, in registration order.
     */
    public static String describeLive() {
        StringBuffer stringBuffer = new StringBuffer();
        for (String liveName : liveNames) {
            stringBuffer.append(liveName);
            stringBuffer.append("\n");
        }
        return stringBuffer.toString();
    }
}
