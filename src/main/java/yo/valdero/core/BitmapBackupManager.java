/*
 * Keeps bitmaps under string ids, writing each one as a PNG file in a "photo_backup" folder of the
 * app cache and reading it back later. backupBitmap records the bitmap in pendingBitmaps and posts
 * the write to a worker thread. The worker then drops the entry and recycles the bitmap, and it
 * stops the thread once no entries remain. restoreBitmap first takes a still-pending bitmap
 * straight from memory, which keeps the worker from recycling it, and otherwise decodes the file
 * and deletes it. One shared instance holds the context, the map and the handler, and the map is
 * only touched under the instance lock.
 */
package yo.valdero.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import yo.valdero.ui.ValdeRoLog;

/**
 * Backs up bitmaps to the cache directory on a background thread and restores them.
 */

public class BitmapBackupManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static BitmapBackupManager instance;

    /**
     * Used only to find the cache directory. The first caller's context is the one kept, because
     * later calls return the existing instance.
     */
    private Context context;

    /**
     * Handler on the background thread, or null while no thread is running. It is created by
     * initHandler and cleared by stopHandler, so one thread may be started and quit many times.
     */
    private Handler handler;

    /**
     * Bitmaps whose write was queued but not yet finished, by id. An id that is in this map still
     * belongs to this class: the worker will recycle its bitmap unless restoreBitmap takes it out
     * first.
     */
    private Map<String, Bitmap> pendingBitmaps = new HashMap<>();

    private BitmapBackupManager(Context context) {
        this.context = context;
    }

    /**
     * The context argument is ignored on every call after the first, because the instance already
     * exists.
     */
    public static synchronized BitmapBackupManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BitmapBackupManager.class) {
                if (instance == null) {
                    instance = new BitmapBackupManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Starts the worker thread only if none is running. It runs under the instance lock from
     * backupBitmap, so two calls can't both create a thread.
     */
    private void initHandler() {
        if (handler == null) {
            ValdeRoLog.info("BitmapBackupManager", "initHandler: creating thread handler");
            HandlerThread worker = new HandlerThread("BitmapBackupManager thread"); //$NON-NLS-1$
            worker.start();
            Looper looper = worker.getLooper();
            handler = new Handler(looper);
        }
    }

    /**
     * Runs on the worker thread. The finally block runs whether the write succeeded, returned
     * early or threw.
     */
    private void backupInBackground(String id, Bitmap bitmap) {
        try {
            writeBackup(id, bitmap);
        } catch (IOException e) {
            ValdeRoLog.info("BitmapBackupManager", "backup: error occured " + e);
            e.printStackTrace();
        } finally {
            synchronized (this) {
                // The id is missing from the map if restoreBitmap already handed the bitmap to a
                // caller. In that case the bitmap must not be recycled here, because the caller
                // now owns it.
                if (pendingBitmaps.containsKey(id)) {
                    pendingBitmaps.remove(id);
                    ValdeRoLog.info("BitmapBackupManager", "backup: recycling %s %s ", id, bitmap);
                    bitmap.recycle();
                }
                // Quits the thread as soon as the queue is empty. The next backupBitmap call
                // starts a fresh one.
                if (pendingBitmaps.isEmpty()) {
                    stopHandler();
                }
            }
        }
    }

    /**
     * Quitting the looper ends the HandlerThread. Setting the field to null makes initHandler
     * build a new thread next time.
     */
    private void stopHandler() {
        ValdeRoLog.info("BitmapBackupManager", "recycleHandler: no tasks to do");
        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
        }
    }

    /**
     * Each step that fails only logs and returns. The only checked failure left for the caller is
     * the stream not opening.
     */
    private void writeBackup(String id, Bitmap bitmap) throws FileNotFoundException {
        ValdeRoLog.info("BitmapBackupManager", "onBackup: name=%s, bmp=%s", id, bitmap);
        File cacheDir = new File(context.getCacheDir(), "photo_backup");
        if (!cacheDir.exists()) {
            boolean mkdirs = cacheDir.mkdirs();
            if (!mkdirs) {
                ValdeRoLog.info("BitmapBackupManager", "onBackup: can't create backup dir");
                return;
            }
        }

        File backupFile = new File(cacheDir, id + ".bak");
        // Any earlier file for the same id is deleted first. If that delete fails, the old
        // contents are kept and the new bitmap is not written.
        if (backupFile.exists()) {
            boolean delete = backupFile.delete();
            if (!delete) {
                ValdeRoLog.info("BitmapBackupManager", "onBackup: can't remove previous file");
                return;
            }
        }

        ValdeRoLog.info("BitmapBackupManager", "onBackup: compressing ...");
        // This check guards against compressing a recycled bitmap, which would otherwise be read
        // here.
        if (bitmap.isRecycled()) {
            ValdeRoLog.info("BitmapBackupManager", "onBackup: bitmap has been recycled!!! Skipping backup");
            return;
        }
        FileOutputStream stream = new FileOutputStream(backupFile.getAbsolutePath());
        boolean compress;
        try {
            // PNG is lossless, so the quality value does not change the output. The stream is
            // closed in finally even if compress throws.
            compress = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                ValdeRoLog.info("BitmapBackupManager", "onBackup: error closing stream " + e);
            }
        }
        ValdeRoLog.info("BitmapBackupManager", "onBackup: compressed=%b", compress);
    }

    /**
     * Returns null when either the folder or the file is missing.
     */
    private Bitmap readBackup(String id) {
        ValdeRoLog.info("BitmapBackupManager", "onRestore: name=%s", id);
        File cacheDir = new File(context.getCacheDir(), "photo_backup");
        if (!cacheDir.exists()) {
            ValdeRoLog.info("BitmapBackupManager", "onRestore: backup dir does NOT exist");
            return null;
        }
        File backupFile = new File(cacheDir, id + ".bak");
        if (!backupFile.exists()) {
            ValdeRoLog.info("BitmapBackupManager", "onRestore: backup file does NOT exist!");
            return null;
        }
        ValdeRoLog.info("BitmapBackupManager", "onRestore: decoding ...");
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(backupFile.getAbsolutePath());
            return bitmap;
        } finally {
            ValdeRoLog.info("BitmapBackupManager", "onRestore: removing backup file");
            // The file is deleted in finally, so it goes away even when decoding returns null.
            // Each backup can therefore be restored from disk only once.
            backupFile.delete();
        }
    }

    /**
     * If the id is already pending, the call is ignored and the bitmap passed on this call is
     * neither stored nor recycled.
     */
    public synchronized void backupBitmap(String id, Bitmap bitmap) {
        ValdeRoLog.info("BitmapBackupManager", "backup: name=%s, bmp=%s", id, bitmap);
        if (pendingBitmaps.containsKey(id)) {
            ValdeRoLog.info("BitmapBackupManager", "backup: bitmap with this name is already being processed");
            return;
        }
        pendingBitmaps.put(id, bitmap);
        initHandler();
        handler.post(() -> backupInBackground(id, bitmap));
    }

    public synchronized Bitmap restoreBitmap(String id) {
        ValdeRoLog.info("BitmapBackupManager", "restore: name=%s", id);
        // A cache hit removes the entry, so the later worker step will not recycle the bitmap
        // given back to the caller. The file that step writes is still left on disk.
        Bitmap bitmap = pendingBitmaps.get(id);
        if (bitmap != null) {
            ValdeRoLog.info("BitmapBackupManager", "restore: cache hit", id);
            pendingBitmaps.remove(id);
            return bitmap;
        }
        bitmap = readBackup(id);
        ValdeRoLog.info("BitmapBackupManager", "restore: finished ok=%b", bitmap != null);
        return bitmap;
    }
}
