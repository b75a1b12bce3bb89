/*
 * Implemented by objects that react to a pressed state, such as HighlightOverlay.
 */
package rs.lib.gl.button;

public interface Pressable {
    void setPressed(boolean pressed);
}
