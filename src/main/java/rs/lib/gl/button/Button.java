package rs.lib.gl.button;

/**
 * A skinned control around one content control. Unless it is given a size it takes the size of
 * its content plus the paddings; the content sits inside the paddings, and doContentLayout may
 * place it otherwise.
 */
public class Button extends SkinnedControl implements Pressable {
    public float paddingLeft;
    public float paddingTop;
    public float paddingRight;
    public float paddingBottom;
    protected boolean myIsPressed;

    public Button(Control content) {
        super(content);
    }

    public boolean isPressed() {
        return myIsPressed;
    }

    @Override
    public void setPressed(boolean value) {
        if (myIsPressed == value) {
            return;
        }
        myIsPressed = value;
        invalidateSkin();
    }

    @Override
    protected void doLayout() {
        Control content = getContent();
        if (content != null) {
            content.validate();
            setSizeInternal(paddingLeft + content.getWidth() + paddingRight,
                    paddingTop + content.getHeight() + paddingBottom, false);
        }
        doContentLayout();
        layoutSkin();
    }

    protected void doContentLayout() {
        Control content = getContent();
        if (content != null) {
            content.setX(paddingLeft);
            content.setY(paddingTop);
        }
    }
}
