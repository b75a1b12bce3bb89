/*
 * Holds the shared sound directory, the system AudioManager and a master volume. Each volume
 * change dispatches an event through eventDispatcher, and listening players then read getVolume
 * again.
 */
package app.sound;

import android.content.Context;
import android.media.AudioManager;

import app.event.Signal;

public class SoundManager {
   private Context context;
   private AudioManager audioManager;
   private String soundDir;
   private float volume = 1f;
   public Signal eventDispatcher = new Signal<>();

   public String getSoundDir() {
      return this.soundDir;
   }

   public AudioManager getAudioManager() {
      return this.audioManager;
   }

   public float getVolume() {
      return this.volume;
   }

   public void setVolume(float value) {
      if (this.volume == value) return;
      this.volume = value;
      // Dispatches only on an actual change, with a null event.
      eventDispatcher.dispatch(null);
   }

   public SoundManager(Context context, String soundDir) {
      this.context = context;
      this.soundDir = soundDir;
      this.audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
   }

   public void dispose() {
      // Setting the volume to 0 first notifies listeners, so players pause or auto-pause before
      // the context is dropped.
      this.setVolume(0.0f);
      this.context = null;
      this.audioManager = null;
   }
}
