package rs.lib.gl.button;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;

/**
 * A control drawn over a skin: the default skin, or the focused skin while focused. The skin lies
 * behind the control's other children and takes the control's size.
 */
public class SkinnedControl extends Control {
    protected DisplayObject myDefaultSkin;
    protected DisplayObject myFocusedSkin;
    /**
     * The skin shown now.
     */
    protected DisplayObject skin;
    protected boolean myIsInvalidSkin = true;
    private final Control content;

    public SkinnedControl() {
        this(null);
    }

    /**
     * The content, if any, lies over the skin.
     */
    public SkinnedControl(Control content) {
        this.content = content;
        if (content != null) {
            addChild(content);
        }
    }

    public Control getContent() {
        return content;
    }

    public void setDefaultSkin(DisplayObject value) {
        if (myDefaultSkin == value) {
            return;
        }
        myDefaultSkin = value;
        invalidateSkin();
    }

    public void setFocusedSkin(DisplayObject value) {
        if (myFocusedSkin == value) {
            return;
        }
        myFocusedSkin = value;
        invalidateSkin();
    }

    public final void invalidateSkin() {
        myIsInvalidSkin = true;
        invalidate();
    }

    /**
     * A change of focus also picks the skin again.
     */
    @Override
    public void invalidateAll() {
        myIsInvalidSkin = true;
        super.invalidateAll();
    }

    protected DisplayObject doPickSkin() {
        if (isFocused() && myFocusedSkin != null) {
            return myFocusedSkin;
        }
        return myDefaultSkin;
    }

    protected final void updateSkin() {
        myIsInvalidSkin = false;
        DisplayObject next = doPickSkin();
        if (next == skin) {
            return;
        }
        if (skin != null && skin.parent == this) {
            removeChild(skin);
        }
        skin = next;
        if (next != null) {
            addChildAt(next, 0);
        }
    }

    /**
     * The content takes the control's given width; the control takes the content's size where it
     * was given none.
     */
    @Override
    protected void doLayout() {
        if (content != null) {
            if (!Float.isNaN(explicitWidth)) {
                content.setWidth(explicitWidth);
            }
            content.validate();
            setSizeInternal(content.getWidth(), content.getHeight(), false);
        }
        layoutSkin();
    }

    protected final void layoutSkin() {
        if (myIsInvalidSkin) {
            updateSkin();
        }
        if (skin != null) {
            DisplayUtil.setObjectSize(skin, getWidth(), getHeight());
        }
    }
}
