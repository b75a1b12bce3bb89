/*
 * Builds a stretchable image from three texture sprites laid end to end along the SplitLayout's
 * orientation. The constructor adds the three parts and sets the image's size to the layout's
 * container size. layout then places the parts and scales each of them from the current width and
 * height.
 */
package rs.lib.gl.display;

import app.gl.TextureSprite;
import rs.lib.gl.atlas.SplitLayout;
import rs.lib.mp.display.Rect2;

/**
 * A three-part image from a SplitLayout: along the split the first and third parts keep their
 * size and the middle part stretches; across it all three take the image's size.
 */
public class SplitImage extends SizeableImage {
    private final SplitLayout splitLayout;
    private final TextureSprite first;
    private final TextureSprite second;
    private final TextureSprite third;

    public SplitImage(SplitLayout splitLayout) {
        this.splitLayout = splitLayout;
        first = new TextureSprite(splitLayout.getFirst());
        second = new TextureSprite(splitLayout.getSecond());
        third = new TextureSprite(splitLayout.getThird());
        addChild(first);
        addChild(second);
        addChild(third);
        Rect2 size = splitLayout.getContainer().getSize();
        setSize(size.getWidth(), size.getHeight());
    }

    @Override
    protected void layout() {
        Rect2 size = splitLayout.getContainer().getSize();
        float gap = splitLayout.getGap();
        float remainder = splitLayout.getRemainder();
        boolean horizontal = SplitLayout.HORIZONTAL.equals(splitLayout.getOrientation());
        float along = horizontal ? width : height;
        // The middle's length on screen is what is left after gap and remainder, never below 0. A
        // horizontal image 200 wide with gap 20 and remainder 30 gives middle 150.
        float middle = Math.max(0f, along - gap - remainder);
        float middleSource = (horizontal ? size.getWidth() : size.getHeight()) - gap - remainder;
        // stretch scales the middle sprite from its source length to that length: a source 100
        // wide and a middle of 150 give 1.5. A source with no middle length gives 0 instead of a
        // division by zero.
        float stretch = middleSource > 0f ? middle / middleSource : 0f;
        // Across the split every part scales by the image's size over the source size, or by 1
        // when the source size is 0.
        float across = horizontal ? (size.getHeight() > 0f ? height / size.getHeight() : 1f)
                : (size.getWidth() > 0f ? width / size.getWidth() : 1f);
        if (horizontal) {
            place(first, 0f, 0f, 1f, across);
            place(second, gap, 0f, stretch, across);
            // The third part starts right after the stretched middle, at gap + middle (170 in the
            // example), and keeps scale 1 along the split.
            place(third, gap + middle, 0f, 1f, across);
        } else {
            place(first, 0f, 0f, across, 1f);
            place(second, 0f, gap, across, stretch);
            place(third, 0f, gap + middle, across, 1f);
        }
    }

    private static void place(TextureSprite sprite, float x, float y, float scaleX, float scaleY) {
        sprite.setX(x);
        sprite.setY(y);
        sprite.setScaleX(scaleX);
        sprite.setScaleY(scaleY);
    }
}
