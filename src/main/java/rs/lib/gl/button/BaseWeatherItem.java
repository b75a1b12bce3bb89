package rs.lib.gl.button;

import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.gl.layout.LayoutAlgorithm;
import rs.lib.gl.layout.LayoutParams;
import rs.lib.gl.layout.LayoutResult;
import rs.lib.gl.layout.VerticalLayout;
import rs.lib.mp.x.EventListener;

/**
 * A control that places its children with a layout algorithm. Unless autoSize is off it takes the
 * size the layout reports; an explicit width or height is passed to the layout as its target.
 */
public class BaseWeatherItem extends Control {
    protected LayoutAlgorithm layout;
    private final LayoutParams params = new LayoutParams();
    private final LayoutResult result = new LayoutResult();
    private boolean autoSize = true;
    private final EventListener<Object> layoutListener = new EventListener<Object>() {
        @Override
        public void onEvent(Object e) {
            invalidate();
        }
    };

    public BaseWeatherItem() {
        this(null);
    }

    public BaseWeatherItem(LayoutAlgorithm layout) {
        this.layout = layout;
        // a change of the layout's settings lays the children out again
        if (layout instanceof HorizontalLayout) {
            ((HorizontalLayout) layout).invalidated.addListener(layoutListener);
        } else if (layout instanceof VerticalLayout) {
            ((VerticalLayout) layout).invalidated.addListener(layoutListener);
        }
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
        super.doDispose();
    }
}
