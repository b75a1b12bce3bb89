/*
 * Adapts the CrashlyticsService interface to Firebase Crashlytics. Each method null-checks its key
 * or argument and forwards to the shared FirebaseCrashlytics instance. The calls either log
 * breadcrumb messages, record non-fatal exceptions, or set typed custom keys that Crashlytics
 * attaches to reports sent afterwards.
 */
package yo.host;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.CrashlyticsService;

public final class CrashlyticsLogger implements CrashlyticsService {
    @Override
    public void log2(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        // The message goes into the Crashlytics log that travels with the next recorded crash or
        // non-fatal exception; it is not sent on its own.
        FirebaseCrashlytics.getInstance().log(s);
    }

    @Override
    public void recordException2(Throwable e) {
        Intrinsics.checkNotNullParameter(e, "e");
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    @Override
    public void setBool(String key, boolean value) {
        Intrinsics.checkNotNullParameter(key, "key");
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    @Override
    public void setFloat(String key, float value) {
        Intrinsics.checkNotNullParameter(key, "key");
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    @Override
    public void setInt(String key, int value) {
        Intrinsics.checkNotNullParameter(key, "key");
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    @Override
    public void setLong(String key, long value) {
        Intrinsics.checkNotNullParameter(key, "key");
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    @Override
    public void setString(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");

        // A null value is stored as the text "null", so the custom key is still written and a
        // report shows that the value was absent instead of keeping an older value.
        if (value == null) {
            value = "null";
        }

        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
}
