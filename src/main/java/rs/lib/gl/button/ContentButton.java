package rs.lib.gl.button;

/**
 * The content button under the name the header's buttons extend.
 */
public class ContentButton extends Button {
    public ContentButton(Control content) {
        super(content);
    }
}
