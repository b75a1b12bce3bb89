/*
 * Event of type "wigetMomentChange" that carries a change id and the Moment it concerns to its
 * listeners.
 */
package yo.host;

import rs.lib.mp.time.Moment;
import rs.lib.mp.x.Event;

public class MomentChangeEvent extends Event {
    public String changeId;
    public Moment moment;

    public MomentChangeEvent(String changeId, Moment moment) {
        super("wigetMomentChange");
        this.changeId = changeId;
        this.moment = moment;
    }
}
