package yo.app.hud.label;

import rs.lib.gl.button.Control;
import rs.lib.mp.cache.FontSpec;

/**
 * A label whose font the skin gives.
 */
public class StyledLabel extends Control {
    public FontSpec fontStyle;
}
