package rs.lib.gl.button;

import rs.lib.mp.display.DisplayObject;

/**
 * The arrow of a tooltip, whose horizontal pivot is its tip.
 */
public final class TooltipPointer {
    public final DisplayObject arrow;

    public TooltipPointer(DisplayObject arrow) {
        this.arrow = arrow;
    }
}
