/*
 * Downloads a file from the appdata server and loads it into a texture as pixels. Starting or
 * retrying calls load(), which builds an outer composite task whose first step is a deferred task
 * run on the system controller. That step may wait on a purge timeout, then downloads into a
 * folder under the app files directory, with a matching folder under the temp files directory as
 * fallback. A successful download stores the local path in bitmapPath. After the deferred step
 * succeeds, a bitmap decode task is appended to the same composite and hands its pixel buffer to
 * the texture. The composite's finish ends this task with an error or as done, and does nothing if
 * it was cancelled.
 */
package yo.lib.gl.stage.util;

import android.content.Context;

import java.io.File;

import app.download.DefaultMasterTaskFactory;
import app.core.DebugLog;
import app.core.SystemContext;
import app.bitmap.BitmapRequestTask;
import app.bitmap.PixelBuffer;
import app.download.FileDownloadClientTask;
import app.download.FilePurgeManager;
import app.gl.Texture;
import app.gl.TextureBase;
import util.MemoryInfo;
import k.a.timeout.TimeoutTask;

import rs.lib.mp.RsError;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.DeferredTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskBuilder;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.PathUtil;

public final class AppdataTextureDownloadTask extends TextureBase {
   private final String serverPath;
   /**
    * Written by bitmapReadyOnDisk when the download succeeds; read by afterMainFinish for both the
    * decode request and setPixelBuffer.
    */
   private String bitmapPath;
   /**
    * Holds the outer composite only while a load is in flight; it is cleared when that composite
    * finishes and on cancel.
    */
   private CompositeTask loadTask;

   private AppdataTextureDownloadTask(Texture texture, String serverPath) {
      super(texture);
      this.serverPath = serverPath;
      // A retry after an error goes through doRetry, which runs load() again from scratch.
      this.setUserCanRetryAfterError(true);
   }

   /**
    * Runs only after the deferred download step succeeded; the decode task joins the running
    * composite, so its outcome arrives through the same finish callback as the download's.
    */
   private final void afterMainFinish() {
      String path = this.bitmapPath;
      String rendererName = this.texture.getTextureManager().getRenderer().name;
      BitmapRequestTask bitmapTask = new BitmapRequestTask(path, false, rendererName);
      bitmapTask.onFinishCallback = new Task2.FinishCallback() {
         @Override
         public void onFinish(TaskEvent event) {
            // A cancelled or failed decode leaves the texture unchanged.
            if (bitmapTask.isCancelled()) {
               return;
            }

            if (!bitmapTask.isSuccess()) {
               return;
            }

            PixelBuffer pixelBuffer = bitmapTask.getPixelBuffer();
            // A successful decode with no buffer is treated as a broken invariant, not as a
            // recoverable error.
            if (pixelBuffer == null) {
               throw new IllegalStateException("Required value was null.");
            } else {
               AppdataTextureDownloadTask owner = AppdataTextureDownloadTask.this;
               owner.texture.setPixelBuffer(pixelBuffer, owner.bitmapPath, false);
            }
         }
      };
      // Null here means the load was cleared, by cancel or by finish, before this callback ran;
      // that throws instead of being skipped.
      CompositeTask currentLoadTask = this.loadTask;
      if (currentLoadTask == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         currentLoadTask.add(bitmapTask);
      }
   }

   private final void bitmapReadyOnDisk(FileDownloadClientTask downloadTask) {
      File resultFile = downloadTask.getResultFile();
      if (resultFile == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         String resultPath = resultFile.getPath();
         this.bitmapPath = resultPath;
      }
   }

