/*
 * Lays out an optional TextureSprite followed by a TextField in a HorizontalLayout. setText passes
 * the text to the field and invalidates the container, so the row is laid out again for the new
 * text size.
 */
package rs.lib.gl.button;

import app.gl.TextureSprite;
import app.text.field.TextField;

import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.gl.display.Container;
import rs.lib.util.CommonUtils;

public class TextFieldControl extends Container {
    private TextField text;
    public void setCornerRadius(float value)
    {
        ((HorizontalLayout)this.layout).setSpacing(value);
    }
    public TextFieldControl(TextField t) {
        this(null, t);
    }

    public TextFieldControl(TextureSprite image, TextField t) {
        super(new HorizontalLayout());
        ((HorizontalLayout) this.layout).setAlignment(2);
        if (image != null) {
            this.addChild(image);
        }
        this.addChild(t);
        this.text = t;
    }

    /**
     * The comparison is null-safe; unchanged text skips both the update and the relayout.
     */
    public void setText(String value) {
        if (CommonUtils.safeEquals(this.text.getText(), value)) {
            return;
        }
        this.text.setText(value);
        this.invalidate();
    }

    public TextField getTxt() {
        return this.text;
    }
}
