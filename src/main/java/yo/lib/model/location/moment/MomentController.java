package yo.lib.model.location.moment;

import rs.lib.mp.time.Moment;

/**
 * Moves a location's moment: back to now (live), or to a chosen local time.
 */
public final class MomentController {
    private final Moment moment;

    public MomentController(Moment moment) {
        this.moment = moment;
    }

    public Moment getMoment() {
        return moment;
    }

    public void goLive() {
        if (moment.isLive()) {
            return;
        }
        moment.setLive(true);
        moment.dispatchChange();
    }

    public void setInstantLocalTimeMs(long localTime) {
        moment.setLocalTimeMs(localTime);
        moment.dispatchChange();
    }

    public void dispose() {
    }
}
