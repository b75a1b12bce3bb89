/*
 * A notification panel inflated from a layout, with a grey or a dark tinted frame as its
 * background that callers can switch between. All touches are intercepted before they reach the
 * child views.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import yo.app.R;

public class TransientNotification extends LinearLayout implements View.OnTouchListener {
    private Drawable greyBackground;
    private Drawable darkBackground;

    public TransientNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.transient_notification, this, true);
        this.setOnTouchListener(this);

        Drawable frame = ContextCompat.getDrawable(getContext(), R.drawable.toast_frame_no_color);
        // newDrawable gives each background its own instance, so tinting one changes neither the
        // other nor the shared frame.
        greyBackground = DrawableCompat.wrap(frame.getConstantState().newDrawable());
        DrawableCompat.setTint(greyBackground, ContextCompat.getColor(getContext(), R.color.transient_notification_grey_color));
        darkBackground = DrawableCompat.wrap(frame.getConstantState().newDrawable());
        // The dark background uses a literal color value rather than a color resource.
        DrawableCompat.setTint(darkBackground, 0xff4e0c14);
        ViewCompat.setBackground(this, greyBackground);
    }

    public void showGreyBackground() {
        ViewCompat.setBackground(this, greyBackground);
    }

    public void showDarkBackground() {
        ViewCompat.setBackground(this, darkBackground);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercept all touches before they reach the child views
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so this listener does not consume the touch, leaving the view's own touch
        // handling to decide.
        return false;
    }
}
