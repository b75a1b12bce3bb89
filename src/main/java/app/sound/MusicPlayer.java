/*
 * Plays one asset track through a MediaPlayer, with its level scaled by the shared SoundManager
 * volume. The constructor registers with the manager's dispatcher and builds the player, and
 * setPlaying(true) calls prepare, which opens the asset and starts asynchronous preparation. The
 * player starts only when wantPlaying, prepared, enabled and a positive manager volume all hold.
 * That condition is checked again when preparation completes, on each manager event and from the
 * setters. release must be the last call, since it nulls both the player and the manager.
 */
package app.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.mp.Log2;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.PathUtil;

public class MusicPlayer {
    private String path = null;
    /**
     * Returning false reports the error as unhandled to MediaPlayer after logging it.
     */
    private MediaPlayer.OnErrorListener errorListener = (mp, what, extra) -> {
        DebugLog.logSevere("MediaPlayer error, what=" + what + ", extra=" + extra);
        return false;
    };
    private MediaPlayer player;
    private boolean loading = false;
    private boolean prepared = false;
    private boolean wantPlaying = false;
    private boolean enabled = true;
    private boolean playing = false;
    private float volume = 1f;
    private float balance = 0.5f;
    private float leftVolume = 0.5f;
    private float rightVolume = 0.5f;
    private SoundManager manager;
    /**
     * Runs when asynchronous preparation completes. Volume is pushed first because applyVolume
     * skips the player while it is unprepared, and then play state is checked again so an earlier
     * setPlaying(true) can start.
     */
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            prepared = true;
            applyVolume();
            updatePlayState();
        }
    };
    private EventListener<Event> managerListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The null check drops events that arrive after release has cleared the manager.
            if (manager == null) return;
            updatePlayState();
            applyVolume();
        }
    };

    /**
     * playing mirrors the last requested state, so start or pause is issued only on a real change.
     * An IllegalStateException from the player is reported and swallowed rather than thrown.
     */
    private void updatePlayback(boolean value) {
        if (value == this.playing) {
            return;
        }
        this.playing = value;
        if (!value) {
            if (!this.prepared) {
                return;
            }
            try {
                this.player.pause();
                return;
            } catch (IllegalStateException e) {
                DebugLog.analyticsAssert2("RsMediaPlayer.pause(), IllegalStateException", Log2.stackTraceHere());
                return;
            }
        }
        if (!this.prepared) {
            return;
        }
        try {
            this.player.start();
        } catch (IllegalStateException e2) {
            DebugLog.analyticsAssert2("RsMediaPlayer.playSound(), IllegalStateException", Log2.stackTraceHere());
        }
    }

    private void applyVolume() {
        // Worked example: balance 0.5, volume 1 and manager volume 1 give left = (0.5 / 2) * 1 * 2
        // = 0.5 and right = (1.5 / 2) * 1 * 2 = 1.5.
        this.leftVolume = Math.max(0.0f, ((1.0f - this.balance) / 2.0f) * this.volume) * ((float) 2) * this.manager.getVolume();
        this.rightVolume = Math.max(0.0f, ((this.balance + 1.0f) / 2.0f) * this.volume) * ((float) 2) * this.manager.getVolume();
        // Levels are stored even while unprepared, and the prepared listener applies them later.
        if (!this.prepared) {
            return;
        }
        try {
            this.player.setVolume(this.leftVolume, this.rightVolume);
        } catch (IllegalStateException e) {
            DebugLog.logThrowable(e);
        }
    }

    private void updatePlayState() {
        // A manager volume of 0 counts as muted and pauses playback.
        boolean canPlay = this.wantPlaying && this.prepared && this.enabled && this.manager.getVolume() > 0.0f;
        updatePlayback(canPlay);
    }

    /**
     * Listeners are cleared before release so no callback reaches this object afterwards. Any
     * later method that touches the player or the manager hits null.
     */
    public void release() {
        this.player.setOnPreparedListener(null);
        this.player.setOnErrorListener(null);
        this.player.release();
        this.player = null;
        this.manager.eventDispatcher.removeListener(this.managerListener);
        this.manager = null;
    }

    public void prepare() {
        if (this.path == null) return;
        // loading is never reset in this class, so only the first call sets a data source. A
        // MediaPlayer accepts setDataSource only once.
        if (this.loading) {
            return;
        }
        this.loading = true;
        AssetFileDescriptor fd = null;
        AssetManager assets = SystemContext.requireInstance().getAssets();
        try {
            String p = this.path;
            String name = p;
            // When the manager has a sound directory, the asset name becomes directory + "/" +
            // path, for example "dir/track.mp3".
            if (this.manager.getSoundDir() != null) {
                name = this.manager.getSoundDir() + "/" + p;
            }
            fd = assets.openFd(name);
            this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } catch (IllegalArgumentException e) {
            DebugLog.logThrowable(e);
            return;
        } catch (IllegalStateException e2) {
            DebugLog.logThrowable(e2);
            return;
        } catch (IOException e3) {
            DebugLog.logThrowable(e3);
            return;
        }
        // The listener is attached only after the data source succeeded. It is detached again if
        // prepareAsync throws, so no callback can mark the player prepared.
        this.player.setOnPreparedListener(this.preparedListener);
        try {
            this.player.prepareAsync();
        } catch (Exception e4) {
            DebugLog.logSevereWithException("myNative.prepareAsync()", e4);
            this.player.setOnPreparedListener(null);
        }
    }

    public void setPlaying(boolean value) {
        // prepare runs before wantPlaying is set, which works because preparation completes
        // asynchronously and checks play state again at that point.
        if (this.wantPlaying == value) return;
        if (value) {
            if (this.path != null) {
                prepare();
            }
            this.wantPlaying = true;

            updatePlayState();
            return;
        }
        this.wantPlaying = false;

        updatePlayState();
    }

    public void setLooping(boolean value) {
        this.player.setLooping(value);
    }

    public void setBalance(float value) {
        if (this.balance == value) return;
        // The clamp keeps balance in 0..1. The equality check compares the raw argument, so
        // repeating an out-of-range value still recomputes the levels.
        this.balance = Math.min(1f, Math.max(0f, value));
        applyVolume();
    }

    public void setEnabled(boolean value) {
        if (this.enabled == value) return;
        this.enabled = value;
        updatePlayState();
    }

    public void setVolume(float value) {
        if (this.volume == value) return;
        this.volume = Math.min(1f, Math.max(0f, value));
        applyVolume();
    }

    public MusicPlayer(SoundManager manager, String path) {
        this.manager = manager;
        manager.eventDispatcher.addListener(this.managerListener);
        // A path whose extension is null gets ".mp3" appended, so "theme" becomes "theme.mp3".
        this.path = PathUtil.getExtension(path) == null ? path + ".mp3" : path;
        this.player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnErrorListener(errorListener);
        // Computes the starting levels; nothing is sent to the player because it is not prepared
        // yet.
        applyVolume();
    }
}
