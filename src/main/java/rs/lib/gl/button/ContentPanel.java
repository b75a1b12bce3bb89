package rs.lib.gl.button;

/**
 * The content button under the name panels extend.
 */
public class ContentPanel extends Button {
    public ContentPanel(Control content) {
        super(content);
    }
}
