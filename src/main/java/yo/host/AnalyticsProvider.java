/*
 * Zero-argument function object used as a lazy initializer. Each invocation looks up the Firebase
 * Analytics instance for the application context held by SystemContext and returns it after a
 * non-null check. The shared INSTANCE holds no state of its own.
 */
package yo.host;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.core.SystemContext;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class AnalyticsProvider extends Lambda<FirebaseAnalytics> implements Function0<FirebaseAnalytics> {
    public static final AnalyticsProvider INSTANCE = new AnalyticsProvider();

    AnalyticsProvider() {
        super(0);
    }

    @Override
    public final FirebaseAnalytics invoke() {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(SystemContext.companion.getInstanceOrThrow().getContext());
        Intrinsics.checkNotNullExpressionValue(firebaseAnalytics, "FirebaseAnalytics.getIns…emContext.geti().context)");
        return firebaseAnalytics;
    }
}
