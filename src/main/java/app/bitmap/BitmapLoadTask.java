/*
 * Loads an image into a PixelBuffer on a background thread, as a Task2, from an asset path, a
 * filesystem path or a raw resource id. doStart registers the task with the BitmapManager
 * singleton and starts a Loader thread. For paths ending in .png, the Loader reads width and
 * height from the PNG header and lets the buffer load the file itself; otherwise it decodes
 * through BitmapFactory. The result and any error are posted back through the task's thread
 * controller to onLoadFinish. That method notifies the manager, then finishes the task with done()
 * or errorFinish, or releases the buffer if the task was cancelled.
 */
package app.bitmap;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kotlin.text.StringsKt;
import kotlin.Unit;

import rs.lib.gl.TextureUtil;
import rs.lib.mp.Analytics2;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.Log2;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.task.Task2;

public final class BitmapLoadTask extends Task2 {
   /**
    * Global switch: when false, .png paths also go through BitmapFactory decoding instead of
    * loadPng.
    */
   public static boolean enablePngLoading = true;
   /**
    * Set in onLoadFinish and cleared again there; every branch of that method leaves it null at
    * the end.
    */
   private PixelBuffer pixelBuffer;
   private BitmapLoadTask.Loader loader;
   private Context context;
   private String path;
   private boolean isAssetsPath;
   /**
    * -1 marks a path-based task; createBitmapKey and both loaders check it to choose the source.
    */
   private int resourceId;
   public static final BitmapLoadTask.Companion Companion = new BitmapLoadTask.Companion();

   /**
    * Resource-based task: path stays null, so the Loader reads the raw resource stream through
    * this context.
    */
   public BitmapLoadTask(Context context, int resourceId) {
      super();
      this.resourceId = -1;
      this.context = context;
      this.resourceId = resourceId;
      this.setName("resource=" + resourceId);
   }

   /**
    * Uses the resource id when one was given, otherwise the path together with the asset flag.
    */
   public final String createBitmapKey() {
      String key;
      if (this.resourceId != -1) {
         key = BitmapManager.resourceKey(this.resourceId);
      } else {
         key = BitmapManager.keyForPath(this.path, this.isAssetsPath);
      }

      return key;
   }

   @Override
   protected void doStart() {
      if (DebugLog.flagT) {
         DebugLog.logDebug("BitmapLoadTask.doStart(), key=" + this.createBitmapKey());
      }

      // Without a manager instance the task fails at once and no thread is started.
      if (BitmapManager.getInstance() == null) {
         this.errorFinish(new RsError("error", "BitmapManager is not initialized yet"));
      } else {
         BitmapManager.getInstance().onLoadTaskStart(this);
         BitmapManager manager = BitmapManager.getInstance();
         Context managerContext = manager.getContext();
         AssetManager assetManager = managerContext.getAssets();
         // The AssetManager comes from the manager's context, because the path constructor never
         // sets this task's context.
         this.loader = new BitmapLoadTask.Loader(assetManager, this.path);
         // The first counter only grows; the second is decremented again in onLoadFinish. The
         // message below reports them as total and running threads.
         DebugLog.startTime += 1L;
         DebugLog.lastFlushTime += 1L;

         try {
            // One new thread per task; if the VM cannot create it, the OutOfMemoryError is
            // rethrown as a RuntimeException carrying both counters and a memory report.
            Thread thread = new Thread(this.loader);
            thread.start();
         } catch (OutOfMemoryError e) {
            String message = StringsKt.trimIndent("\n    Looks like too many download threads, running=" + DebugLog.lastFlushTime + ", total=" + DebugLog.startTime + "\n    " + DebugLog.memoryReport() + "\n    caused by " + Log2.stackTraceToString(e) + "\n    ");
            throw new RuntimeException(message);
         }
      }
   }

   public final PixelBuffer getPixelBuffer() {
      return this.pixelBuffer;
   }

   public final boolean isAssetsPath() {
      return this.isAssetsPath;
   }

   public final String getPath() {
      return this.path;
   }

