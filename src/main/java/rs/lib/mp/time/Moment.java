package rs.lib.mp.time;

import app.event.Signal;
import rs.lib.mp.x.Event;

/**
 * A point of time in a time zone. A live moment follows the clock; setting a time stops it.
 * Local times are the GMT time plus the time zone offset. Setters do not notify: callers call
 * dispatchChange() when they are done.
 */
public class Moment {
    public final Signal<Event> onChanged = new Signal<>();

    private float timeZone;
    private boolean isLive = true;
    private long gmt;
    private boolean isLocalLock;
    private long dayStartCache = -1;
    /**
     * The part of the day the moment stands for, "day" for a whole day; null for a time.
     */
    public String dayPart;

    public final float getTimeZone() {
        return this.timeZone;
    }

    /**
     * With the local lock on, a moment that is not live keeps its local time in the new zone.
     */
    public final void setTimeZone(float timeZone) {
        if (this.isLocalLock && !this.isLive) {
            long local = getLocalTimeMs();
            this.timeZone = timeZone;
            this.gmt = local - Clock.getOffset(timeZone);
        } else {
            this.timeZone = timeZone;
        }
        this.dayStartCache = -1;
    }

    public final void setLocalLock(boolean value) {
        this.isLocalLock = value;
    }

    public final boolean isLive() {
        return this.isLive;
    }

    public final void setLive(boolean value) {
        this.isLive = value;
        if (!value) this.gmt = Clock.now();
        this.dayStartCache = -1;
    }

    /**
     * Makes the moment follow the clock again.
     */
    public final void setLive() {
        setLive(true);
    }

    public final long getCurrentGmt() {
        return this.isLive ? Clock.now() : this.gmt;
    }

    public final void setGmt(long gmt) {
        this.isLive = false;
        this.gmt = gmt;
        this.dayStartCache = -1;
    }

    public final long getLocalTimeMs() {
        return getCurrentGmt() + Clock.getOffset(this.timeZone);
    }

    public final void setLocalTimeMs(long local) {
        setGmt(local - Clock.getOffset(this.timeZone));
    }

    /**
     * The moment's own local time, as getLocalTimeMs(): the clock's for a live moment.
     */
    public final long getLocalNow() {
        return getLocalTimeMs();
    }

    /**
     * Hours of the local day, e.g. 13.5 at half past one in the afternoon.
     */
    public final float getLocalRealHour() {
        return Clock.getHoursOfDay(getLocalTimeMs());
    }

    /**
     * The start of the local day; for a live moment it is kept until resetDayCache(), so a day
     * change is taken in when the owner notices it.
     */
    public final long getLocalDayStart() {
        if (!this.isLive) return Clock.getDayStart(getLocalTimeMs());
        if (this.dayStartCache == -1) this.dayStartCache = Clock.getDayStart(getLocalTimeMs());
        return this.dayStartCache;
    }

    public final void resetDayCache() {
        this.dayStartCache = -1;
    }

    public final boolean isToday() {
        return getLocalDayStart() == Clock.localToday(this.timeZone);
    }

    public final boolean isTomorrow() {
        return getLocalDayStart() == Clock.localToday(this.timeZone) + Clock.DAY_MS;
    }

    /**
     * Moves the moment to the day of the given local time, keeping the time of day; today's day
     * makes the moment live again.
     */
    public final void setLocalDay(long localDay) {
        long day = Clock.getDayStart(localDay);
        if (day == Clock.localToday(this.timeZone)) {
            setLive(true);
            return;
        }
        setLocalTimeMs(day + (getLocalTimeMs() - Clock.getDayStart(getLocalTimeMs())));
    }

    public final void assign(Moment moment) {
        this.timeZone = moment.timeZone;
        this.isLive = moment.isLive;
        this.gmt = moment.gmt;
        this.isLocalLock = moment.isLocalLock;
        this.dayStartCache = -1;
    }

    public final void dispatchChange() {
        this.onChanged.dispatch(new Event(Event.Companion.getChange()));
    }

    @Override
    public String toString() {
        return "live=" + this.isLive + ", gmt=" + Clock.formatGmt(getCurrentGmt()) + ", timeZone=" + this.timeZone;
    }
}
