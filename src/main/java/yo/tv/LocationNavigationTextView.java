/*
 * A label in the location navigation list that, when its selected state changes, scales to 1.4 and
 * fades between a resting alpha of 0.3 and full opacity. It pivots on its left edge.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LocationNavigationTextView extends TextView  {
    private final ScaleAnimator focusAnimator;
    private boolean selected;

    public LocationNavigationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        focusAnimator = new ScaleAnimator(this, 1.4f, 120);
        focusAnimator.fadeEnabled = true;
        focusAnimator.restAlpha = 0.3f;
        focusAnimator.animate(false, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A pivot at the left middle makes the enlarged text grow rightward and stay vertically
        // centered; for example, a height of 40 gives a pivot y of 20. It is reset only when the
        // bounds change.
        if (changed) {
            setPivotX(0);
            setPivotY(getMeasuredHeight() / 2);
        }
    }

    @Override
    public void setSelected(boolean value) {
        // super.setSelected is not called, so a repeated value is ignored and only the animator
        // reacts to selection.
        if (selected == value) return;
        selected = value;
        focusAnimator.animate(value, false);
    }
}
