/*
 * Plays one looping sound through a SoundPool. The sample is either already in a given pool
 * (sample-id constructor) or an asset loaded into a pool this object creates (path constructor).
 * Playback requires enabled, loaded, active and a positive manager volume. Enabling an effect that
 * has no sample id triggers load, and the load-complete callback marks it loaded and checks play
 * state again. A single stream id is kept, so the first play starts a looping stream and later
 * changes pause or resume it.
 */
package app.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

import app.core.SystemContext;
import app.core.android.util.RsAndroidUtil;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.PathUtil;

public final class SoundEffect {
   private final SoundManager manager;
   private SoundPool nativeSoundPool;
   private final SoundPool.OnLoadCompleteListener soundPoolLoadListener;
   /**
    * Passed to SoundPool.play only when the stream is first started.
    */
   public int priority;
   private String path;
   private float volume;
   private int soundId;
   private int streamId;
   /**
    * Starts false, so nothing plays until setEnabled(true).
    */
   private boolean enabled;
   private float baseVolume;
   private float leftVolume;
   private float rightVolume;
   private float rate;
   private boolean active;
   private final EventListener<Event> loadListener;
   private boolean loaded;
   private boolean disposed;

   public SoundEffect(SoundManager manager) {
      this.manager = manager;
      this.soundId = -1;
      this.streamId = -1;
      this.active = true;
      this.baseVolume = 1.0F;
      this.volume = 0.5F;
      this.rate = 1.0F;
      this.leftVolume = 0.5F;
      this.rightVolume = 0.5F;
      // Reacts to manager volume events. After dispose it is ignored, and dispose also unregisters
      // it.
      this.loadListener = new EventListener<Event>() {
         public void onEvent(Event event) {
            if (disposed) {
               return;
            }

            updatePlayState();
            updateVolume();
         }
      };
      manager.eventDispatcher.addListener(this.loadListener);
      String path1 = this.path;
      if (path1 != null) {
         String ext = PathUtil.getExtension(path1);
         if (ext == null) {
            this.path += ".mp3";
         }
      }

      this.updateVolume();
      // A non-zero status is reported with the path. The sound is still marked loaded, so play
      // state is checked again either way.
      this.soundPoolLoadListener = new SoundPool.OnLoadCompleteListener() {
         @Override
         public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            if (status != 0) {
               Crashlytics.Companion.setString("path", path);
               Crashlytics.Companion.recordException((Throwable)(new IllegalStateException("sound load error")));
            }
            loaded = true;
            updatePlayState();
         }
      };
   }

   public SoundEffect(SoundManager manager, SoundPool nativeSoundPool, int soundId) {
      this(manager);
      this.nativeSoundPool = nativeSoundPool;
      this.soundId = soundId;
      // The given sample is treated as ready, so no load or completion callback is involved.
      this.loaded = true;
   }

   public SoundEffect(SoundManager manager, String path) {
      this(manager);
      this.path = path;
      if (path != null && PathUtil.getExtension(path) == null) {
         this.path += ".mp3";
      }
      // Each path-based effect owns this pool, which dispose releases.
      this.nativeSoundPool = RsAndroidUtil.createSoundPool(4, AudioManager.STREAM_MUSIC, 0);
   }

   private final void updatePlayState() {
      boolean canPlay = this.enabled && this.loaded && this.active && this.manager.getVolume() > 0;
      this.updatePlayback(canPlay);
   }

   /**
    * Has three cases. Not playing pauses an existing stream. Playing resumes an existing stream.
    * Playing with no stream yet starts one with loop -1, which SoundPool repeats indefinitely. The
    * stream id is kept after a pause so that a later play resumes it instead of starting a second
    * copy.
    */
   private final void updatePlayback(boolean play) {
      SoundPool pool;
      if (!play) {
         if (this.streamId == -1) {
            return;
         }

         pool = this.nativeSoundPool;
         pool.pause(this.streamId);
      } else if (this.streamId != -1) {
         pool = this.nativeSoundPool;
         pool.resume(this.streamId);
      } else {
         if (!this.loaded) {
            return;
         }

         pool = this.nativeSoundPool;
         // The current channel levels apply at start; later changes go through updateVolume.
         this.streamId = pool.play(this.soundId, this.leftVolume, this.rightVolume, this.priority, -1, this.rate);
      }

   }

   private final void updateVolume() {
      // volume acts as a pan in -1..1. With volume 0, baseVolume 1 and manager volume 1, each side
      // is 0.5 * 1 * 2 = 1. Volume -1 gives left 2 and right 0.
      this.leftVolume = kotlin.ranges.RangesKt.coerceAtLeast(0.0F, (1.0F - this.volume) / (float)2 * this.baseVolume) * (float)(2 * this.manager.getVolume());
      this.rightVolume = kotlin.ranges.RangesKt.coerceAtLeast(0.0F, (this.volume + 1.0F) / (float)2 * this.baseVolume) * (float)(2 * this.manager.getVolume());
      // Only a running stream is adjusted; otherwise the stored levels are used at the next play.
      if (this.loaded) {
         if (this.streamId != -1) {
            SoundPool pool = this.nativeSoundPool;
            pool.setVolume(this.streamId, this.leftVolume, this.rightVolume);
         }
      }
   }

   /**
    * Order matters here. disposed stops listener work first, deactivating pauses the stream, and
    * the load listener is removed before the pool is released.
    */
   public final void dispose() {
      this.disposed = true;
      this.manager.eventDispatcher.removeListener(this.loadListener);
      this.setActive(false);
      SoundPool pool = this.nativeSoundPool;
      pool.setOnLoadCompleteListener((SoundPool.OnLoadCompleteListener)null);
      pool = this.nativeSoundPool;
      pool.release();
   }

   public final void load() {
      AssetManager assets = SystemContext.companion.getInstance().getAssets();
      AssetFileDescriptor fd;
      try {
         String p = this.path;
         // A null path throws IllegalStateException out of load, because only IOException is
         // caught below.
         if (p == null) {
            throw new IllegalStateException("Required value was null.");
         }

         String name;
         if (this.manager.getSoundDir() != null) {
            name = this.manager.getSoundDir() + "/" + p;
         } else {
            name = p;
         }

         fd = assets.openFd(name);
      } catch (IOException e) {
         e.printStackTrace();
         fd = null;
      }

      SoundPool pool = this.nativeSoundPool;
      // The listener is registered before load so the completion callback cannot be missed.
      pool.setOnLoadCompleteListener(this.soundPoolLoadListener);
      pool = this.nativeSoundPool;
      this.soundId = pool.load(fd, 1);
   }

   public final void setActive(boolean value) {
      if (this.active != value) {
         this.active = value;
         this.updatePlayState();
      }
   }

   public final void setEnabled(boolean value) {
      if (this.enabled != value) {
         this.enabled = value;
         // The first enable of an effect without a sample id starts a load. Playback then begins
         // from the load callback instead of here.
         if (this.enabled && this.soundId == -1) {
            this.load();
         } else {
            this.updatePlayState();
            this.updateVolume();
         }

      }
   }

   public final void setMasterVolume(float value) {
      if (this.baseVolume == value) {
         return;
      }

      // Clamped to 0..1 before the levels are recomputed.
      this.baseVolume = kotlin.ranges.RangesKt.coerceAtMost(1.0F, kotlin.ranges.RangesKt.coerceAtLeast(0.0F, value));
      this.updateVolume();
   }

   public final void setVolume(float value) {
      if (this.volume != value) {
         // Clamped to -1..1, so 3 becomes 1 and -5 becomes -1.
         this.volume = kotlin.ranges.RangesKt.coerceAtMost(1.0F, kotlin.ranges.RangesKt.coerceAtLeast(-1.0F, value));
         this.updateVolume();
      }
   }
}
