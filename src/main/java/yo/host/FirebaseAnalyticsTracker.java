/*
 * Implements AnalyticsService on top of Firebase Analytics. The FirebaseAnalytics instance is
 * obtained lazily through AnalyticsProvider, so no Firebase lookup happens until the first event
 * or user property is sent. Screen tracking is expressed as a "screen_view" event built from a map
 * and routed through logEvent2, so both paths share one Bundle conversion.
 */
package yo.host;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.AnalyticsService;

@SuppressLint({"MissingPermission"})
public final class FirebaseAnalyticsTracker implements AnalyticsService {
    private final Lazy analyticsLazy = LazyKt.lazy(AnalyticsProvider.INSTANCE);

    private final FirebaseAnalytics getAnalytics() {
        return (FirebaseAnalytics) this.analyticsLazy.getValue();
    }

    @Override
    public void logEvent2(String name, Map<String, String> params) {
        Intrinsics.checkNotNullParameter(name, "name");
        // With null params the event is logged with a null Bundle, meaning no parameters; a
        // non-null but empty map instead yields an empty Bundle.
        Bundle bundle = null;
        if (params != null) {
            bundle = new Bundle();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        getAnalytics().logEvent(name, bundle);
    }

    @Override
    public void trackScreen(Activity activity, String id) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // The activity is only null-checked and not sent; the optional id becomes the
        // "firebase_screen_id" parameter, and a null id yields an empty map, hence an empty
        // Bundle.
        Map<String, String> params = new LinkedHashMap<>();
        if (id != null) {
            params.put("firebase_screen_id", id);
        }

        logEvent2("screen_view", params);
    }

    @Override
    public void setUserProperty2(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        getAnalytics().setUserProperty(key, value);
    }
}
