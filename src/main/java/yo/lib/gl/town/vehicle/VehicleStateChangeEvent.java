/*
 * Describes a vehicle's state change as a named link "state" on the given actor, carrying both the
 * new state and the previous one.
 */
package yo.lib.gl.town.vehicle;

import rs.lib.gl.actor.Dob;
import rs.lib.gl.actor.NamedActorLink;

public final class VehicleStateChangeEvent extends NamedActorLink {
    private final int oldState;
    private final int state;

    public VehicleStateChangeEvent(Dob context, int state, int oldState) {
        super("state", context);
        this.state = state;
        this.oldState = oldState;
    }

    public final int getState() {
        return this.state;
    }

    public final int getOldState() {
        return this.oldState;
    }
}
