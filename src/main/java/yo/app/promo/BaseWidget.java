package yo.app.promo;

import rs.lib.gl.button.Control;

/**
 * A promo widget of the HUD's event box; the box shows the widgets that are active.
 */
public abstract class BaseWidget extends Control {
    public abstract boolean isActive();

    public void start() {
    }
}
