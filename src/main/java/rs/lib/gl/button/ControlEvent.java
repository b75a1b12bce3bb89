/*
 * An event of type "rsControl" that carries the Control it concerns.
 */
package rs.lib.gl.button;

import rs.lib.mp.x.Event;

public class ControlEvent extends Event {
    public final Control target;

    public ControlEvent(Control target) {
        super("rsControl");
        this.target = target;
    }
}
