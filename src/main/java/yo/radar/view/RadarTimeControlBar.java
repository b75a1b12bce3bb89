/*
 * Horizontal bar that inflates the play button and the time-line seek bar, and can take over drags
 * that start near the seek bar rather than on it. When interceptEnabled is set,
 * onInterceptTouchEvent claims a down event that isInBarArea accepts and sets interceptingTouch.
 * The view's touch listener then feeds the rest of the gesture to handleTouch, which shows the
 * label, seeks to each touch and hides the label on the up event that clears the flag.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.radar.log.RadarLog;

import yo.app.R;

public class RadarTimeControlBar extends LinearLayout {
    private RadarPlayButton playButton;
    private TimeLineSeekBar timeLineSeekBar;
    private ViewGroup seekBarSection;
    /**
     * True from a claimed down event until an up event; while it is false handleTouch ignores
     * every event.
     */
    private boolean interceptingTouch = false;
    /**
     * Checked first in onInterceptTouchEvent; while false the bar claims no touches and its
     * children get them all.
     */
    private boolean interceptEnabled = false;

    public RadarTimeControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_radar_time_control_bar, this, true);

        playButton = findViewById(R.id.btn_action);
        timeLineSeekBar = findViewById(R.id.sb_current_time);
        seekBarSection = findViewById(R.id.seek_bar_section);

        // The listener and the public handleTouch share one path, so events fed from outside
        // follow the same rules.
        setOnTouchListener(this::onBarTouch);
    }

    private boolean isInBarArea(MotionEvent event) {
        // Touches on the weather retry control are never bar touches, so they stay with that
        // control.
        if (timeLineSeekBar.isTouchOnWeatherRetry(event)) return false;

        SeekBar seekBar = timeLineSeekBar.getSeekBarWithLabel().getSeekBar();
        int location[] = new int[2];
        getLocationOnScreen(location);

        int barLocation[] = new int[2];
        seekBar.getLocationOnScreen(barLocation);

        // Screen coordinates where the seek bar's content begins after its left and top padding;
        // the checks below compare event coordinates against them.
        float startX = barLocation[0] + seekBar.getPaddingLeft();
        float startY = barLocation[1] + seekBar.getPaddingTop();

        // Notes:
        // Always see that is not below label or above seekbar in outer area

        // value between seekbar and label
        boolean isTouchingSeekBar = (event.getRawY() < startY &&
                event.getRawY() > location[1]);

        // value within actual bar
        boolean isInsideXAxis = (
                (
                        // more than bar start
                        event.getX() > startX &&
                                // less than bar width
                                event.getX() < startX + timeLineSeekBar.getSeekBarWithLabel().getAxisWidth()
                ));

        // value below the seekbar
        boolean isTouchingSeekBarBelow = (event.getRawY() > (startY + seekBar.getHeight()) &&
                event.getRawY() < (startY + getHeight()));

        // check outside x area on same y
        int sectionLocation[] = new int[2];
        seekBarSection.getLocationOnScreen(sectionLocation);

        // With the section starting at screen x 0, the seek bar at screen x 40 with left padding
        // 16 (startX 56) and an axis 300 px wide, a raw x of 30 lies left of the axis and counts
        // if its raw y falls within the section's height.
        boolean isOutXAreaLeft = event.getRawX() <= startX &&
                event.getRawX() >= sectionLocation[0];
        boolean isOutXAreaRight = event.getRawX() >= startX + timeLineSeekBar.getSeekBarWithLabel().getAxisWidth() &&
                event.getRawX() <= sectionLocation[0] + seekBarSection.getWidth();

        boolean isInAreaY = event.getRawY() >= sectionLocation[1] &&
                event.getRawY() <= sectionLocation[1] + seekBarSection.getHeight();

        // A touch counts when it is in the strip above or below the track within the axis span, or
        // beside the axis on either side anywhere in the section's height.
        return (isTouchingSeekBar && isInsideXAxis) || (isTouchingSeekBarBelow && isInsideXAxis) ||
                (isOutXAreaLeft && isInAreaY) || (isOutXAreaRight && isInAreaY);
    }

    private boolean onBarTouch(View v, MotionEvent event) {
        return handleTouch(v, event);
    }

    public boolean handleTouch(View v, MotionEvent event) {
        if (!interceptingTouch) return false;

        if (isInBarArea(event)) {
            RadarLog.debug("YoRadar::RadarTimeControlBar", "onTouch: action=%d", event.getAction());

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    timeLineSeekBar.showLabel();
                    timeLineSeekBar.seekToTouch(event);
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    timeLineSeekBar.seekToTouch(event);
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    // Clearing the flag means the next gesture has to be claimed again by
                    // onInterceptTouchEvent before handleTouch acts on it.
                    interceptingTouch = false;
                    timeLineSeekBar.hideLabel();

                    return true;
                }
            }
        }

        // An up event outside the area still ends the gesture, so a drag that leaves the area does
        // not leave the flag set or the label shown.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            interceptingTouch = false;
            timeLineSeekBar.hideLabel();
        }

        return false;
    }

    public RadarPlayButton getPlayButton() {
        return playButton;
    }


    public ViewGroup getSeekBarSection() {
        return seekBarSection;
    }

    public TimeLineSeekBar getTimeLineSeekBar() {
        return timeLineSeekBar;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!interceptEnabled) return false;

        switch (event.getAction()) {
            // A down event outside the area falls through into default and clears the flag.
            case MotionEvent.ACTION_DOWN: {
                if (isInBarArea(event)) {
                    RadarLog.debug("YoRadar::RadarTimeControlBar", "onInterceptTouchEvent: intercepting action=%d", event.getAction());
                    interceptingTouch = true;

                    return true;
                }
            }
            // Once a down event is claimed, Android sends the rest of that gesture to this view's
            // own touch handling without asking here again, so this branch runs only for gestures
            // the bar did not claim.
            default:
                interceptingTouch = false;
        }

        return false;
    }

    public void setPlayVisible(boolean visible) {
        // GONE also drops the button from layout, not just from view.
        playButton.setVisibility(visible ? VISIBLE : GONE);
    }
}
