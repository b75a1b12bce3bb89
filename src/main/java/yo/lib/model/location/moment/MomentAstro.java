/*
 * Keeps a sun and moon state for a moment model, computed lazily: invalidate only marks it stale
 * and flags astro in the model's delta, and apply recomputes it at most once per staleness.
 * setEnabled attaches change listeners to the moment and the location and starts the minute timer
 * if live tracking is on; each tick invalidates only while the moment is live.
 */
package yo.lib.model.location.moment;

import rs.lib.mp.astro.AstroCalculator;
import rs.lib.mp.astro.SunMoonInfo;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import yo.lib.mp.model.location.LocationInfo;

/**
 * The sun and the moon over a location at its moment. It is worked out again when the moment or the
 * location changes; with live tracking, every minute too.
 */
public final class MomentAstro {
    private final MomentModel momentModel;
    private final AstroCalculator calculator = new AstroCalculator();
    /**
     * Refers to the object calculator.info held at construction; callers read it after apply.
     */
    public final SunMoonInfo sunMoonState;
    private final MinuteTimer timer = new MinuteTimer(60000L);
    private boolean isEnabled;
    private boolean isValid;
    private boolean isLiveTracking;
    private final EventListener<Event> onChange = e -> invalidate();
    private final EventListener<Event> onTick = e -> onTick();

    public MomentAstro(MomentModel momentModel) {
        this.momentModel = momentModel;
        this.sunMoonState = calculator.info;
        timer.onTick.addListener(onTick);
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean value) {
        if (isEnabled == value) {
            return;
        }
        isEnabled = value;
        if (value) {
            momentModel.moment.onChanged.addListener(onChange);
            momentModel.location.changeEvent.addListener(onChange);
            if (isLiveTracking) {
                timer.start();
            }
            invalidate();
        } else {
            momentModel.moment.onChanged.removeListener(onChange);
            momentModel.location.changeEvent.removeListener(onChange);
            timer.stop();
        }
    }

    /**
     * Follows the clock while the moment is live.
     */
    public void setLiveTracking(boolean value) {
        isLiveTracking = value;
        if (value) {
            timer.start();
        } else {
            timer.stop();
        }
    }

    private void onTick() {
        if (momentModel.moment.isLive()) {
            invalidate();
        }
    }

    public void invalidate() {
        isValid = false;
        // Flagging the delta lets the model's change listeners learn the sun and moon need
        // reading; the work waits for apply.
        momentModel.requestDelta().astro = true;
    }

    public void apply() {
        if (isValid) {
            return;
        }
        // Valid is set before the location check, so with no selected location the state stays as
        // it was until the next invalidate.
        isValid = true;
        LocationInfo info = momentModel.location.getSelectedInfo();
        if (info == null) {
            return;
        }
        calculator.setTime(momentModel.moment.getCurrentGmt());
        calculator.compute(info.getEarthPosition());
    }

    /**
     * Night is when the sun is below the horizon.
     */
    public boolean isNight() {
        // An altitude of -0.5 counts as night and exactly 0 as day, as of the last apply.
        return sunMoonState.sunPosition.altitude < 0;
    }

    public void dispose() {
        // Disabling removes the model listeners and stops the timer before the timer's own
        // listener goes.
        setEnabled(false);
        timer.onTick.removeListener(onTick);
    }
}
