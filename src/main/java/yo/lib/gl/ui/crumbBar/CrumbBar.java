/*
 * Draws a row of crumb sprites: the slot at the selected index shows a sprite made from the
 * selected texture, and every other slot shows a sprite from a pool made from the plain texture.
 * The setters only store values and invalidate. doLayout then resizes the pool to myCount - 1,
 * adds the selected sprite, centres every slot on the bar and sets the bar height. Nothing is
 * drawn until both setCrumbTexture and setSelectedCrumbTexture have been called.
 */
package yo.lib.gl.ui.crumbBar;

import java.util.ArrayList;

import app.gl.TextureFrame;
import app.gl.TextureSprite;

import rs.lib.gl.button.Control;

public class CrumbBar extends Control {
    private TextureFrame myCrumbTexture;
    private TextureSprite mySelectedCrumb;
    private int myCount = 0;
    private int mySelectedIndex = 0;
    private ArrayList<TextureSprite> myCrumbs = new ArrayList<>();

    @Override
    protected void doLayout() {
        float scale = getStage().getDisplayController().scale;
        if (this.myCrumbTexture != null && this.mySelectedCrumb != null) {
            int i;
            int count = this.myCrumbs.size();
            // Trims the pool down to myCount - 1 sprites, always removing the last one. With
            // myCount 3 and five pooled sprites, i runs from 2 to 4, so three are removed and two
            // remain. When myCount is 0 the pool is left as it is.
            if (!(this.myCount == 0 || this.myCount - 1 >= this.myCrumbs.size())) {
                int n = count;
                for (i = this.myCount - 1; i < n; i++) {
                    removeChild(this.myCrumbs.remove(count - 1));
                    count--;
                }
            }
            // With one crumb or none, nothing is positioned and the selected sprite is not added.
            if (this.myCount <= 1) {
                return;
            }
            // Grows the pool so that it holds exactly one sprite per unselected slot.
            if (this.myCount - 1 > count) {
                for (i = count; i < this.myCount - 1; i++) {
                    TextureSprite crumb = new TextureSprite(this.myCrumbTexture);
                    this.myCrumbs.add(crumb);
                    addChild(crumb);
                }
            }
            // A selected index outside the count stops layout here, before the selected sprite is
            // added or anything is moved.
            if (this.mySelectedIndex >= this.myCount) {
                return;
            }
            if (this.mySelectedCrumb.parent == null) {
                addChild(this.mySelectedCrumb);
            }
            float w = 16.0f * scale;
            float y = 4.0f * scale;
            float w2 = getWidth();
            int crumb2Index = 0;
            // Pool sprites are handed out in order to the unselected slots. Because the pool holds
            // myCount - 1 sprites, there is exactly one for each unselected slot.
            for (int index = 0; index < this.myCount; index++) {
                TextureSprite crumb2;
                if (this.mySelectedIndex == index) {
                    crumb2 = this.mySelectedCrumb;
                } else {
                    crumb2 = this.myCrumbs.get(crumb2Index);
                    crumb2Index++;
                }
                // Slots are 16 * scale apart and centred on the bar. With myCount 3 and scale 1,
                // the slot centres fall at w2/2 - 16, w2/2 and w2/2 + 16; even counts are centred
                // the same way.
                crumb2.setX((float) Math.floor((((double) w2) / 2.0d + (((double) w) * ((((double) index) - (((double) this.myCount) / 2.0d)) + 0.5d))) - (((double) crumb2.getWidth()) / 2.0d)));
                crumb2.setY((float) Math.floor(y - crumb2.getHeight() / 2.0f));
            }
            // The height leaves room for the selected sprite below the centre line plus 2 units of
            // margin.
            setSizeInternal(getWidth(), (y + this.mySelectedCrumb.getHeight()) + 2.0f, false);
        }
    }

    public void setCount(int count) {
        if (this.myCount == count) {
            return;
        }
        this.myCount = count;
        invalidate();
    }

    public void setSelectedIndex(int index) {
        if (this.mySelectedIndex == index) {
            return;
        }
        this.mySelectedIndex = index;
        invalidate();
    }

    /**
     * Only sprites created after this call use the new texture; sprites already in the pool keep
     * the old one.
     */
    public void setCrumbTexture(TextureFrame texture) {
        this.myCrumbTexture = texture;
        invalidate();
    }

    /**
     * The old selected sprite is detached so that the new one, whose parent is null, gets added on
     * the next layout.
     */
    public void setSelectedCrumbTexture(TextureFrame texture) {
        if (this.mySelectedCrumb != null) {
            removeChild(this.mySelectedCrumb);
        }
        this.mySelectedCrumb = new TextureSprite(texture);
        invalidate();
    }
}
