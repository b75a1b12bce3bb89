/*
 * Shows a progress message over a translucent background and swallows every touch except those on
 * the cancel button. Cancel clicks are sent through the cancelListener signal. All of its
 * subscribers are removed when the view leaves the window.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.event.Signal;

import rs.lib.mp.locale.LocaleStrings;

import yo.app.R;

/**
 * Progress view with text and an optional "cancel" button.
 * Blocks touches to the views below it.
 */
public class ProgressView extends FrameLayout implements View.OnTouchListener {
    private TextView progressText;
    private Button cancelButton;

    /**
     * Dispatches with no payload on each cancel click; subscribers are cleared on detach, so they
     * must subscribe again if the view is reattached.
     */
    public Signal cancelListener = new Signal<>();
    private Rect cancelBounds = new Rect();

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_progress, this, true);
        // The touch listener returns true, so touches that reach this view are consumed and never
        // fall through to the views below.
        this.setOnTouchListener(this);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.radar_grey_transparent));

        progressText = findViewById(R.id.progress_text);
        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setText(LocaleStrings.translate("Cancel"));
        cancelButton.setClickable(true);
        cancelButton.setOnClickListener((View view) -> {
            onCancelClicked(view);
        });
    }

    private void onCancelClicked(View view) {
        cancelListener.dispatchNull();
    }

    private void onCancelRequested(View v) {
        cancelListener.dispatchNull();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelListener.removeAll();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        cancelButton.getGlobalVisibleRect(cancelBounds);
        // Both rects are in screen coordinates; touches inside the button's visible area go on to
        // the button, and this view takes all others.
        return !cancelBounds.contains((int) event.getRawX(), (int) event.getRawY());
    }

    public void setCancelable(boolean cancelable) {
        cancelButton.setVisibility(cancelable ? VISIBLE : GONE);
        // Replaces the click listener set in init; both listeners dispatch the same signal.
        cancelButton.setOnClickListener((View view) -> {
            onCancelRequested(view);
        });
    }

    public void setText(String text) {
        progressText.setText(text);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consume all touch events
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consume all touch events
        return true;
    }
}
