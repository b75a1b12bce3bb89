package rs.lib.gl.display;

import rs.lib.gl.button.Control;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.gl.layout.LayoutAlgorithm;
import rs.lib.gl.layout.LayoutParams;
import rs.lib.gl.layout.LayoutResult;
import rs.lib.gl.layout.VerticalLayout;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * A control that places its children with a layout algorithm, if it has one. Unless autoSize is
 * off it takes the size the layout reports; an explicit width or height is passed to the layout
 * as its target. Its content counts as visible while it is on stage and visible, and
 * setContentVisible hears of each change; it plays as isPlay() says.
 */
public class Container extends Control {
    protected LayoutAlgorithm layout;
    private final LayoutParams params = new LayoutParams();
    private final LayoutResult result = new LayoutResult();
    private boolean autoSize = true;
    private boolean contentVisible;
    private boolean play = true;
    private boolean contentPlay;
    private boolean clipToBounds;

    private final EventListener<Object> layoutListener = new EventListener<Object>() {
        @Override
        public void onEvent(Object e) {
            invalidate();
        }
    };

    private final EventListener<Event> resizeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            updateClip();
        }
    };

    private final EventListener<Event> visibleListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            setContentVisible(getStage() != null && isVisible());
        }
    };

    public Container() {
        this(null);
    }

    public Container(LayoutAlgorithm layout) {
        this.layout = layout;
        // a change of the layout's settings lays the children out again
        if (layout instanceof HorizontalLayout) {
            ((HorizontalLayout) layout).invalidated.addListener(layoutListener);
        } else if (layout instanceof VerticalLayout) {
            ((VerticalLayout) layout).invalidated.addListener(layoutListener);
        }
        onVisibleChange.addListener(visibleListener);
        onResize.addListener(resizeListener);
    }

    public final LayoutAlgorithm getLayout() {
        return layout;
    }

    public final void setAutoSize(boolean value) {
        if (autoSize == value) {
            return;
        }
        autoSize = value;
        invalidate();
    }

    /**
     * While on, nothing of the container's children is drawn outside its bounds.
     */
    public final void setClipToBounds(boolean value) {
        if (clipToBounds == value) {
            return;
        }
        clipToBounds = value;
        updateClip();
    }

    private void updateClip() {
        setClipRect(clipToBounds ? new Rect2(0f, 0f, getWidth(), getHeight()) : null);
    }

    public boolean isContentVisible() {
        return contentVisible;
    }

    /**
     * Subclasses that override this call it; doContentVisible hears of each change.
     */
    protected void setContentVisible(boolean value) {
        if (contentVisible == value) {
            return;
        }
        contentVisible = value;
        doContentVisible(value);
        updateContentPlay();
    }

    protected void doContentVisible(boolean value) {
    }

    /**
     * Plays while its own play flag is on (the default), its content is visible and a container
     * it sits in plays; doContentPlay hears of each change.
     */
    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        if (play == value) {
            return;
        }
        play = value;
        updateContentPlay();
    }

    public boolean isContentPlay() {
        return contentPlay;
    }

    protected void doContentPlay(boolean play) {
    }

    private void updateContentPlay() {
        DisplayObjectContainer p = parent;
        boolean value = play && contentVisible && (!(p instanceof Container) || ((Container) p).isContentPlay());
        if (contentPlay == value) {
            return;
        }
        contentPlay = value;
        doContentPlay(value);
        for (int i = 0; i < getChildren().size(); i++) {
            DisplayObject child = getChildAt(i);
            if (child instanceof Container) {
                ((Container) child).updateContentPlay();
            }
        }
    }

    @Override
    protected void doAdded() {
        super.doAdded();
        updateContentPlay();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        setContentVisible(isVisible());
    }

    @Override
    protected void doStageRemoved() {
        super.doStageRemoved();
        setContentVisible(false);
    }

    @Override
    protected void doLayout() {
        if (layout == null) {
            return;
        }
        params.width = explicitWidth;
        params.height = explicitHeight;
        layout.layout(getChildren(), params, result);
        if (autoSize) {
            setSizeInternal(result.width, result.height, false);
        }
    }

    @Override
    protected void doDispose() {
        if (layout instanceof HorizontalLayout) {
            ((HorizontalLayout) layout).invalidated.removeListener(layoutListener);
        } else if (layout instanceof VerticalLayout) {
            ((VerticalLayout) layout).invalidated.removeListener(layoutListener);
        }
        onVisibleChange.removeListener(visibleListener);
        onResize.removeListener(resizeListener);
        super.doDispose();
    }
}
