package rs.lib.gl.ui;

import rs.lib.gl.button.Button;
import rs.lib.gl.button.Control;

/**
 * A pressable skinned panel around one content control.
 */
public class Panel extends Button {
    public Panel(Control content) {
        super(content);
    }
}
