package rs.lib.gl.actor;

import rs.lib.mp.x.Event;

/**
 * An event about one actor, such as its disposal or a change of its state.
 */
public class NamedActorLink extends Event {
    public final Dob actor;

    public NamedActorLink(String type, Dob actor) {
        super(type);
        this.actor = actor;
    }
}
