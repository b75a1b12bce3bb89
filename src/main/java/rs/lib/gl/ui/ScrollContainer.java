/*
 * Scrolls a row of children sideways with a drag by moving each child's x. scrollX is the total
 * shift applied so far, and it stays between min(0, width − content width) and 0. A down records
 * the pointer x, each move scrolls by the change since the last event, and an up ends the drag.
 */
package rs.lib.gl.ui;

import rs.lib.gl.display.Container;
import rs.lib.gl.layout.LayoutAlgorithm;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.x.EventListener;

/**
 * A layout container whose children, when wider than it, can be dragged sideways while it is
 * scrollable. It shows only what lies inside its bounds.
 */
public class ScrollContainer extends Container {
    private boolean scrollable = true;
    private float scrollX;
    /**
     * NaN means no drag is going on, so moves without a prior down are ignored.
     */
    private float lastX = Float.NaN;

    private final EventListener<RsEvent> onMotion = new EventListener<RsEvent>() {
        @Override
        public void onEvent(RsEvent e) {
            if (!scrollable) {
                return;
            }
            if (e.isDown()) {
                lastX = e.getLocalX();
            } else if (e.isMove() && !Float.isNaN(lastX)) {
                scrollBy(e.getLocalX() - lastX);
                lastX = e.getLocalX();
            } else if (e.isUp()) {
                lastX = Float.NaN;
            }
        }
    };

    public ScrollContainer(LayoutAlgorithm layout) {
        super(layout);
        setClipToBounds(true);
        setInteractive(true);
        getOnMotion().addListener(onMotion);
    }

    public void setScrollable(boolean value) {
        scrollable = value;
        if (!value) {
            // Shifts the children back by the whole scroll, returning scrollX to 0.
            scrollBy(-scrollX);
        }
    }

    private void scrollBy(float dx) {
        float contentWidth = 0f;
        for (DisplayObject child : getChildren()) {
            // Subtracting scrollX gives the child's unscrolled x, so the content width is the
            // farthest unscrolled right edge.
            contentWidth = Math.max(contentWidth, child.getX() - scrollX + rs.lib.gl.display.DisplayUtil.getObjectWidth(child));
        }
        // For example, with width 100, content 250, scrollX 0 and dx −200: the lower bound is
        // −150, so next is −150. Content narrower than the container gives a lower bound of 0, so
        // nothing moves.
        float next = Math.max(Math.min(0f, getWidth() - contentWidth), Math.min(0f, scrollX + dx));
        float shift = next - scrollX;
        if (shift == 0f) {
            return;
        }
        scrollX = next;
        for (DisplayObject child : getChildren()) {
            child.setX(child.getX() + shift);
        }
    }

    /**
     * A new layout starts unscrolled.
     */
    @Override
    protected void doLayout() {
        scrollX = 0f;
        super.doLayout();
    }
}
