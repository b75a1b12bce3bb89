/*
 * Tracks which location id and moment the host is showing, and reports every change as a
 * MomentChangeEvent on changeSignal. setLocation takes a new id and moment, then arms two
 * MinuteTimer instances from what it was given: dayTimer runs while the moment is not live, and
 * homeTimer runs while the id is not "#home". When dayTimer ticks, the moment is put back to live
 * time. When homeTimer ticks, the id goes back to "#home" and the moment takes the home time zone.
 * Either reset also clears the per-id counters before notifying.
 */
package yo.host.core;

import android.util.SparseIntArray;

import app.event.Signal;

import rs.lib.mp.time.Moment;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.CommonUtils;

import yo.host.HostManager;
import yo.host.MomentChangeEvent;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;

public class HomeTimeController {

    public Signal changeSignal = new Signal<>();
    private String locationId = null;
    private Moment moment = new Moment();
    /**
     * Int values keyed by caller-chosen ids. getCounter gives 0 for an id that was never set or
     * was cleared by a timer tick.
     */
    private SparseIntArray counters = new SparseIntArray();
    private MinuteTimer dayTimer;
    private MinuteTimer homeTimer;

    private EventListener dayTickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            counters.clear();
            moment.setLive();
            notifyChanged();

        }
    };

    private EventListener homeTickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {

            // Already on "#home": the moment and counters are left alone and no event is sent.
            if (CommonUtils.safeEquals(locationId, "#home")) return;

            locationId = "#home";

            // "#home" is abstract, so the location model resolves it to a concrete id before the
            // info lookup.
            String fakeId = HostManager.getInstance().getModel().getLocationModel().resolveId(locationId);
            LocationInfo info = LocationInfoCollection.requireInfo(fakeId);
            counters.clear();
            // The time zone is set before setLive, so the live time is computed in the home
            // location's offset.
            moment.setTimeZone(info.getServerInfo().getTimeZoneOffset());
            moment.setLive();
            notifyChanged();
        }
    };

    public HomeTimeController() {
        locationId = "#home";

        dayTimer = new MinuteTimer(60000L, 1);
        dayTimer.onTick.addListener(dayTickListener);

        homeTimer = new MinuteTimer(120000L, 1);
        homeTimer.onTick.addListener(homeTickListener);
    }

    private void notifyChanged() {
        MomentChangeEvent e = new MomentChangeEvent(locationId, moment);
        changeSignal.dispatch(e);
    }

    public String getLocationId() {
        return locationId;
    }

    public Moment getMoment() {
        return moment;
    }

    public int getCounter(int id) {
        return counters.get(id, 0);
    }

    public void setCounter(int id, int value) {
        counters.put(id, value);
    }

    /**
     * Listeners are notified before the timers change. The live check reads the argument, not
     * this.moment. A non-live moment resets and restarts dayTimer, so its countdown begins again
     * on each call; the same holds for homeTimer with any id other than "#home".
     */
    public void setLocation(String id, Moment moment) {
        locationId = id;
        this.moment.assign(moment);

        notifyChanged();

        if (!moment.isLive()) {
            dayTimer.reset();
            dayTimer.start();
        }
        else if (dayTimer.isRunning()) {
            dayTimer.stop();
        }

        if (!CommonUtils.safeEquals(id, "#home")) {
            homeTimer.reset();
            homeTimer.start();
        }
        else if (homeTimer.isRunning()) {
            homeTimer.stop();
        }
    }
}
