/*
 * Pushes a color transform down a display tree: texture sprites receive it directly, containers
 * pass it on recursively to each visible child, and any other object is left unchanged. A null
 * transform makes the whole call do nothing.
 */
package app.gl;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public final class ColorTransformUtil {
    public static final ColorTransformUtil INSTANCE = new ColorTransformUtil();

    private ColorTransformUtil() {
    }

    public static final void applyColorTransform(DisplayObject displayObject, float[] colorTransform) {
        if (colorTransform == null) {
            return;
        }
        if (displayObject instanceof TextureSprite) {
            displayObject.setColorTransform(colorTransform);
        } else if (displayObject instanceof DisplayObjectContainer) {
            DisplayObjectContainer displayObjectContainer = (DisplayObjectContainer) displayObject;
            int size = displayObjectContainer.getChildren().size();
            for (int i = 0; i < size; i++) {
                DisplayObject childAt = displayObjectContainer.getChildAt(i);
                // A hidden child is skipped together with its whole subtree, so its descendants
                // keep their current transform.
                if (childAt.isVisible()) {
                    applyColorTransform(childAt, colorTransform);
                }
            }
        }
    }
}
