/*
 * Draws a text on a translucent dark box, with an optional arrow hung below the box's bottom edge.
 * The setters only store values and invalidate. doLayout does nothing until a font style is set;
 * then it creates the text field on first use, sizes the box around the text with padding, and
 * places the arrow.
 */
package rs.lib.gl.button;

import app.gl.ColoredQuad;
import app.text.field.TextField;
import rs.lib.mp.cache.FontSpec;

/**
 * A text on a dark box, with the pointer's arrow under the box pointing down at pointerX.
 */
public class TooltipControl extends Control {
    private final ColoredQuad box = new ColoredQuad();
    private TooltipPointer pointer;
    private TextField textField;
    private FontSpec fontStyle;
    private String text = "";
    private int textColor = 0xffffff;
    protected float pointerX = Float.NaN;

    public TooltipControl() {
        box.setColor(0x202020);
        box.setAlpha(0.85f);
        addChild(box);
    }

    public void setPointer(TooltipPointer value) {
        // The old arrow is removed only while it is still this control's child, so an arrow
        // already moved elsewhere is left where it is.
        if (pointer != null && pointer.arrow.parent == this) {
            removeChild(pointer.arrow);
        }
        pointer = value;
        if (value != null) {
            addChild(value.arrow);
        }
    }

    public void setFontStyle(FontSpec style) {
        fontStyle = style;
        if (textField != null) {
            textField.setStyle(style);
        }
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setText(String value) {
        text = value;
        invalidate();
    }

    @Override
    protected void doLayout() {
        if (fontStyle == null) {
            return;
        }
        if (textField == null) {
            textField = new TextField(fontStyle);
            addChild(textField);
        }
        textField.setText(text);
        textField.setColor(textColor);
        // Padding is half the text height but at least 4. A text 20 high gives padding 10 and a
        // box 20 wider and taller than the text; a text 6 high gives padding 4.
        float padding = Math.max(4f, textField.getHeight() / 2f);
        float width = textField.getWidth() + padding * 2;
        float height = textField.getHeight() + padding * 2;
        box.setSize(width, height);
        textField.setX(padding);
        textField.setY(padding);
        float arrowHeight = 0f;
        if (pointer != null) {
            // With pointerX unset (NaN) the tip sits at the box's centre; otherwise it is clamped
            // into 0..width, so pointerX 150 on a box 120 wide puts it at 120.
            pointer.arrow.setX(Float.isNaN(pointerX) ? width / 2 : Math.max(0f, Math.min(width, pointerX)));
            pointer.arrow.setY(height);
            arrowHeight = rs.lib.gl.display.DisplayUtil.getObjectHeight(pointer.arrow);
        }
        // The reported height adds the arrow's height, so the arrow counts inside the control's
        // size.
        setSizeInternal(width, height + arrowHeight, false);
    }
}