   /**
    * Runs on the thread controller's thread, posted by Loader.run. In every branch the manager's
    * onLoadTaskFinish is called before the task itself finishes.
    */
   private final void onLoadFinish(PixelBuffer pixelBuffer, RsError error) {
      if (DebugLog.flagT) {
         DebugLog.logDebug("BitmapLoadTask.onLoadFinish(), key=" + this.createBitmapKey() + ", cancelled=" + this.isCancelled());
      }

      --DebugLog.lastFlushTime;
      // A cancelled task gets no finish call here; a buffer that was loaded anyway is released
      // under this task's key.
      if (this.isCancelled()) {
         if (pixelBuffer != null) {
            pixelBuffer.release(this.createBitmapKey());
            if (DebugLog.flagT) {
               // The size estimate assumes 4 bytes per pixel: 2000x1000 gives 8000000 bytes,
               // logged as 8 MB.
               DebugLog.logDebug("bitmap released " + pixelBuffer.getWidth() + "x" + pixelBuffer.getHeight() + ", " + pixelBuffer.getWidth() * pixelBuffer.getHeight() * 4 / 1000 / 1000 + " MB, path=" + this.path);
            }
         }

         this.pixelBuffer = null;
         BitmapManager.getInstance().onLoadTaskFinish(this);
      } else {
         this.pixelBuffer = pixelBuffer;
         BitmapManager.getInstance().onLoadTaskFinish(this);
         // An error wins even if a buffer also arrived; that buffer is released before
         // errorFinish.
         if (error != null) {
            if (pixelBuffer != null) {
               pixelBuffer.release(this.createBitmapKey());
            }

            this.pixelBuffer = null;
            this.errorFinish(error);
         } else if (pixelBuffer == null) {
            Crashlytics.Companion crashlytics = Crashlytics.Companion;
            crashlytics.setString("myPath", this.path);
            crashlytics.recordException(new IllegalStateException("PixelBuffer is null with no error"));
            this.errorFinish(new RsError("error", "bitmap is null, but no error"));
         } else {
            // done() runs while the field still holds the buffer, so getPixelBuffer returns it
            // during done(); the field is cleared afterwards.
            this.done();
            this.pixelBuffer = null;
         }
      }
   }

   /**
    * Path-based task: context is not set, so the Loader's raw-resource branch can never succeed
    * for it.
    */
   public BitmapLoadTask(String path, boolean isAssetsPath) {
      super();
      this.resourceId = -1;
      this.path = path;
      this.isAssetsPath = isAssetsPath;
      this.setName(path);
   }

   public static final class Companion {
      private Companion() {
      }
   }

   /**
    * Runs on its own thread, stores its outcome in result, and hands it back by posting to the
    * task's thread controller.
    */
   private final class Loader implements Runnable {
      private final AssetManager assetManager;
      private final String filePath;
      private PixelBuffer result;

