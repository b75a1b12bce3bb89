package rs.lib.mp.time;

import app.event.Signal;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * Dispatches onDayChange when the local day of a moment changes, either because the moment was
 * changed or because a live moment passed midnight (checked every minute).
 */
public final class DayChangeWatcher {
    public final Signal<Event> onDayChange = new Signal<>();

    private final Moment moment;
    private final MinuteTimer timer = new MinuteTimer(60000L);
    private long day;

    private final EventListener<Event> check = event -> check();

    public DayChangeWatcher(Moment moment) {
        this.moment = moment;
        this.day = Clock.getDayStart(moment.getLocalTimeMs());
        moment.onChanged.addListener(this.check);
        this.timer.onTick.addListener(this.check);
        this.timer.start();
    }

    private void check() {
        long day = Clock.getDayStart(this.moment.getLocalTimeMs());
        if (day == this.day) return;
        this.day = day;
        this.moment.resetDayCache();
        this.onDayChange.dispatch(new Event(Event.Companion.getChange()));
    }

    public void dispose() {
        this.moment.onChanged.removeListener(this.check);
        this.timer.dispose();
        this.onDayChange.removeAll();
    }
}
