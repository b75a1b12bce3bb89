/*
 * A linear layout that lets outside listeners take over focus navigation among its children. A
 * focus search listener can supply the next view, and a child focus listener can replace how
 * initial focus is placed and hear when a child gains focus. When a listener is null, the standard
 * LinearLayout behavior applies.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class NavigationContentLayout extends LinearLayout {

    public interface OnFocusSearchListener {
        /**
         * Return null to fall back to the default focus search.
         */
        View findNextFocus(View view, int direction);
    }

    public interface OnChildFocusListener {
        void onChildFocusChanged(View child, View focused);
        /**
         * The returned value replaces the layout's own result for requesting focus in its
         * descendants, including whether any view took focus.
         */
        boolean onChildRequestFocus(int direction,  Rect rect);
    }

    private OnChildFocusListener onChildFocusListener;
    private OnFocusSearchListener onFocusSearchListener;

    public NavigationContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        if (onFocusSearchListener != null) {
            View nextFocus = onFocusSearchListener.findNextFocus(focused, direction);
            // A non-null result ends the search. A null result falls through to the default
            // search, which may leave this layout.
            if (nextFocus != null) return nextFocus;
        }
        return super.focusSearch(focused, direction);
    }

    @Override
    protected boolean	onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (onChildFocusListener != null) {
            // Once a listener is set, the default descendant focus logic never runs, so the
            // listener must place focus itself.
            return onChildFocusListener.onChildRequestFocus(direction, previouslyFocusedRect);
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // The listener is told only after the default handling has recorded the new focused child.
        if (onChildFocusListener != null) {
            onChildFocusListener.onChildFocusChanged(child, focused);
        }
    }

    public void setOnChildFocusListener(OnChildFocusListener listener) {
        this.onChildFocusListener = listener;
    }

    public void setOnFocusSearchListener(OnFocusSearchListener listener) {
        this.onFocusSearchListener = listener;
    }
}
