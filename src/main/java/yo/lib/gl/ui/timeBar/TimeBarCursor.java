package yo.lib.gl.ui.timeBar;

import app.gl.TextureSprite;

import rs.lib.gl.button.Control;

/**
 * The time bar's cursor, centred on its own position: the body over its shadow, a dot in the
 * middle, and a glow that shows while the bar follows the live time. The bar sets its place; the
 * bar hears when the cursor takes or loses the focus.
 */
public class TimeBarCursor extends Control {
    private TimeBar myHost;
    private TextureSprite myShadow;
    private TextureSprite myGlow;
    private TextureSprite myBody;
    private TextureSprite myDot;
    private boolean myIsLive = false;
    private float myAlphaPhase = 1;

    public TimeBarCursor(TimeBar host) {
        myHost = host;
        name = "cursor";
    }

    public void setShadow(TextureSprite value) {
        myShadow = replace(myShadow, value);
        arrange();
    }

    public void setGlow(TextureSprite value) {
        myGlow = replace(myGlow, value);
        arrange();
    }

    public void setBody(TextureSprite value) {
        myBody = replace(myBody, value);
        arrange();
    }

    public void setDot(TextureSprite value) {
        myDot = replace(myDot, value);
        arrange();
    }

    public boolean isLive() {
        return myIsLive;
    }

    public void setLive(boolean value) {
        if (myIsLive == value) return;
        myIsLive = value;
        invalidate();
    }

    public float getAlphaPhase() {
        return myAlphaPhase;
    }

    /**
     * How far the header that holds the bar is swiped in (0 out of sight, 1 fully shown); the
     * cursor fades with it.
     */
    public void setAlphaPhase(float value) {
        myAlphaPhase = value;
        setAlpha(value);
    }

    @Override
    public void setFocused(boolean value) {
        if (isFocused() == value) return;
        super.setFocused(value);
        myHost.afterCursorFocused(value);
    }

    private TextureSprite replace(TextureSprite old, TextureSprite value) {
        if (old != null) removeChild(old);
        if (value != null) {
            value.setPivotX(value.getWidth() / 2);
            value.setPivotY(value.getHeight() / 2);
        }
        return value;
    }

    /**
     * The sprites keep the order shadow, glow, body, dot from the bottom up, whatever order they
     * are set in.
     */
    private void arrange() {
        int index = 0;
        for (TextureSprite sprite : new TextureSprite[]{myShadow, myGlow, myBody, myDot}) {
            if (sprite == null) continue;
            if (sprite.parent == this) removeChild(sprite);
            addChildAt(sprite, index++);
        }
        invalidate();
    }

    @Override
    protected void doLayout() {
        if (myGlow != null) myGlow.setVisible(myIsLive);
        float w = myBody != null ? myBody.getWidth() : 0;
        float h = myBody != null ? myBody.getHeight() : 0;
        setSizeInternal(w, h, false);
    }
}
