package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics, which no registry serves here: log lines, recorded exceptions
 * and custom keys are written to Logcat (tag "FirebaseCrashlytics") instead of being sent; the keys
 * are kept so that each report lists them. Only the members the app calls.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private final Map<String, Object> keys = new LinkedHashMap<>();

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void recordException(Throwable throwable) {
        String keyText;
        synchronized (keys) {
            keyText = keys.toString();
        }
        Log.w(TAG, "non-fatal, keys=" + keyText, throwable);
    }

    public void setCustomKey(String key, boolean value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, float value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, int value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, long value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, String value) {
        putKey(key, value);
    }

    private void putKey(String key, Object value) {
        synchronized (keys) {
            keys.put(key, value);
        }
    }
}