      /**
       * Tries the asset path first, then the file path, then the raw resource. An IOException is
       * logged and yields null, which run turns into an Unknown error; a null bitmap throws an
       * RsError instead.
       */
      private final PixelBuffer decodeBitmap() throws RsError {
         PixelBuffer pixelBuffer;

         try {
            Context context = BitmapLoadTask.this.context;
            Bitmap b;
            if (BitmapLoadTask.this.isAssetsPath()) {
               String path = this.filePath;
               if (path == null) {
                  throw new IllegalStateException("Required value was null.");
               }

               try (InputStream inputStream = this.assetManager.open(path)) {
                  b = BitmapFactory.decodeStream(inputStream);
               }
            } else if (BitmapLoadTask.this.getPath() != null) {
               b = BitmapFactory.decodeFile(BitmapLoadTask.this.getPath());
            } else {
               // The resource branch needs both a context and a real id, otherwise it fails with
               // an IllegalStateException.
               if (context == null || BitmapLoadTask.this.resourceId == -1) {
                  throw new IllegalStateException("Unexpected input, myResourceId=" + BitmapLoadTask.this.resourceId + ", myPath=" + BitmapLoadTask.this.getPath());
               }

               try (InputStream inputStream = context.getResources().openRawResource(BitmapLoadTask.this.resourceId)) {
                  b = BitmapFactory.decodeStream(inputStream);
               }
            }

            // A null decode is classified by cause: no path means a resource failure, and a
            // missing file gets its own message. An existing file that still fails is also sent as
            // an analytics assertion.
            if (b == null) {
               String path = this.filePath;
               if (path == null) {
                  RsError resourceError = new RsError("error", LocaleStrings.translate("Landscape load error"));
                  resourceError.setInternalMessage("Bitmap is null, myResourceId=" + BitmapLoadTask.this.resourceId);
                  throw resourceError;
               }

               if (!(new File(path)).exists()) {
                  RsError error = new RsError("error", LocaleStrings.translate("Landscape load error"));
                  error.setInternalMessage("Bitmap file missing, myPath=" + path);
                  throw error;
               }

               DebugLog.analyticsAssert2("BitmapLoadTask.loadJava(), bitmap is null, but file exists", "myPath=" + path);
               RsError ex = new RsError("error", LocaleStrings.translate("Landscape load error"));
               ex.setInternalMessage("Bitmap is null, but file exists");
               throw ex;
            }

            // The pixel buffer is built from b before b is recycled; reversing these two steps
            // would pass a recycled bitmap.
            pixelBuffer = TextureUtil.createPixelBuffer(b, BitmapLoadTask.this.createBitmapKey());
            b.recycle();
         } catch (IOException e) {
            DebugLog.logSevereWithException("bitmap not found, path: \"" + BitmapLoadTask.this.getPath() + '"', e);
            pixelBuffer = null;
         }

         return pixelBuffer;
      }

      // Reads the image size from the PNG header (width at bytes 16-19, height at 20-23)
      // and lets the pixel buffer load the file itself.
      private final PixelBuffer loadPng() throws IOException {
         // 24 bytes cover the 8-byte PNG signature plus the IHDR chunk's length, type, width and
         // height fields.
         byte[] header = new byte[24];
         InputStream stream = null;
         IOException error = null;

         try {
            Context context = BitmapLoadTask.this.context;
            if (this.filePath != null) {
               if (BitmapLoadTask.this.isAssetsPath()) {
                  stream = this.assetManager.open(this.filePath);
               } else {
                  File file = new File(this.filePath);
                  stream = new FileInputStream(file);
               }
            } else {
               if (context == null || BitmapLoadTask.this.resourceId == -1) {
                  throw new IllegalStateException("Unexpected input, myResourceId=" + BitmapLoadTask.this.resourceId + ", myPath=" + this.filePath);
               }

               stream = context.getResources().openRawResource(BitmapLoadTask.this.resourceId);
            }

            int count = 0;
            // read may return fewer bytes than asked for, so it loops until 24 bytes arrive or the
            // stream ends.
            while (count < header.length) {
               int read = stream.read(header, count, header.length - count);
               if (read < 0) {
                  break;
               }

               count += read;
            }

            if (count < header.length) {
               throw new IOException("PNG header is truncated, read " + count + " bytes");
            }
         } catch (IOException e) {
            // The exception is held until finally has closed the stream, then rethrown below.
            error = e;
            DebugLog.logSevere(StringsKt.trimIndent("\n    PNG load error, path=" + this.filePath + ", e...\n    " + e.getMessage() + "\n    "));
         } finally {
            if (stream != null) {
               try {
                  stream.close();
               } catch (IOException e) {
                  DebugLog.logSevere(StringsKt.trimIndent("\n    PNG load error, path=" + this.filePath + ", e...\n    " + e.getMessage() + "\n    "));
               }
            }
         }

         if (error != null) {
            throw error;
         }

         // Big-endian: bytes 00 00 01 00 give a width of 256.
         int width = (header[16] & 0xff) << 24 | (header[17] & 0xff) << 16 | (header[18] & 0xff) << 8 | header[19] & 0xff;
         int height = (header[20] & 0xff) << 24 | (header[21] & 0xff) << 16 | (header[22] & 0xff) << 8 | header[23] & 0xff;
         // Rejects zero or negative sizes, and any size whose 4-byte-per-pixel total exceeds
         // Integer.MAX_VALUE; for example 30000x20000 needs 2400000000 bytes and is refused.
         if (width <= 0 || height <= 0 || (long)width * (long)height * 4L > (long)Integer.MAX_VALUE) {
            throw new IOException("Invalid PNG size " + width + "x" + height + ", path=" + this.filePath);
         }
         PixelBuffer buffer = IntBufferPixelBuffer.create(width, height, BitmapLoadTask.this.createBitmapKey());
         if (DebugLog.flagT) {
            DebugLog.logDebug("BitmapManager.LOG, Before create pixelBuffer, path=" + this.filePath);
         }

         // The buffer can only load from a path or an asset, so a resource-id task cannot take
         // this route; run calls loadPng only for non-null paths ending in .png.
         if (this.filePath == null) {
            throw new IllegalStateException("resources without myPath are not supported");
         }

         if (BitmapLoadTask.this.isAssetsPath()) {
            buffer.loadFromAsset(this.assetManager, this.filePath);
         } else {
            buffer.loadFromPath(this.filePath);
         }

         return buffer;
      }

