/*
 * Sends debug lines to the Android log under one tag, to the crash-report log and, while LogBuffer
 * is enabled, to its in-memory string. Severe lines go only to the Android error log and the
 * crash-report log. Stack traces are turned into strings for these calls, and asserts are both
 * logged and sent as an analytics event.
 */
package rs.lib.mp;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * Logger class:
 * - writes to the Android log and to crashlytics
 * - stores history in LogBuffer when it is enabled
 */
public final class Log2 {

    /**
     * Logs an assertion and reports it to analytics.
     */
    public static final void reportAssert(String action, String label) {
        logSevere("analyticsAssert(), action=" + action);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("action", action);
        if (label != null) {
            hashMap.put("label", label);
        }
        Analytics2.Companion.logEvent("assert", hashMap);
    }

    /**
     * Bit 2 of mask marks an omitted label, which is then left out of the event map.
     */
    public static void reportAssert2(String action, String label, int mask, Object unused) {
        if ((mask & 2) != 0) {
            label = null;
        }
        reportAssert(action, label);
    }

    public static final void verbose(String tag, String text) {
        if (!Flags.verboseLogEnabled) {
            return;
        }
        logDebug(tag, text);
    }

    public static final String getStackTrace() {
        return stackTraceHere();
    }

    public static final String stackTraceHere() {
        return stackTraceToString(new Exception());
    }

    public static final String stackTraceToString(Throwable e) {
        return stackTraceWithCauses(e, false);
    }

    /**
     * printStackTrace already prints the cause chain; when withCauses is true, each cause's full
     * trace is appended again after ", cause...", recursing down the chain.
     */
    public static final String stackTraceWithCauses(Throwable e, boolean withCauses) {
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        String trace = stringWriter.toString();
        if (withCauses) {
            Throwable cause = e.getCause();
            if (cause != null) {
                trace = trace + ", cause...\n" + stackTraceWithCauses(cause, withCauses);
            }
        }
        return trace;
    }

    public static final void info(String text) {
        logDebug(LOG_TAG, text);
    }

    private static final String LOG_TAG = "YoPrint";

    public static final void logDebug(String tag, String text) {
        Log.d(tag, text);
        Crashlytics.Companion.log(text);
        if (LogBuffer.enabled) {
            // keeps the captured log from growing without limit
            if (LogBuffer.buffer.length() > 1000000) {
                // The whole history is dropped rather than trimmed, so the new line starts a fresh
                // buffer.
                LogBuffer.buffer = "";
            }
            // Each entry is a leading space, the text and a newline, appended to the static
            // string.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(" ");
            stringBuffer.append(text);
            stringBuffer.append("\n");
            LogBuffer.buffer += stringBuffer;
        }
    }

    public static final void logSevere(String text) {
        // Unlike logDebug, severe lines skip LogBuffer and always use the fixed tag.
        Log.e(LOG_TAG, " [SEVERE] " + text);
        Crashlytics.Companion.log(text);
    }

    public static final void logException(Throwable e) {
        logSevere(stackTraceToString(e));
    }
}
