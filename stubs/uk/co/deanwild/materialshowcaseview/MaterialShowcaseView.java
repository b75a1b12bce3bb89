/*
 * Stand-in for MaterialShowcaseView (uk.co.deanwild:materialshowcaseview, which Maven Central does
 * not serve), with only the members the landscape organizer's speed dial calls: a plain veil in
 * the mask colour over the activity, left open where the target is when the target is touchable,
 * and taken away by a touch when dismissOnTouch is set. It draws no circle and no text.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MaterialShowcaseView extends FrameLayout {
    private View target;
    private int maskColour = 0xAA000000;
    private boolean targetTouchable;
    private boolean dismissOnTouch;
    private IShowcaseListener listener;
    private final Paint paint = new Paint();
    private final Rect targetRect = new Rect();
    private final Rect ownRect = new Rect();

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void show(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) listener.onShowcaseDisplayed(this);
    }

    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) return;
        parent.removeView(this);
        if (listener != null) listener.onShowcaseDismissed(this);
    }

    private boolean isOnTarget(MotionEvent event) {
        if (target == null || !target.getGlobalVisibleRect(targetRect)) return false;
        getGlobalVisibleRect(ownRect);
        return targetRect.contains((int) event.getX() + ownRect.left, (int) event.getY() + ownRect.top);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch on a touchable target goes through to it; any other touch is kept from the
        // views below.
        if (targetTouchable && isOnTarget(event)) {
            if (event.getAction() == MotionEvent.ACTION_UP && dismissOnTouch) hide();
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && dismissOnTouch) hide();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(maskColour);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.maskColour = colour;
            return this;
        }

        public Builder setTargetTouchable(boolean touchable) {
            view.targetTouchable = touchable;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismiss) {
            view.dismissOnTouch = dismiss;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