   /**
    * The URL and both local folders are built from the same serverPath, so the file lands in the
    * same relative directory under either root.
    */
   private final FileDownloadClientTask createDownloadTask() {
      String url = "http://appdata.example/" + this.serverPath;
      String relPath = PathUtil.getDirectory("appdata/" + this.serverPath);
      Context context = SystemContext.companion.getInstance().getContext();
      File filesDir = context.getFilesDir();

      File dir = new File(filesDir, relPath);
      File tempFilesDir = MemoryInfo.getTempFilesDir(context);

      File fallbackDir2 = new File(tempFilesDir, relPath);
      FileDownloadClientTask downloadTask = new FileDownloadClientTask(url, dir, DefaultMasterTaskFactory.INSTANCE);
      downloadTask.fallbackDir = fallbackDir2;
      downloadTask.onStartSignal.addListener(new EventListener<Event>() {
         @Override
         public void onEvent(Event event) {
            // Each download registers with the purge manager when it starts.
            FilePurgeManager.instance.addTask(downloadTask);
         }
      });
      downloadTask.onFinishCallback = new Task2.FinishCallback() {
         @Override
         public void onFinish(TaskEvent event) {
            DebugLog.logDebug("downloadTask=" + downloadTask);
            if (downloadTask.isCancelled()) {
               return;
            }

            // Only a clean, uncancelled download records bitmapPath; otherwise it stays as it was.
            if (downloadTask.getError() != null) {
               return;
            }

            AppdataTextureDownloadTask.this.bitmapReadyOnDisk(downloadTask);
         }
      };
      return downloadTask;
   }

   /**
    * Each call replaces loadTask with a fresh composite, so a retry never reuses a finished chain.
    */
   private final void load() {
      CompositeTask compositeTask = new CompositeTask();
      this.loadTask = compositeTask;
      compositeTask.setName("AppdataTextureDownloadTask.loadTask");
      compositeTask.onFinishCallback = new Task2.FinishCallback() {
         @Override
         public void onFinish(TaskEvent event) {
            RsError error;
            // Cleared before the cancellation check so that every finish, including a cancelled
            // one, releases the reference.
            AppdataTextureDownloadTask.this.loadTask = null;
            error = compositeTask.getError();
            if (compositeTask.isCancelled()) {
               return;
            }

            if (error != null) {
               AppdataTextureDownloadTask.this.errorFinish(error);
            } else {
               AppdataTextureDownloadTask.this.done();
            }
         }
      };
      // The builder runs only when the deferred task executes, so the purge timeout and download
      // task are created then, not when load() is called.
      DeferredTask mainTask = new DeferredTask(SystemContext.companion.getInstance().controller, new TaskBuilder() {
         @Override
         public Task2 build() {
            CompositeTask c = new CompositeTask();
            c.setName("AppdataTextureDownloadTask.c");
            TimeoutTask purgeTimeoutTask = FilePurgeManager.instance.createTimeout();
            // With no timeout from the purge manager, the download is the only step.
            if (purgeTimeoutTask != null) {
               c.add(purgeTimeoutTask, false, "successive");
            }

            c.add(AppdataTextureDownloadTask.this.createDownloadTask(), false, "successive");
            return c;
         }
      });
      mainTask.onFinishCallback = new Task2.FinishCallback() {
         @Override
         public void onFinish(TaskEvent event) {
            // A failed or cancelled main step skips decoding; the outer composite reports the
            // result.
            if (!mainTask.isSuccess()) {
               return;
            }

            AppdataTextureDownloadTask.this.afterMainFinish();
         }
      };
      compositeTask.add(mainTask);
      compositeTask.start();
   }

   @Override
   protected void doCancel() {
      // Cancels only a running composite but always drops the reference, so a later start or retry
      // builds a new one.
      Task2 task = this.loadTask;
      if (task != null) {
         if (task.isRunning()) {
            task.cancel();
         }

         this.loadTask = null;
      }
   }

   @Override
   protected void doRetry(boolean retry) {
      // The retry flag is not used; the whole download-and-decode chain is rebuilt.
      this.load();
   }

   @Override
   protected void doStart() {
      this.load();
   }

   /**
    * Keeps the constructor arguments so that create() can build a new download task whenever the
    * factory is asked.
    */
   public static final class Builder extends TextureBase.Factory {
      private final Texture texture;
      private final String serverPath;

      public Builder(Texture texture, String serverPath) {
         super();
         this.texture = texture;
         this.serverPath = serverPath;
      }

      @Override
      public TextureBase create() {
         return new AppdataTextureDownloadTask(this.texture, this.serverPath);
      }
   }
}
