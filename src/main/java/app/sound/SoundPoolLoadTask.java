/*
 * Loads a list of downloaded sound files into a given SoundPool once the parent download task
 * reports files ready. A child ListenerTask represents the disk stage: it is added and started,
 * then each name is loaded from the target directory and its sample id recorded in map. The
 * completion callback counts successful loads and finishes the child task when the count reaches
 * the number of names. A failed load finishes it with an error instead.
 */
package app.sound;

import android.media.SoundPool;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import app.download.SpriteTreeLoadTask;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.task.ListenerTask;

public class SoundPoolLoadTask extends SpriteTreeLoadTask {
   private int loadCounter;
   private final SoundManager soundManager;
   private final SoundPool pool;
   /**
    * Maps each file name to its SoundPool sample id, keeping insertion order.
    */
   private final Map<String, Integer> map = new LinkedHashMap<>();
   private final String[] names;
   private final ListenerTask manualDiskLoadTask = new ListenerTask();
   /**
    * Counts only successful completions. A non-zero status ends the disk task with a translated
    * error.
    */
   private final SoundPool.OnLoadCompleteListener onSoundLoadComplete = new SoundPool.OnLoadCompleteListener() {
      public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
         if (status != 0) {
            SoundPoolLoadTask.this.getManualDiskLoadTask().errorFinish(new RsError("error", LocaleStrings.translate("Error")));
         } else {
            SoundPoolLoadTask task = SoundPoolLoadTask.this;
            int count = task.getLoadCounter() + 1;
            task.setLoadCounter(count);

            // With three names, the third success makes the counter 3. The listener is then
            // removed and the disk task completes.
            if (SoundPoolLoadTask.this.getLoadCounter() == getNames().length) {
               getPool().setOnLoadCompleteListener((SoundPool.OnLoadCompleteListener)null);
               getManualDiskLoadTask().done();
            }

            return;
         }
      }
   };

   private final void loadFromDisk() {
      // The child task is attached and started before loading begins, so completion callbacks
      // always have a running task to finish.
      PlatformUtils.getSharedFactory().prepare();
      this.add(this.manualDiskLoadTask);
      this.manualDiskLoadTask.start();
      // The listener is set before any load call so that no completion is missed.
      this.pool.setOnLoadCompleteListener(this.onSoundLoadComplete);
      int i = 0;

      for(int n = this.names.length; i < n; ++i) {
         String name = this.names[i];
         // Each name is resolved relative to the task's target directory.
         File file = new File(this.getTargetDir(), name);

         try {
            if (false) {
               throw (IOException)null;
            }

            int id = this.pool.load(file.getPath(), 1);
            this.map.put(name, id);
         } catch (IOException e) {
            this.manualDiskLoadTask.errorFinish(new RsError("error", LocaleStrings.translate("Error")));
            Crashlytics.Companion.setString("name", name);
            Crashlytics.Companion.recordException((Throwable)e);
         }
      }

   }

   /**
    * The hook used here to start loading from disk.
    */
   protected void doFilesReady() {
      this.loadFromDisk();
   }

   public final SoundManager getSoundManager() {
      return this.soundManager;
   }

   public final SoundPool getPool() {
      return this.pool;
   }

   public final String[] getNames() {
      return this.names;
   }

   public final int getLoadCounter() {
      return this.loadCounter;
   }

   public final void setLoadCounter(int loadCounter) {
      this.loadCounter = loadCounter;
   }

   public final Map<String, Integer> getMap() {
      return this.map;
   }

   public final ListenerTask getManualDiskLoadTask() {
      return this.manualDiskLoadTask;
   }

   public SoundPoolLoadTask(SoundManager soundManager, SoundPool pool, String[] names, String fileName, int serverVersion, String serverDirUrl, String localDirPath) {
      super(fileName, serverVersion, serverDirUrl, localDirPath);
      this.soundManager = soundManager;
      this.pool = pool;
      this.names = names;
   }
}
