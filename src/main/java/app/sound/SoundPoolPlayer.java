/*
 * Wraps one SoundPool with eight streams and caches loaded asset sounds by path and by sample id.
 * load opens an asset, registers a PoolSound marked loading and returns it at once. A play on a
 * still-loading sound sets playPending, and the load-complete callback clears loading and plays it
 * if the load succeeded. Manager volume drives autoPause and autoResume for the whole pool, and
 * also scales sounds on the music stream. Public methods lock the player, as does the load
 * callback, and release clears the pool, both maps and the manager.
 */
package app.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseArray;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.PathUtil;

public class SoundPoolPlayer {
    private boolean autoResume;
    private SoundPool.OnLoadCompleteListener loadListener;
    private SoundPool myNative;
    /**
     * Per-sound playback settings. In play, pan runs from -1 (left) to 1 (right) and volume scales
     * both channels.
     */
    public class PoolSound {
        public String path;
        public float pan = 0f;
        public float volume = 1f;
        public int loop = 0;
        public int priority = 0;
        public float rate = 1f;
        public boolean loading = false;
        public int streamId = -1;
        private int soundId = -1;
        public synchronized void play() {
            if (SoundPoolPlayer.this.myNative == null) {
                // player is released
                return;
            }

            // Only music-stream players follow the manager volume; other players use full level.
            // When muted, the call returns without playing.
            float streamVolume = SoundPoolPlayer.this.streamType == AudioManager.STREAM_MUSIC ? SoundPoolPlayer.this.manager.getVolume() : 1.0f;
            if (streamVolume == 0.0f) {
                return;
            }
            // A play requested during loading is deferred to the load callback.
            if (loading) {
                playPending = true;
                return;
            }
            // Example: pan 0, volume 1 and stream volume 1 give 0.5 on each side; pan -1 gives 1
            // left and 0 right.
            float leftVolume = Math.max(0.0f, ((1.0f - pan) / 2f) * volume) * streamVolume;
            float rightVolume = Math.max(0.0f, ((pan + 1.0f) / 2f) * volume) * streamVolume;
            // Argument order here follows SoundPool.play: priority, then loop.
            SoundPoolPlayer.this.myNative.play(this.soundId, leftVolume, rightVolume, this.priority, this.loop, this.rate);
        }

        public boolean playPending = false;
        public PoolSound(int soundId) {
            this.soundId = soundId;
        }
    }

    private int streamType;
    private Map<String, PoolSound> sounds;
    private SparseArray<PoolSound> soundsById;
    private EventListener<Event> managerListener;

    /**
     * Pauses every stream in the pool when autoResume is off or the manager is muted; otherwise it
     * resumes them.
     */
    private void updateAutoPause() {
        boolean value = this.autoResume && this.manager.getVolume() > 0.0f;
        if (value) {
            this.myNative.autoResume();
        } else {
            this.myNative.autoPause();
        }
    }


    public synchronized void release() {
        // instanceCount is a static count of players, raised in the constructor.
        instanceCount--;
        // Pauses all streams before the pool is released, unless autoResume was already false.
        this.setAutoPaused(false);
        this.myNative.setOnLoadCompleteListener(null);
        this.myNative.release();
        this.myNative = null;
        this.soundsById.clear();
        this.sounds.clear();
        this.manager.eventDispatcher.removeListener(this.managerListener);
        this.manager = null;
    }

    public synchronized PoolSound load(String path) {
        if (path == null) {
            return null;
        }
        // A path without an extension gets ".mp3" appended before the cache lookup.
        boolean isFullName = PathUtil.getExtension(path) != null;
        if (!isFullName) {
            path += ".mp3";
        }
        // The cache key is the normalized path, so loads of "door" and "door.mp3" return the same
        // PoolSound.
        PoolSound pool = this.sounds.get(path);
        if (pool != null) {
            return pool;
        }
        AssetFileDescriptor fd = null;
        AssetManager assets = SystemContext.requireInstance().getAssets();
        String p = path;
        try {
            if (this.manager.getSoundDir() != null) {
                p = this.manager.getSoundDir() + "/" + path;
            }
            fd = assets.openFd(p);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The sample id is mapped back to its PoolSound so the load callback can find it.
        int id = this.myNative.load(fd, 1);
        PoolSound poolSound = new PoolSound(id);
        // Stores the full asset name, including the sound directory, for error logging.
        poolSound.path = p;
        poolSound.loading = true;
        this.sounds.put(path, poolSound);
        this.soundsById.put(id, poolSound);
        return poolSound;
    }

    public synchronized void setAutoPaused(boolean value) {
        // Only a change triggers a pause or resume of the pool.
        if (this.autoResume == value) return;
        this.autoResume = value;
        updateAutoPause();
    }

    private SoundManager manager;

    private static long instanceCount = 0;

    public SoundPoolPlayer(SoundManager manager) {
        this(manager, AudioManager.STREAM_MUSIC);
    }

    public SoundPoolPlayer(SoundManager manager, int streamType) {
        this.streamType = AudioManager.STREAM_MUSIC;
        this.sounds = new HashMap<>();
        this.soundsById = new SparseArray<>();
        // Starts true, so streams auto-resume unless the manager is muted.
        this.autoResume = true;
        this.managerListener = new EventListener<Event>() {
            public void onEvent(Event event) {
                if (myNative == null) return;
                updateAutoPause();
            }
        };
        this.loadListener = new SoundPool.OnLoadCompleteListener() {

            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Locks the player so the callback does not run concurrently with load, play or
                // release.
                synchronized (SoundPoolPlayer.this) {
                    PoolSound ps = SoundPoolPlayer.this.soundsById.get(sampleId);
                    // An id missing from the map, for example after release cleared it, is logged
                    // and ignored.
                    if (ps == null) {
                        DebugLog.logSevere("sound not found in map, skipped, myNative=" + SoundPoolPlayer.this.myNative);
                        return;
                    }
                    if (status != 0) {
                        DebugLog.logSevere("sound load error, path=" + ps.path);
                    }
                    ps.streamId = status;
                    ps.loading = false;
                    // A deferred play is attempted only on a successful load, and the pending flag
                    // is cleared in both cases.
                    if (ps.playPending) {
                        if (status == 0) {
                            ps.play();
                        }
                        ps.playPending = false;
                    }
                }
            }
        };
        this.manager = manager;
        this.streamType = streamType;
        manager.eventDispatcher.addListener(this.managerListener);

        // On API 21 and later the pool is built with SoundPool.Builder, passing the stream type as
        // a legacy attribute. Older versions use the stream-type constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(8);
            AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
            attributesBuilder.setLegacyStreamType(streamType);
            AudioAttributes audioAttributes = attributesBuilder.build();
            builder.setAudioAttributes(audioAttributes);
            this.myNative = builder.build();
        } else {
            this.myNative = new SoundPool(8, streamType, 0);
        }
        // Registered once for the pool's lifetime and cleared in release.
        this.myNative.setOnLoadCompleteListener(this.loadListener);

        ++instanceCount;
    }
}
