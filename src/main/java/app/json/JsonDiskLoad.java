/*
 * Runs as a Task2 that loads JSON text either from a File or from an asset path, parses it off the
 * task's thread and finishes the task with the result. doStart builds a Loader2, whose constructor
 * stores the source in the outer task, and runs it on the given Executor or on a new Thread. The
 * loader reads and decodes the text, and parseText parses it and calls the onJsonParsed hook on
 * that worker thread. parseText then posts deliverJson to the thread controller, which stores the
 * object and calls done. Read and parse failures are logged and posted to errorFinish the same
 * way, so both outcomes reach the task on the controller's thread.
 */
package app.json;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import app.core.DebugLog;
import app.core.SystemContext;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.Log2;
import rs.lib.mp.RsError;
import rs.lib.mp.support.FileUtils;
import rs.lib.mp.task.Task2;

public class JsonDiskLoad extends Task2 {
   /**
    * Holder built with a null marker; it declares only constructors.
    */
   public static final Companion companion = new Companion((DefaultConstructorMarker)null);
   private File file;
   /**
    * doStart picks the loader source by checking file first, but Loader2.run reads assetsPath
    * first whenever it is non-null.
    */
   private String assetsPath;
   /**
    * Cleared at the start of each run and set on the controller thread in deliverJson; stays null
    * for empty text.
    */
   private JSONObject json;
   /**
    * When true and the file does not exist, doStart ends the task without starting a loader.
    */
   private boolean failIfMissing;
   private Loader2 loader;
   /**
    * When null, each start spawns its own Thread and bumps the DebugLog counters.
    */
   private Executor executor;

   /**
    * Posts to the thread controller so errorFinish runs there rather than on the loader thread.
    */
   private final void reportError(final RsError error) {
      getThreadController().post(new rs.lib.mp.Task2() {
         @Override
         public void run() {
            JsonDiskLoad.this.errorFinish(error);
         }
      });
   }

   private final void deliverJson(JSONObject json) {
      // Undoes the running-thread increment doStart made in the thread-per-load case;
      // lastFlushTime is the value the out-of-memory message reports as running.
      if (this.executor == null) {
         DebugLog.lastFlushTime += -1L;
      }

      // A cancelled task drops the result without calling done.
      if (this.isCancelled()) {
         return;
      }

      this.json = json;
      this.done();
   }

   /**
    * Runs on the loader thread: parses the text, times the parse, lets the subclass hook see the
    * object, then hands the result to the controller thread.
    */
   private final void parseText(String text) throws JSONException {
      long startMs = System.currentTimeMillis();
      JSONObject parsed = null;
      // Empty text is not parsed, and done follows with a null json instead of a parse error.
      if (!"".equals(text)) {
         parsed = new JSONObject(text);
      }

      long elapsedMs = System.currentTimeMillis() - startMs;
      if (DebugLog.flagS) {
         DebugLog.logDebug("json parsed, ms=" + elapsedMs + ", path: " + this.assetsPath);
      }

      if (parsed != null) {
         // Called before the post, so subclass work here stays on the worker thread.
         this.onJsonParsed(parsed);
      }

      final JSONObject result = parsed;
      getThreadController().post(new rs.lib.mp.Task2() {
         @Override
         public void run() {
            JsonDiskLoad.this.deliverJson(result);
         }
      });
   }

   @Override
   protected void doStart() {
      Loader2 newLoader;
      if (this.file != null) {
         // Finishes through done, not errorFinish, leaving json unset.
         if (this.failIfMissing && !this.file.exists()) {
            this.done();
            return;
         }

         File file = this.file;
         newLoader = new Loader2(file);
      } else {
         newLoader = new Loader2(this.assetsPath);
      }

      this.loader = newLoader;
      Executor executor = this.executor;
      if (executor != null) {
         executor.execute(newLoader);
      } else {
         // startTime counts every thread started and lastFlushTime the running ones; deliverJson
         // decrements the latter.
         ++DebugLog.startTime;
         ++DebugLog.lastFlushTime;

         try {
            new Thread(this.loader).start();
         } catch (OutOfMemoryError e) {
            String message = StringsKt.trimIndent("\n    Looks like too many download threads, running=" + DebugLog.lastFlushTime
                    + ", total=" + DebugLog.startTime + "\n    caused by " + Log2.stackTraceToString(e) + "\n    ");
            throw new RuntimeException(message);
         }
      }
   }

   protected final String getAssetsPath() {
      return this.assetsPath;
   }

   protected final File getFile() {
      return this.file;
   }

   protected final void setAssetsPath(String assetsPath) {
      this.assetsPath = assetsPath;
   }

   protected final void setFile(File file) {
      this.file = file;
   }

   protected final void setJson(JSONObject json) {
      this.json = json;
   }

   public final void setFailIfMissing(boolean failIfMissing) {
      this.failIfMissing = failIfMissing;
   }

   @Override
   public String toString() {
      return "JsonDiskLoad, assetsPath=" + this.assetsPath;
   }

   // Hook for subclasses; the base implementation throws.
   protected void onJsonParsed(JSONObject json) {
      throw null;
   }

   private final class Loader2 implements Runnable {
      @Override
      public void run() {
         // Clears any earlier result before reading, so a failed load does not leave stale data.
         JsonDiskLoad.this.setJson((JSONObject)null);
         Exception error = null;

         try {
            String path = JsonDiskLoad.this.getAssetsPath();
            if (path != null) {
               InputStream stream = SystemContext.companion.getInstance().getAssets().open(path);
               // The stream is read until its end, so every byte is collected.
               byte[] bytes = FileUtils.readAllBytes(stream);
               // Asset bytes are decoded as UTF-8.
               String text = new String(bytes, Charsets.UTF_8);
               JsonDiskLoad.this.parseText(text);

               // Closed only after parsing; a close failure sets error and reaches reportError
               // below.
               try {
                  stream.close();
               } catch (IOException e) {
                  e.printStackTrace();
                  error = e;
               }
            } else {
               File file = JsonDiskLoad.this.getFile();
               if (file != null) {
                  String text = FileUtils.INSTANCE.readText(file);
                  // A null result from readText is reported as a generic error and returns early,
                  // skipping the catch blocks.
                  if (text == null) {
                     JsonDiskLoad.this.reportError(new RsError("error", "Error"));
                     return;
                  }

                  JsonDiskLoad.this.parseText(text);
               }
            }
         } catch (IOException e) {
            // IO and parse failures are logged here and reported through the single reportError
            // call after the try.
            error = e;
            DebugLog.logSevere(StringsKt.trimIndent("Failed loading json, path: " + JsonDiskLoad.this.getAssetsPath() + ", e...\n" + error));
         } catch (JSONException e) {
            error = e;
            DebugLog.logSevere(StringsKt.trimIndent("Json parsing error, path: " + JsonDiskLoad.this.getAssetsPath() + ", e...\n" + error));
         }

         if (error != null) {
            JsonDiskLoad.this.reportError(new RsError("error", "Error", error.getMessage()));
         }
      }

      /**
       * Stores the source in the outer task's fields rather than in the loader, and run reads it
       * back through the task getters.
       */
      public Loader2(File file) {
         JsonDiskLoad.this.setFile(file);
      }

      public Loader2(String path) {
         JsonDiskLoad.this.setAssetsPath(path);
      }
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
