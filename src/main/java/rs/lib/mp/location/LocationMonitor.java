/*
 * Base for location sources: subclasses supply the provider task and the start, accuracy and
 * monitoring hooks, while this class keeps the shared state and fires the hooks. Locations reach
 * listeners through dispatchLocation, either from a subclass or from a provider built by
 * createProvider, and the latest one is kept as lastLocation. High accuracy is reference counted
 * across callers, and monitoring is an on/off state whose start and stop calls must alternate.
 */
package rs.lib.mp.location;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.RsError;
import app.event.Signal;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

public abstract class LocationMonitor {
    public static boolean debugMode;
    public static boolean testMode;
    public static final Companion Companion = new Companion(null);
    private boolean monitoring;
    private GeoLocation lastLocation;
    private int highAccuracyRequests;
    private boolean active;
    private final Signal<GeoLocation> locationSignal = new Signal<>(false, 1, null);
    private final Signal<RsError> errorSignal = new Signal<>(false, 1, null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    protected abstract LocationProviderBase createSource();

    protected abstract void onStart();

    protected abstract void onAccuracyChanged();

    protected abstract void onStartMonitoring();

    protected abstract void onStopMonitoring();

    /**
     * The finish callback forwards the provider's location, if any, through dispatchLocation; a
     * provider that finishes without a location dispatches nothing.
     */
    public final LocationProviderBase createProvider() {
        final LocationProviderBase provider = createSource();
        provider.onFinishCallback = new Task2.FinishCallback() {
            @Override
            public void onFinish(TaskEvent taskEvent) {
                GeoLocation location = provider.getLocation();
                if (location != null) {
                    dispatchLocation(location);
                }
            }
        };
        return provider;
    }

    /**
     * Marks the monitor active and runs onStart; if monitoring was on, it is then switched off
     * through stopMonitoring, which calls onStopMonitoring.
     */
    public final void start() {
        this.active = true;
        onStart();
        if (this.monitoring) {
            stopMonitoring();
        }
    }

    public final GeoLocation getLastLocation() {
        return this.lastLocation;
    }

    public final Signal<GeoLocation> getLocationSignal() {
        return this.locationSignal;
    }

    public final Signal<RsError> getErrorSignal() {
        return this.errorSignal;
    }

    protected final boolean isHighAccuracyRequested() {
        return this.highAccuracyRequests > 0;
    }

    public final boolean isMonitoring() {
        return this.monitoring;
    }

    protected final void dispatchLocation(GeoLocation location) {
        // lastLocation is updated before listeners run, so getLastLocation inside a listener
        // already returns the new location.
        this.lastLocation = location;
        this.locationSignal.dispatch(location);
    }

    protected final void dispatchError(RsError error) {
        this.errorSignal.dispatch(error);
    }

    /**
     * Releasing with no outstanding requests throws. Example: the sequence request, request,
     * release, release calls onAccuracyChanged on the first request and on the last release only.
     */
    public final void releaseHighAccuracy() {
        boolean z = false;
        if (this.highAccuracyRequests != 0) {
            z = true;
        }
        if (z) {
            this.highAccuracyRequests--;
            if (this.highAccuracyRequests == 0) {
                onAccuracyChanged();
                return;
            }
            return;
        }
        throw new IllegalStateException("highAccuracyRequestCount is 0");
    }

    /**
     * Only the step from zero to one request notifies the subclass; later requests just raise the
     * count.
     */
    public final void requestHighAccuracy() {
        this.highAccuracyRequests++;
        if (this.highAccuracyRequests == 1) {
            onAccuracyChanged();
        }
    }

    /**
     * Calling this while already monitoring throws, as does stopMonitoring while stopped, so start
     * and stop calls must be paired.
     */
    public final void startMonitoring() {
        if (!this.monitoring) {
            this.monitoring = true;
            onStartMonitoring();
            return;
        }
        throw new IllegalStateException("already monitoring");
    }

    public final void stopMonitoring() {
        if (this.monitoring) {
            this.monitoring = false;
            onStopMonitoring();
            return;
        }
        throw new IllegalStateException("monitoring is already stopped");
    }
}