      @Override
      public void run() {
         String path = this.filePath;
         RsError error = null;
         // Case-sensitive suffix test: a name ending in .PNG takes the BitmapFactory route.
         boolean isPng = path != null && StringsKt.endsWith(path, ".png", false);
         if (BitmapLoadTask.enablePngLoading && isPng) {
            try {
               this.result = this.loadPng();
            } catch (OutOfMemoryError e) {
               Crashlytics.Companion crashlytics = Crashlytics.Companion;
               crashlytics.setString("path", this.filePath);
               crashlytics.setString("e", e.getMessage());
               crashlytics.recordException(new OutOfMemoryError("PNG load"));
               error = new RsError("outOfMemory", "Out of memory png load");
               error.setInternalMessage(e.getMessage());
               Map<String, String> params = new HashMap<>();
               params.put("path", this.filePath);
               Analytics2.Companion.logEvent("bitmap_load_error_oom", params);
            } catch (IOException e) {
               // The crash record depends on Flags.crashReportsEnabled, but the analytics event is
               // logged regardless.
               if (Flags.crashReportsEnabled) {
                  Crashlytics.Companion crashlytics = Crashlytics.Companion;
                  crashlytics.setString("myPath", this.filePath);
                  crashlytics.recordException(new IllegalStateException("Bitmap load error"));
               }

               error = new RsError("error", "Bitmap load error");
               error.setInternalMessage(e.getMessage());
               Map<String, String> params = new HashMap<>();
               params.put("path", this.filePath);
               Analytics2.Companion.logEvent("bitmap_load_error", params);
            }
         } else {
            try {
               this.result = this.decodeBitmap();
               // Any null result without an exception becomes a generic error, so this route never
               // reports null together with no error.
               if (this.result == null) {
                  error = new RsError("error", "Unknown error");
               }
            } catch (OutOfMemoryError e) {
               DebugLog.analyticsAssert2("BitmapLoadTask.OutOfMemory", StringsKt.trimIndent("\n     myPath=" + this.filePath + ", e...\n     " + Log2.stackTraceToString(e) + "\n     "));
               error = new RsError("outOfMemory", "Out of memory");
            } catch (RsError e) {
               error = e;
            } catch (Error e) {
               error = new RsError("error", LocaleStrings.translate("Error"), e.getMessage());
            }
         }

         // Copied to a final local for the lambda; result is read from the field inside the posted
         // code.
         final RsError loadError = error;
         // Posting moves onLoadFinish off the worker thread onto the task's thread controller;
         // Unit is returned to fit the Kotlin function type.
         BitmapLoadTask.this.getThreadController().post(() -> {
            BitmapLoadTask.this.onLoadFinish(Loader.this.result, loadError);
            return Unit.INSTANCE;
         });
      }

      public Loader(AssetManager assetManager, String filePath) {
         this.assetManager = assetManager;
         this.filePath = filePath;
      }
   }
}
