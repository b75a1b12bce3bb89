package rs.lib.gl.actor;

/**
 * A transform that places an actor by its location; Dob keeps the slot but supports none.
 */
public interface ActorMarker {
}
