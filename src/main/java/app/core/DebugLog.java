/*
 * Central debug switchboard and logger: public static flags and overrides are read elsewhere
 * (DeviceProfile takes its screen and dpi overrides from here), while the logging methods fan each
 * message out to Android's Log, to Crashlytics when loggingEnabled is set, and to one of two text
 * buffers. Severe messages go through logSevere, which throws when throwOnSevere is set and
 * otherwise dispatches a "severe" Event on the lazily created analytics sink. The assert and
 * stack-trace helpers all end in logSevere or in a recorded Crashlytics exception, so these
 * switches affect them too.
 */
package app.core;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.os.Build;
import android.util.Log;

import app.event.Signal;
import rs.lib.mp.Analytics2;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.Log2;
import rs.lib.mp.LogBuffer;
import rs.lib.mp.x.Event;
import rs.lib.mp.time.Clock;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DebugLog {
    public static boolean traceEnabled;
    public static boolean throwOnSevere;
    public static boolean throwOnStackTrace;
    public static boolean strictMode;
    /**
     * Created on the first getAnalyticsSink call; logSevere dispatches its "severe" events here.
     */
    private static Signal analyticsSink;
    public static boolean verbose;
    public static boolean tracing;
    public static boolean logCount;
    public static boolean errorCount;
    /**
     * -1 means no override; DeviceProfile.init uses any other value in place of the measured pixel
     * width or height.
     */
    public static int screenWidthOverride = -1;
    public static int screenHeightOverride = -1;
    /**
     * -1 keeps the dpi computed from density; any other value replaces it in DeviceProfile.init.
     */
    public static int dpiOverride = -1;
    public static float logScale = 1;
    public static int lastErrorCode = -1;
    public static long lastFlushTime;
    public static long startTime;
    public static boolean loggingEnabled = true;
    public static boolean profilingEnabled;
    public static boolean assertEnabled;
    /**
     * When set, logSevere also appends each message to logBuffer, which getLogBufferTail reads.
     */
    public static boolean logToBuffer;
    public static boolean flagS;
    public static boolean flagT;
    public static boolean flagU;
    public static boolean flagV;
    public static boolean flagW;
    public static boolean flagX;
    public static boolean flagY;
    public static boolean flagZ;
    public static StringBuffer logBuffer;
    // Switches and values for debugging that the app reads.
    public static boolean debugEnabled;
    public static boolean debugMode;
    public static boolean trace;
    public static boolean weatherDisabled;
    public static boolean weatherLoadingDisabled;
    public static boolean eraserNetEnabled;
    public static boolean useDocumentStorage;
    public static boolean contentLandscapesSupported = true;
    /**
     * Animations run at time divided by this scale, so 2 plays them at half speed.
     */
    public static float timeScale = 1;
    public static int installVersionCode = -1;
    public static long pendingLoadCount;
    /**
     * A GL view's real pause waits for its renderer's next paused frame (YoGLSurfaceView.onPause).
     */
    public static boolean deferPause = true;
    /**
     * GL views keep their EGL context while paused, so their textures outlive a pause (a renderer
     * whose surface is created again reports the context lost).
     */
    public static boolean preserveEglContext = true;
    /**
     * The GL views' renderers draw their stage; false leaves their frames empty.
     */
    public static boolean rendererReady = true;

    static {
        // flagY and flagZ start true; every other flag keeps Java's default false unless its own
        // declaration sets it.
        flagY = true;
        flagZ = true;
        logBuffer = new StringBuffer();
    }

    public static void assertAction(String value) {
        analyticsAssert2(value, null);
    }

    public static void analyticsAssert2(String action, String label) {
        // logSevere runs first, so with throwOnSevere set it throws and the "mpassert" event is
        // never sent.
        logSevere("analyticsAssert(), action=" + action + ", label...\n" + label);
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("label", label);
        Analytics2.logEvent("mpassert", params);
    }

    public static void printIfEnabled(String s) {
        if (loggingEnabled) {
            Crashlytics.log(s);
        }
    }

    public static String getLogBuffer() {
        // Returns at most the last 10000 characters, with a "[cut]" marker in front when the
        // buffer is longer.
        return getLogBufferTail(10000);
    }

    public static String getLogBufferTail(int n) {
        String s = logBuffer.toString();
        if (s.length() > n) {
            // i is the start of the last n characters: a 12000-character buffer with n 10000 gives
            // i 2000 and substring(2000, 12000).
            int i = Math.max(0, s.length() - n);
            s = "[cut]" + s.substring(i, n + i);
        }
        return s;
    }

    public static void checkGlError(String title) {
        // EGL14 exists from API 17, so older devices skip the context check and only read
        // glGetError.
        if (Build.VERSION.SDK_INT >= 17) {
            if (EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT) logSevere(title + " No EGL context");
        }
        int errorCode = GLES20.glGetError();
        // 0 is GL_NO_ERROR; only one pending error flag is read per call.
        if (errorCode == 0) return;
        logSevere(title + ", glError " + glErrorToString(errorCode));
    }

    public static void logFormat(String tag, String pattern, Object... parameters) {
        // Unlike logFormattedTagged, this drops the message entirely while Flags.enabled is false.
        if (!Flags.enabled) return;
        // With no parameters the pattern is logged as is, so a literal % in it is not treated as a
        // format specifier.
        if (parameters == null || parameters.length <= 0) {
            logTagged(tag, pattern);
            return;
        }
        // Locale.US keeps decimal points and digits the same whatever the device locale.
        logTagged(tag, String.format(Locale.US, pattern, parameters));
    }

    public static String glErrorToString(int errorCode) {
        // The result is the numeric code, followed by GLU's quoted description when it returns a
        // non-empty one.
        String text = "" + errorCode;
        String errorText = GLU.gluErrorString(errorCode);
        if (errorText != null) {
            if (!"".equals(errorText)) text = text + " \"" + errorText + "\"";
        }
        return text;
    }

    public static Signal getAnalyticsSink() {
        if (analyticsSink == null) {
            analyticsSink = new Signal();
        }
        return analyticsSink;
    }

    public static void logException(Exception e) {
        // Unlike logSevere, which always writes to Android's log, this does nothing at all while
        // loggingEnabled is false.
        if (!loggingEnabled) return;
        Crashlytics.recordException(e);
        logSevere(e.toString());
    }

    public static void assertFailure(String title) {
        reportIllegalState(title, null);
    }

    /**
     * Records an IllegalStateException with Crashlytics without throwing it; detail, when given,
     * is set first under the key "text" so it accompanies the report.
     */
    public static void reportIllegalState(String title, String detail) {
        if (!loggingEnabled) return;
        if (detail != null) Crashlytics.setString("text", detail);
        IllegalStateException e = new IllegalStateException(title);
        Crashlytics.recordException(e);
    }

    public static String memoryReport() {
        StringBuilder combined = new StringBuilder();
        combined.append("Memory...\n");
        // maxMemory is the heap ceiling and totalMemory the heap currently reserved; all figures
        // are whole MB after integer division.
        combined.append("\tAvailable: ").append(Runtime.getRuntime().maxMemory() / (1024 * 1024)).append("MB\n");
        combined.append("\tConsumed: ").append(Runtime.getRuntime().totalMemory() / (1024 * 1024)).append("MB\n");
        // "Free" here is the room the heap can still grow, maxMemory minus totalMemory, unlike
        // freeMemory on the next line, which is unused space inside the reserved heap.
        combined.append("\tFree: ").append((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / (1024 * 1024)).append("MB\n");
        combined.append("\tRuntime.getRuntime().freeMemory(): ").append(Runtime.getRuntime().freeMemory() / (1024 * 1024)).append("MB");
        return combined.toString();
    }

    public static void logDebug(String text) {
        // Text is split into 4000-character pieces: a 9000-character text logs 4000, then 4000,
        // then 1000. Only the final piece reaches Crashlytics and the buffer.
        if (text.length() > 4000) {
            Log.d("YoPrint", text.substring(0, 4000));
            logDebug(text.substring(4000));
            return;
        }
        Log.d("YoPrint", text);
        if (DebugLog.loggingEnabled) {
            Crashlytics.log(text);
        }
        if (LogBuffer.enabled) {
            long msec = Clock.now();
            // The size check is on LogBuffer.buffer, where entries are appended.
            if (LogBuffer.buffer.length() > 1000000) {
                // Once past a million characters the whole buffer is discarded before the new
                // entry is added.
                LogBuffer.buffer = "";
            }
            StringBuffer entry = new StringBuffer();
            // msec % 1000 is appended without zero padding, so 5 ms past a second reads ".5".
            entry.append(Clock.formatTime(msec)).append(".").append(msec % 1000).append(" ").append(text).append("\n");
            LogBuffer.buffer = LogBuffer.buffer + entry;
        }
    }

    public static void logTagged(String tag, String text) {
        // Same splitting as logDebug, but the leading pieces go out under the "YoPrint" tag; only
        // the final piece uses tag and reaches Crashlytics and the buffer.
        if (text.length() > 4000) {
            Log.d("YoPrint", text.substring(0, 4000));
            logTagged(tag, text.substring(4000));
            return;
        }
        Log.d(tag, text);
        if (DebugLog.loggingEnabled) {
            Crashlytics.log(String.format("%s::%s", tag, text));
        }
        if (LogBuffer.enabled) {
            long msec = Clock.now();
            if (LogBuffer.buffer.length() > 1000000) {
                LogBuffer.buffer = "";
            }
            StringBuffer entry = new StringBuffer();
            entry.append(Clock.formatTime(msec)).append(".").append(msec % 1000).append(" ").append(tag).append(": ").append(text).append("\n");
            LogBuffer.buffer = LogBuffer.buffer + entry;
        }
    }

    public static void logFormattedTagged(String tag, String pattern, Object... parameters) {
        // Same as logFormat but without the Flags.enabled gate.
        if (parameters == null || parameters.length <= 0) {
            logTagged(tag, pattern);
            return;
        }
        logTagged(tag, String.format(Locale.US, pattern, parameters));
    }

    public static void logSevere(String text) {
        // Android's error log gets every severe message, regardless of loggingEnabled.
        Log.e("YoPrint", " [SEVERE] " + text);
        if (DebugLog.loggingEnabled) {
            Crashlytics.log("[SEVERE] " + text);
        }
        if (logToBuffer) {
            logBuffer.append(text).append("\n");
        }
        // Throwing here skips the analytics dispatch below; callers such as analyticsAssert2 stop
        // at this point too.
        if (throwOnSevere) {
            throw new RuntimeException(text);
        }
        // The message text travels as the event's target for listeners on getAnalyticsSink.
        Event e = new Event("severe");
        e.setTarget(text);
        DebugLog.getAnalyticsSink().dispatch(e);
    }

    public static void logSevereWithException(String text, Exception e) {
        logSevere(text + "\n" + Log2.stackTraceToString(e));
    }

    public static void logSevereTagged(String tag, String text) {
        // Leading 4000-character pieces are written at debug level; only the final piece goes
        // through logSevere.
        if (text.length() > 4000) {
            Log.d("YoPrint", text.substring(0, 4000));
            logSevereTagged(tag, text.substring(4000));
            return;
        }
        logSevere(String.format("%s::%s", tag, text));
    }

    public static void logThrowable(Throwable e) {
        logSevere(Log2.stackTraceToString(e));
    }

    public static void logCurrentStack() {
        logStackTrace(null);
    }

    public static void logStackTrace(String text) {
        // Checked before anything is logged, so with throwOnStackTrace set neither text nor the
        // trace is written.
        if (throwOnStackTrace) throw new RuntimeException(text);
        if (text != null) logSevere(text);
        // A fresh Exception captures the current call stack, including this method.
        logSevere(Log2.stackTraceToString(new Exception()));
    }
}
