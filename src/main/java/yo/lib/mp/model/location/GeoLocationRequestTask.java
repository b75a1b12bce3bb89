/*
 * Task that obtains one location fix from a GeoLocationMonitor. When useCachedLocation allows and
 * the host has a last known location, starting the task finishes it at once with that location.
 * Otherwise it starts a timeout timer and registers with the host, which answers through
 * onLocationResult. A result, an error or the timer tick finishes the task, and doFinish then
 * removes the timer and the registration.
 */
package yo.lib.mp.model.location;

import rs.lib.mp.Log2;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.RsError;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.MinuteTimer;

public final class GeoLocationRequestTask extends Task2 {
    public LocationInfo location;
    public boolean useCachedLocation;
    /**
     * Created per request in requestLocation, so timeoutMs must be set before the task starts.
     */
    private MinuteTimer timer;
    /**
     * Marks the cached path, where there is no timer or host registration to undo.
     */
    private boolean fromCache;
    public long timeoutMs;
    private final GeoLocationMonitor host;
    private final EventListener<Event> timeoutListener;

    public GeoLocationRequestTask(GeoLocationMonitor host) {
        super();
        this.host = host;
        this.timeoutMs = 5000;
        setName("GeoLocationRequestTask()");
        this.timeoutListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                if (GeoLocationMonitor.DEBUG) {
                    Log2.info("GeoLocationMonitor.onTimeOut()");
                }
                // A timeout finishes the task with an RsError whose second argument is "timeout".
                RsError error = new RsError("Error", "timeout");
                errorFinish(error);
            }
        };
    }

    private final void requestLocation() {
        // The cached path needs both the flag and a non-null last location; otherwise a live
        // request is made.
        if (useCachedLocation && this.host.getLastLocationInfo() != null) {
            location = host.getLastLocationInfo();
            fromCache = true;
            done();
            return;
        }

        MinuteTimer t = new MinuteTimer(timeoutMs, 1);
        t.onTick.addListener(timeoutListener);
        t.start();
        this.timer = t;

        host.addLocationRequestTask(this);
    }

    /**
     * A non-null error takes precedence, even when a location is also passed.
     */
    public final void onLocationResult(LocationInfo locationInfo, RsError error) {
        if (error != null) {
            errorFinish(error);
            return;
        }
        location = locationInfo;
        done();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        // A cached result never registered with the host, so there is nothing to remove.
        if (fromCache) {
            return;
        }

        MinuteTimer t = timer;
        if (t != null) {
            t.onTick.removeListener(this.timeoutListener);
            t.stop();
            timer = null;
        }

        host.removeLocationRequestTask(this);
    }

    @Override
    protected void doStart() {
        PlatformUtils.getSharedFactory().prepare();

        if (GeoLocationMonitor.DEBUG) {
            Log2.info("LocationRequestTask.doStart()");
        }

        requestLocation();
    }
}
