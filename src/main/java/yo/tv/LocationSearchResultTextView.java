/*
 * A search result label that, when its selected state changes, scales to 1.2 and fades between a
 * resting alpha of 0.2 and full opacity. It is anchored on its left edge.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LocationSearchResultTextView extends TextView  {
    private final ScaleAnimator focusAnimator;
    private boolean selected;

    public LocationSearchResultTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        focusAnimator = new ScaleAnimator(this, 1.2f, 120);
        focusAnimator.fadeEnabled = true;
        focusAnimator.restAlpha = 0.2f;
        focusAnimator.animate(false, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The pivot is recomputed only when the bounds change; for example, a measured height of
        // 30 gives a pivot of 0,15, the middle of the left edge.
        if (changed) {
            setPivotX(0);
            setPivotY(getMeasuredHeight() / 2);
        }
    }

    @Override
    public void setSelected(boolean value) {
        // The base class's selected state is not updated here; the local flag exists only so that
        // a repeated value does not rerun the animation.
        if (selected == value) return;
        selected = value;
        focusAnimator.animate(value, false);
    }
}
