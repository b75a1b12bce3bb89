/*
 * FrameLayout that lets its owner step into three focus events. In focusSearch a non-null listener
 * result replaces the default search. In onRequestFocusInDescendants the listener's answer
 * replaces the default outright. In requestChildFocus the listener is told after the default
 * handling has run. With no listeners set, it behaves as a plain FrameLayout.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Intercepts child fragment focus events
 */
public class TvRootFragmentLayout extends FrameLayout {

    /**
     * Intercepts focus search
     */
    public interface FocusSearchListener {
        View onFocusSearch (View focused, int direction);
    }

    /**
     * Intercepts child focus events
     */
    public interface ChildFocusListener {
        boolean onRequestFocus(int direction, Rect previouslyFocusedRect);
        void onChildFocus (View child, View focused);
    }
    private FocusSearchListener focusSearchListener;
    private ChildFocusListener childFocusListener;

    @Override
    public View focusSearch (View focused, int direction) {
        if (focusSearchListener != null) {
            View result = focusSearchListener.onFocusSearch(focused, direction);
            // A null result means no opinion, so the normal FrameLayout search runs.
            if (result != null) return result;
        }
        return super.focusSearch(focused, direction);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (childFocusListener != null) {
            // Once a listener is set, the default descendant search never runs; the listener must
            // move focus itself.
            return childFocusListener.onRequestFocus(direction, previouslyFocusedRect);
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // The default runs first so that focus is already recorded before the listener reacts,
        // e.g. by toggling a panel.
        super.requestChildFocus(child, focused);
        if (childFocusListener != null) {
            childFocusListener.onChildFocus(child, focused);
        }
    }

    public void setOnChildFocusListener(ChildFocusListener l) {
        this.childFocusListener = l;
    }

    public void setOnFocusSearchListener(FocusSearchListener listener) {
        this.focusSearchListener = listener;
    }

    /**
     * Inflation from XML uses this two-argument constructor.
     */
    public TvRootFragmentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TvRootFragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
