/*
 * Reference-counted cache of decoded pixel buffers, keyed by strings built from an Android
 * resource id or from a file or asset path. Callers pair each requestResource/requestPath with one
 * releaseResource/releasePath, and the count in the entry map decides when a buffer is freed. Load
 * tasks report to onLoadTaskStart and onLoadTaskFinish, which attach the running task to its entry
 * and then store the finished buffer. When the last reference goes, a pending task is cancelled on
 * the controller thread and the buffer is released. All public accessors and callbacks are
 * synchronized on the single instance set by init.
 */
package app.bitmap;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.mp.Crashlytics;

public class BitmapManager {
    /**
     * Null until init runs; a later init replaces it with an empty manager.
     */
    private static BitmapManager instance;
    private Context context;
    /**
     * One entry per key; an entry is removed once its request count falls to zero.
     */
    private Map<String, Entry> entries = new HashMap<String, Entry>();

    private static class Entry {
        public BitmapLoadTask task = null;
        public PixelBuffer bitmap = null;
        public int requestCount = 0;
    }

    private BitmapManager(Context context) {
        this.context = context;
    }

    /**
     * Shared by releaseResource and releasePath, which hold the monitor; on its own it takes no
     * lock.
     */
    private void releaseBitmap2(String key) {
        Entry item = entries.get(key);
        if (item == null) {
            DebugLog.logSevere("item is null, key=" + key);
            return;
        }
        // A release without a matching request is logged and ignored, so the count never goes
        // below zero.
        if (item.requestCount < 1) {
			DebugLog.logSevere(
					"BitmapManager.releaseBitmap(), unexpected requestCount="+item.requestCount+", key=" + key);
            return;
        }
        item.requestCount--;
        if (DebugLog.verbose)
            DebugLog.logDebug("releaseBitmap(), key=" + key + ", counter=" + item.requestCount + ", item.task=" + item.task+", item.bitmap="+item.bitmap);

        // Last reference gone: a pending load is cancelled, then any loaded buffer is freed and
        // the key forgotten, so a later request starts a fresh entry.
        if (item.requestCount == 0) {
            if (item.task != null) {
				DebugLog.logDebug(
						"BitmapManager.releaseBitmap(), releasing bitmap that is being loaded, key="+key);
				BitmapLoadTask task = item.task;
				// The task is cancelled on the controller thread
				SystemContext.requireInstance().controller.post(() -> {
					DebugLog.logDebug("BitmapManager.releaseBitmap(), before taskCopy.cancel(), key=" + key
							+ ", task.isRunning()=" + task.isRunning());
					if (task.isRunning()) {
						task.cancel();
					}
					return null;
				});
            }
            if (item.bitmap != null) {
                if (DebugLog.verbose) {
                    item.bitmap.release(key);
                    DebugLog.logDebug("bitmap released " + item.bitmap.getWidth() + "x"
                            + item.bitmap.getHeight() + ", "
                            + (item.bitmap.getWidth() * item.bitmap.getHeight() * 4 / 1000 / 1000)
                            + " MB, key=" + key);
                } else {
                    item.bitmap.release(key);
                }
                item.bitmap = null;
            }
            entries.remove(key);
        }

    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Entry> entry : entries.entrySet()) {
            Entry item = entry.getValue();
            sb.append(entry.getKey() + "(" + item.requestCount + ") ");
        }
        return sb.toString();
    }

    public synchronized BitmapLoadTask getResourceTask(Context context, int resourceId) {
        String key = resourceKey(resourceId);
        Entry item = entries.get(key);
        if (item == null)
            return null;
        return item.task;
    }

    public synchronized BitmapLoadTask getPathTask(String path, boolean isAsset) {
        String key = keyForPath(path, isAsset);
        Entry item = entries.get(key);
        if (item == null)
            return null;
        return item.task;
    }

    /**
     * Throws if the stored buffer was already released, recording the key to Crashlytics first;
     * null means no entry or not yet loaded.
     */
    public synchronized PixelBuffer getResourceBitmap(Context context, int resourceId) {
        String key = resourceKey(resourceId);
        Entry item = entries.get(key);
        if (item == null)
            return null;

        if (item.bitmap != null && item.bitmap.isReleased()) {
            Crashlytics.setString("key", key);
            throw new IllegalStateException("PixelBuffer released");
        }
        return item.bitmap;
    }

    public synchronized PixelBuffer getPathBitmap(String path, boolean isAsset) {
        String key = keyForPath(path, isAsset);
        Entry item = entries.get(key);
        if (item == null)
            return null;
        return item.bitmap;
    }

    public Context getContext() {
        return context;
    }

    public boolean hasEntries() {
        return entries.size() != 0;
    }

    /**
     * For example, 42 gives "res:42".
     */
    public static String resourceKey(int resourceId) {
        return "res:" + resourceId;

    }

    /**
     * "a.png" as an asset gives "assets:a.png"; a non-asset path is used unchanged.
     */
    public static String keyForPath(String path, boolean isAsset) {
        return isAsset ? ("assets:" + path) : path;
    }

    public static BitmapManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        BitmapManager mgr = new BitmapManager(context);
        BitmapManager.instance = mgr;
    }

    synchronized void onLoadTaskFinish(BitmapLoadTask task) {
        // This key must equal the one used when the bitmap was requested, or the entry lookup
        // fails.
        String key = task.createBitmapKey();
        if (DebugLog.verbose)
            DebugLog.logDebug("BitmapManager.onLoadTaskFinish(), key=" + key + ", task.cancelled=" + task.isCancelled());

        Entry item = entries.get(key);
        PixelBuffer bitmap = task.getPixelBuffer();
        // Cancelled or failed tasks store nothing, and the entry keeps its count and task.
        if (task.isCancelled() || task.getError() != null) {
            return;
        }

        if (bitmap == null) {
            Crashlytics.setString("key", key);
            Crashlytics.recordException(new IllegalStateException("bitmap is null, but BitmapLoadTask finished with no error"));
            return;
        }

        if (bitmap.isReleased()) {
            Crashlytics.setString("key", key);
            throw new IllegalStateException("bitmap is released");
        }
        // Every reference was released while loading, so the new buffer has no owner and is freed
        // at once.
        if (item == null) {
            bitmap.release(key);
            return;
        }

        item.task = null;

        if (item.requestCount == 0) {
            bitmap.release(key);
            if (DebugLog.verbose)
                DebugLog.logDebug("bitmap released " + bitmap.getWidth() + "x"
                        + bitmap.getHeight() + ", "
                        + (bitmap.getWidth() * bitmap.getHeight() * 4 / 1000 / 1000)
                        + " MB, key=" + key);
            entries.remove(key);
            return;
        }

        item.bitmap = bitmap;
    }

    /**
     * The entry must already exist, so the request must come before the task starts; otherwise the
     * task is never attached and a release cannot cancel it.
     */
    synchronized void onLoadTaskStart(BitmapLoadTask task) {
        String key = task.createBitmapKey();
        if (DebugLog.verbose)
            DebugLog.logDebug("BitmapManager.onLoadTaskStart(), key=" + key);

        Entry item = entries.get(key);
        if (item == null) {
			DebugLog.logStackTrace(
					"BitmapManager.onLoadTaskStart(), task not found, path="+task.getPath());
            return;
        }
        item.task = task;

    }

    synchronized public void releaseResource(Context context, int resourceId) {
        releaseBitmap2(resourceKey(resourceId));
    }

    synchronized public void releasePath(String path, boolean isAsset) {
        releaseBitmap2(keyForPath(path, isAsset));
    }

    /**
     * Adds one reference and returns the cached buffer, which stays null until onLoadTaskFinish
     * stores it.
     */
    synchronized public PixelBuffer requestResource(Context context, int resourceId) {
        String key = resourceKey(resourceId);
        Entry item = entries.get(key);
        if (item == null) {
            item = new Entry();
            entries.put(key, item);
        }
        item.requestCount++;
        if (DebugLog.verbose)
            DebugLog.logDebug("requestBitmap(), resourceId=" + resourceId + ", counter="
                    + item.requestCount);
        return item.bitmap;
    }

    /**
     * Same counting as requestResource, under the path key; "a.png" requested as an asset and as a
     * plain path are two separate entries.
     */
    synchronized public PixelBuffer requestPath(String path, boolean isAsset) {
        String key = keyForPath(path, isAsset);
        Entry item = entries.get(key);
        if (item == null) {
            item = new Entry();
            entries.put(key, item);
        }
        item.requestCount++;
        if (DebugLog.verbose)
            DebugLog.logDebug("requestBitmap(), path=" + path + ", counter=" + item.requestCount);
        return item.bitmap;
    }

}
