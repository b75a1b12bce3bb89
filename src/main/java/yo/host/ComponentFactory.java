/*
 * Creates the app's concrete implementations behind library interfaces: Google sign-in,
 * Crashlytics and analytics services, remote config, the host component, a review-requesting
 * activity listener, a Google map and a location monitor. Every method builds a new instance on
 * each call, and nothing is cached. Only createPlatformBridge chooses between two implementations.
 */
package yo.host;

import android.app.Activity;
import android.content.Context;

import app.core.ActivityListener;
import app.core.Platform;
import k.a.o.location.PureAndroidLocationMonitor;
import kit.core.component.Component;

import app.comments.GoogleSignInHelper;

import rs.lib.mp.location.LocationMonitor;
import rs.lib.mp.AnalyticsService;
import rs.lib.mp.CrashlyticsService;
import rs.lib.mp.map.MapApi;

import yo.host.component.HostComponent;
import yo.host.location.HostLocationMonitor;
import yo.host.review.ReviewRequester;
import yo.host.map.YoGoogleMap;
import yo.host.remoteconfig.FirebaseRemoteConfigProvider;

public final class ComponentFactory {
    public final GoogleSignInHelper createActivityComponent(Activity activity) {
        return new GoogleSignInHelper(activity);
    }

    public final CrashlyticsService createLandscapeComponent() {
        return new CrashlyticsLogger();
    }

    public final AnalyticsService createPrimaryComponent() {
        return new FirebaseAnalyticsTracker();
    }

    public final Platform createSecondaryComponent() {
        return new FirebaseRemoteConfigProvider();
    }

    public final Component createTertiaryComponent() {
        return new HostComponent();
    }

    public final ActivityListener createActivityListener() {
        return new ReviewRequester();
    }

    public final MapApi createGoogleMap(Activity activity) {
        return new YoGoogleMap(activity);
    }

    /**
     * Only the exact id "pure_android" selects PureAndroidLocationMonitor. Any other id, including
     * null, gets HostLocationMonitor, and "pure_android".equals(null) is simply false.
     */
    public final LocationMonitor createPlatformBridge(Context context, String id) {
        return "pure_android".equals(id)
                ? new PureAndroidLocationMonitor(context)
                : new HostLocationMonitor(context);
    }
}
