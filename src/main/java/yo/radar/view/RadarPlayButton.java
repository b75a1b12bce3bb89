/*
 * Image button that toggles between a play state (0) and a pause state (1). Each click dispatches
 * the signal for the state it shows and then flips to the other state, and setActionState swaps
 * the icon. disable and enable dim and block it, and reset returns it to play.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import app.event.Signal;

import yo.app.R;

public class RadarPlayButton
        extends AppCompatImageButton {
    public Signal<Object> playSignal = new Signal<>();
    public Signal<Object> pauseSignal = new Signal<>();
    /**
     * 0 shows the play icon and dispatches playSignal on click; 1 shows the pause icon and
     * dispatches pauseSignal; it changes only through setActionState.
     */
    private int actionState = 0;

    public RadarPlayButton(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    public RadarPlayButton(Context c, AttributeSet attrs, int defStyleAttr) {
        super(c, attrs, defStyleAttr);
        initView();
    }

    private void performAction(int actionState) {
        switch (actionState) {
            case 0: {
                // The signal goes out before the state flips; case 1 has no break, but it is the
                // last case, so nothing runs after it.
                playSignal.dispatchNull();
                setActionState(1);
                break;
            }
            case 1: {
                pauseSignal.dispatchNull();
                setActionState(0);
            }
        }
    }

    private void initView() {
        setOnClickListener(this::onClick);
        setActionState(0);
    }

    private void onClick(View v) {
        performAction(actionState);
    }

    public void disable() {
        setAlpha(0.5f);
        setEnabled(false);
    }

    public void enable() {
        setAlpha(1.0f);
        setEnabled(true);
    }

    /**
     * Back to its first state once the radar has its time line: enabled, showing play.
     */
    public void reset() {
        setActionState(0);
        enable();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        playSignal.removeAll();
        pauseSignal.removeAll();
    }

    /**
     * Any value is stored, but only 0 and 1 change the icon; any other value returns early,
     * keeping the old icon, and later clicks then do nothing because performAction has no branch
     * for it.
     */
    public void setActionState(int state) {
        actionState = state;
        int icon;
        switch (state) {
            default:
                return;
            case 0: {
                icon = R.drawable.ic_play_circle_outline_white_v;
                break;
            }
            case 1: {
                icon = R.drawable.ic_pause_circle_outline_white_v;
            }
        }
        setImageResource(icon);
    }
}
