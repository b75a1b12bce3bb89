/*
 * An image button in the location menu that fades and scales with its focus and can be hidden, and
 * that sends leftward focus to the navigation list. refreshState picks one of three looks from the
 * hidden flag and the focus state. It runs at construction, on every focus change, and whenever
 * the hidden flag actually changes.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import yo.app.R;

public class LocationMenuButton extends ImageButton {
    /**
     * Scales the button up to 1.2 with a duration of 120 when focused. The constructor is the only
     * caller that passes true as the second argument.
     */
    private final ScaleAnimator animator;
    private boolean hidden = false;


    public LocationMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        animator = new ScaleAnimator(this, 1.2f, 120);
        animator.animate(false, true);
        refreshState();
    }

    private void refreshState() {
        // Hidden wins over focus: a hidden button fades to alpha 0 even while focused, and its
        // scale is left wherever it was.
        if (hidden) {
            animate().alpha(0);
            return;
        }
        if (!isFocused()) {
            animate().alpha(0.3f);
            animator.animate(false, false);
            return;
        }

        animate().alpha(1);
        animator.animate(true, false);
    }

    private LocationMenuView getMenuView() {
        // The cast assumes this button sits directly in a LocationMenuView, whose parent must in
        // turn be a NavigationView for focusSearch to work.
        return (LocationMenuView) getParent();
    }

    /**
     * Moving focus left from any button except the delete button goes to the navigation fragment.
     */
    @Override
    public View focusSearch(int direction) {
        if (direction == FOCUS_LEFT && getId() != R.id.delete_button) {
            // Returns whatever view the fragment reports as focused, which may be null; every
            // other direction, and every direction from the delete button, uses the default
            // search.
            return getMenuView().getNavigationFragment().getFocusedView();
        }
        else {
            return super.focusSearch(direction);
        }
    }

    @Override
    protected  void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)  {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        refreshState();
    }

    public void setHidden(boolean hidden) {
        // Skipping equal values avoids restarting the alpha animation when the flag is set again
        // to the same value.
        if (this.hidden == hidden) return;
        this.hidden = hidden;
        refreshState();
    }
}
