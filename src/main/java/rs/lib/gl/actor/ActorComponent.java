package rs.lib.gl.actor;

import app.core.script.ScriptBase;

/**
 * A script that drives one actor (a Dob): the actor runs it (Dob.runScript) and ticks it, and it
 * may wait on sub-scripts of its own.
 */
public class ActorComponent extends ScriptBase {
    protected Dob myActor;

    public ActorComponent(Dob actor) {
        myActor = actor;
    }

    public Dob getActor() {
        return myActor;
    }
}
