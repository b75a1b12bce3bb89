package app.core.android.util;

import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * Android helpers of the library.
 */
public final class RsAndroidUtil {
    private RsAndroidUtil() {
    }

    /**
     * A sound pool for maxStreams streams of the given AudioManager stream type. srcQuality is
     * what the old SoundPool constructor took; the builder has no use for it.
     */
    public static SoundPool createSoundPool(int maxStreams, int streamType, int srcQuality) {
        AudioAttributes attributes = new AudioAttributes.Builder().setLegacyStreamType(streamType).build();
        return new SoundPool.Builder().setMaxStreams(maxStreams).setAudioAttributes(attributes).build();
    }
}
