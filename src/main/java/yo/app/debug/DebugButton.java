package yo.app.debug;

/**
 * A debug panel button; its owner performs the button's action when the button is pressed.
 */
public class DebugButton {
    public interface Owner {
        Object perform();
    }
}
