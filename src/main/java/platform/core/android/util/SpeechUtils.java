package platform.core.android.util;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

/**
 * Voice input support of the device.
 */
public final class SpeechUtils {
    private SpeechUtils() {
    }

    /** True when some activity on the device answers a speech recognition request. */
    public static boolean isVoiceEnabled(Context context) {
        if (context == null) return false;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
