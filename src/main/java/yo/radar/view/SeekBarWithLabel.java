/*
 * Vertical layout around a SeekBar whose integer steps map to a list of SeekValue entries, each
 * with a label, a time and a progress. setValues sets the step count and widens the bar's side
 * margins so the widest label fits at either end. Every progress change redraws one floating label
 * centred over the thumb in badgeSection and then forwards the change to the external listener on
 * a later frame. timeToPosition and positionToTime convert between times and fractional positions
 * by linear interpolation between neighbouring entries, and pixelToProgress maps a touch offset
 * along the axis to a step.
 */
package yo.radar.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;

import java.util.List;

import lib.android.ui.util.RtlUtil;

import yo.app.R;

public class SeekBarWithLabel extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    /**
     * Index i is read as the entry for progress i by labelAt, while the interpolation methods use
     * each entry's own progress and time and only find a segment when neighbouring entries are in
     * ascending order.
     */
    private List<SeekValue> labels;

    /**
     * Text used by the next updateProgressLabel; set from labelAt on a change or by applyProgress.
     */
    private String currentLabel;

    private SeekBar.OnSeekBarChangeListener externalListener;

    private SeekBar seekBar;

    /**
     * Starts as the inflated tv_progress view and is replaced by each badge that
     * updateProgressLabel builds, so onStopTrackingTouch reveals the one currently shown.
     */
    private TextView progressText;
    private ViewGroup badgeSection;

    /**
     * The label is hidden while the thumb is being dragged.
     */
    private boolean labelVisible = true;

    public SeekBarWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    /**
     * With an axis 300 px wide and max 10 there are 30 px per step, so x 95 gives 3.17, truncated
     * to 3, and x 400 gives 13.3, capped at 10; only the upper end is capped.
     */
    public int pixelToProgress(float x) {
        float barWidth = getAxisWidth();
        float max = seekBar.getMax();

        float progressPerPixel = barWidth / max;

        return (int) Math.min(max, x / progressPerPixel);
    }

    /**
     * Measures every label in one throwaway view to find the widest, then sets the bar's start and
     * end margins to half that width minus the bar's own padding, so a label centred on either end
     * of the axis fits; with a widest label of 120 px and padding 16 the margin is 44 and the axis
     * starts 60 px in.
     */
    private void layoutLabels() {
        if (labels == null || labels.isEmpty()) return;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, so it is only measured and never added to the layout.
        TextView labelView = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);

        int maxWidth = 0;
        for (int i = 0; i < labels.size(); i++) {
            SeekValue value = labels.get(i);
            labelView.setText(value.label);
            labelView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            maxWidth = Math.max(maxWidth, labelView.getMeasuredWidth());
        }

        int maxHalfWidth = maxWidth / 2;

        ViewGroup.LayoutParams params = seekBar.getLayoutParams();

        // Margins are applied only when the bar's layout params support them; otherwise the bar
        // keeps its layout.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) params;
            int paddingStart = ViewCompat.getPaddingStart(seekBar);
            int paddingEnd = ViewCompat.getPaddingEnd(seekBar);
            MarginLayoutParamsCompat.setMarginStart(m, maxHalfWidth - paddingStart);
            MarginLayoutParamsCompat.setMarginEnd(m, maxHalfWidth - paddingEnd);

            seekBar.setLayoutParams(m);
        }

        postInvalidate();
    }

    /**
     * The cast to float avoids integer division; progress 3 of max 10 on a 300 px axis gives 0.3
     * and 90 px.
     */
    private int progressToPixel(int progress) {
        float p = ((float) progress) / seekBar.getMax();

        return (int) (getAxisWidth() * p);
    }

    private void initView(Context context) {
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_seekbar_with_label, this, true);

        progressText = findViewById(R.id.tv_progress);

        seekBar = findViewById(R.id.bar);
        seekBar.setOnSeekBarChangeListener(this);

        badgeSection = findViewById(R.id.badge_section);
        badgeSection.setVisibility(View.GONE);

        Drawable thumb = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.ic_radar_thumb_circle));
        DrawableCompat.setTint(thumb, ContextCompat.getColor(getContext(), R.color.radar_progress_color));
        seekBar.setThumb(thumb);
    }

    private void notifyProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (externalListener != null) {
            externalListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    private void updateProgressLabel(int progress) {
        // Only one badge exists at a time; the old label is removed before a new one is built.
        badgeSection.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView labelView = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);

        int axisStart = getAxisStart();
        int width = getAxisWidth();
        int pixel = progressToPixel(progress);
        labelView.setText(currentLabel);
        labelView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int labelHalfWidth = labelView.getMeasuredWidth() / 2;
        int labelStart;

        // The terms passed are the axis start, the thumb offset and minus half the measured label
        // width; for axis start 60, pixel 90 and an 80 px label they are 60, 90 and -40, combined
        // by RtlUtil.sumInts with the layout direction.
        if (progress == 0) {
            labelStart = RtlUtil.sumInts(RtlUtil.isRtl(this), axisStart, -labelHalfWidth);
        } else if (progress == seekBar.getMax()) {
            labelStart = RtlUtil.sumInts(RtlUtil.isRtl(this), axisStart, width, -labelHalfWidth);
        } else {
            labelStart = RtlUtil.sumInts(RtlUtil.isRtl(this), axisStart, pixel, -labelHalfWidth);
        }

        ViewCompat.setX(labelView, labelStart);
        // A badge built during a drag stays invisible until onStopTrackingTouch shows it.
        labelView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
        badgeSection.addView(labelView);
        badgeSection.setVisibility(View.VISIBLE);

        progressText = labelView;

        invalidate();
    }

    @Deprecated
    private void setProgressLabels(@NonNull List<String> labels) {
    }

    /**
     * With neighbouring entries at progress 0, time 1000 and progress 1, time 1600, time 1150 is
     * 150 of 600 ms into the segment and gives 0.25; a time outside every segment, or fewer than
     * two entries, gives 0.
     */
    public float timeToPosition(long time) {
        if (labels == null || labels.isEmpty()) return 0f;

        for (int i = 0; i < labels.size() - 1; i++) {
            SeekValue startLabel = labels.get(i);
            SeekValue endLabel = labels.get(i + 1);

            if (time >= startLabel.time && time <= endLabel.time) {
                long progressTime = time - startLabel.time;
                long timePerSection = endLabel.time - startLabel.time;

                float timeProgress = (float) progressTime / (float) timePerSection;
                float progresPerSection = endLabel.progress - startLabel.progress;

                return startLabel.progress + timeProgress * progresPerSection;
            }
        }

        return 0f;
    }

    @NonNull
    public String labelAt(int progress) {
        // Falls back to the number itself when no entry exists for it, such as "7" before
        // setValues is called.
        return labels != null && progress < labels.size()
                ? labels.get(progress).label
                : Integer.toString(progress);
    }

    /**
     * The fraction is rounded to a whole percent before interpolating, so with times 1000 to 1600
     * across progress 0 to 1, position 0.254 becomes 25 and gives 1000 + 600 * 25 / 100 = 1150; no
     * matching segment gives -1.
     */
    public long positionToTime(float position) {
        if (labels == null || labels.isEmpty()) return -1;

        for (int i = 0; i < labels.size() - 1; i++) {
            SeekValue sL = labels.get(i);
            SeekValue eL = labels.get(i + 1);

            if (position >= sL.progress && position <= eL.progress) {
                int percentage = Math.round((position - sL.progress)
                        / (eL.progress - sL.progress) * 100);

                return sL.time + ((eL.time - sL.time) * percentage / 100);
            }
        }

        return -1;
    }

    /**
     * Distance from the layout's end edge to the end of the axis: the bar's end padding plus its
     * end margin.
     */
    public int getAxisEnd() {
        ViewGroup.LayoutParams params = seekBar.getLayoutParams();
        int paddingEnd = ViewCompat.getPaddingEnd(seekBar);

        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) params;
            return paddingEnd + MarginLayoutParamsCompat.getMarginEnd(m);
        }

        return paddingEnd;
    }

    /**
     * Distance from the layout's start edge to the start of the axis; updateProgressLabel places
     * the badge from this value.
     */
    public int getAxisStart() {
        ViewGroup.LayoutParams params = seekBar.getLayoutParams();
        int paddingStart = ViewCompat.getPaddingStart(seekBar);

        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) params;
            return paddingStart + MarginLayoutParamsCompat.getMarginStart(m);
        }

        return paddingStart;
    }

    /**
     * Track length between the bar's paddings; it is 0 or less before the bar is laid out.
     */
    public int getAxisWidth() {
        return seekBar.getWidth() - (ViewCompat.getPaddingStart(seekBar) + ViewCompat.getPaddingEnd(seekBar));
    }

    @NonNull
    public String getLabelForProgress() {
        return labelAt(seekBar.getProgress());
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    /**
     * Lets callers run the same label hiding and listener calls as a finger drag on the bar.
     */
    public void startTracking() {
        onStartTrackingTouch(seekBar);
    }

    public void stopTracking() {
        onStopTrackingTouch(seekBar);
    }

    protected void applyProgress(String label, int progress) {
        currentLabel = label;
        // SeekBar reports a change only when the value differs, and onProgressChanged then
        // replaces currentLabel with labelAt of the new value.
        seekBar.setProgress(progress);
    }

    // region <OnSeekBarChangeListener>

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // First check if view is initialized or not
        if (this.seekBar.getWidth() == 0) return;

        // The label text is recomputed from the entries for every change, whoever made it.
        currentLabel = labelAt(progress);

        updateProgressLabel(progress);

        // The listener is notified asynchronously, after the label has been updated.
        post(() -> notifyProgressChanged(seekBar, progress, fromUser));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Only badges built from now on start hidden; the one already shown keeps its visibility
        // until it is replaced.
        labelVisible = false;

        if (externalListener != null) {
            externalListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Shows the latest badge again before the external listener hears that tracking stopped.
        labelVisible = true;
        if (progressText != null) {
            progressText.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
        }

        if (externalListener != null) {
            externalListener.onStopTrackingTouch(seekBar);
        }
    }

    // endregion

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
        externalListener = seekBarChangeListener;
    }

    public void setProgress(int progress) {
        String label = labelAt(progress);

        // When the bar already holds this value SeekBar fires no change callback, so the label is
        // redrawn below; for a new value onProgressChanged redraws it.
        boolean labelChanged = seekBar.getProgress() != progress;

        applyProgress(label, progress);

        if (!labelChanged) {
            updateProgressLabel(progress);
        }
    }

    public void setValues(@NonNull List<SeekValue> labels) {
        this.labels = labels;

        // One step per entry, so five entries give steps 0 to 4.
        seekBar.setMax(labels.size() - 1);

        layoutLabels();
        invalidate();
    }
}
