/*
 * Seek bar with a row of time labels above it and a row of weather icons below, switching between
 * loading, error and loaded views. setValues hands the points to the inner seek bar and flags a
 * pending layout. The next onLayout builds fixed markers at the start, the highlighted value and
 * the end, fills the gaps between them with rounded intermediate times, and turns each marker into
 * a cell with pixel bounds. redrawTimeLine inflates one label per cell, plus a hover label for the
 * current progress that hides any cell it overlaps. Label taps, screen touches and seek-bar
 * changes all set progress and are forwarded to the single ProgressChangeListener, while the two
 * retry buttons raise retryEvent or weatherRetryEvent.
 */
package yo.radar.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.collect.ListUtil;

import k.a.o.view.ProgressBarKt;
import k.a.o.view.ViewExtensionsKt;

import app.radar.log.RadarLog;

import rs.lib.mp.Flags;
import app.event.Signal;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.ClockFormat;
import rs.lib.mp.time.TimeFormat;

import yo.app.R;

import yo.widget.clock.measure.FitTextViewParamsBuilder;
import yo.widget.clock.measure.TextLayoutParams;

import static app.collect.ListUtil.indexOf;
import static lib.android.ui.util.RtlUtil.isRtl;
import static lib.android.ui.util.RtlUtil.sumFloats;
import static lib.android.ui.util.RtlUtil.sumInts;
import static k.a.o.view.ViewExtensionsKt.setVisibleOrGone;
import static k.a.o.view.ViewExtensionsKt.setVisibleOrInVisible;
import static rs.lib.util.CommonUtils.throwIfFalse;

public class TimeLineSeekBar extends FrameLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private TextView labelView;
    private TextView dayLabelView;
    private ViewGroup timeLine;
    /**
     * Pixel bounds of each label, in the same order as markers, so a cell's index is also its
     * marker's index; null until the first computeMarkers.
     */
    private List<CellBounds> cells;
    private SeekBarWithLabel seekBar;
    /**
     * Offset passed to Clock.applyTimeZone when value times are turned into label times.
     */
    private float timeZone;
    private List<SeekValue> values;

    /**
     * 1 rounds intermediate marker times to a full hour; any other value rounds them up to the
     * next half hour. It is read when markers are computed, not when it is set.
     */
    private int roundingMode = 1;

    /**
     * Set by setValues and cleared once onLayout has rebuilt the markers, so markers are computed
     * only after the views have their sizes.
     */
    private boolean pendingLayout;

    /**
     * Label that follows the current progress; null when progress sits on the first, last or
     * highlighted value, which already carry fixed markers.
     */
    private Marker2 pendingMarker;
    /**
     * Index in values of the first highlighted value, found by computeMarkers.
     */
    private int referenceIndex;
    /**
     * Index in markers of the marker whose value is highlighted.
     */
    private int anchorIndex;
    private ProgressBar progressBar;

    /**
     * A label drawn at a fraction of the axis; value is null for intermediate markers, which come
     * from a position rather than from a SeekValue.
     */
    private static class Marker2 {
        public float fraction;
        public String label;
        public SeekValue value;
        public long time;
        /**
         * Day markers are measured with the day label view and inflated from the day item layout.
         */
        public boolean day;

        public Marker2(float fraction, String label, long time) {
            this(fraction, label, null, time);
        }

        public Marker2(float fraction, String label, SeekValue value, long time) {
            this.fraction = fraction;
            this.label = label;
            this.value = value;
            this.time = time;
        }
    }

    /**
     * Ordered by fraction: the start, intermediates, the highlighted value, more intermediates,
     * then the end.
     */
    private List<Marker2> markers;

    /**
     * Dispatched when the main retry button is tapped in the ERROR state.
     */
    public Signal<Object> retryEvent = new Signal<>();

    private Button retryButton;

    /**
     * Horizontal pixel span of one label on the time line, plus the layout used to inflate it;
     * overlaps compares left and right the other way round in right-to-left layouts.
     */
    private static class CellBounds {
        public float left;
        public float right;
        public int layoutRes;
    }

    /**
     * Dispatched when the weather retry button is tapped in the ERROR_LOADING_WEATHER state.
     */
    public Signal<Object> weatherRetryEvent = new Signal<>();

    private Button weatherRetryButton;
    private ProgressBar weatherProgressBar;
    private ProgressChangeListener progressChangeListener;

    /**
     * Last value passed to setState; each retry handler requires it to match that handler's error
     * state.
     */
    private State state;
    private WeatherCellsBar weatherCells;

    public enum State {
        LOADING,
        ERROR,
        LOADING_WEATHER,
        ERROR_LOADING_WEATHER,
        LOADED
    }

    public TimeLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    /**
     * Inserts evenly spaced markers between two markers that both carry SeekValues, each one just
     * before marker2, so they end up in ascending order. Each position is turned into a time,
     * rounded by roundingMode, turned back into a position, and labelled with the time shifted by
     * timeZone. Example: progresses 0 and 0.6 with 2 intervals give dt 0.2 and raw positions 0.2
     * and 0.4 before rounding.
     */
    private void addIntermediateMarkers(List<Marker2> markers, int intervals, Marker2 marker1, Marker2 marker2) {
        float p1 = marker1.value.progress;
        float p2 = marker2.value.progress;
        float dt = (p2 - p1) / (intervals + 1);
        // UTC calendar, so minute and hour fields are read from the raw timestamp and not in the
        // device zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        float fraction;
        long time;
        for (int i = 1; i <= intervals; i++) {
            fraction = p1 + dt * i;
            time = seekBar.positionToTime(fraction);
            long timeFormatted;
            // mode 1 rounds to the nearest full hour, otherwise the time is rounded up to a half hour
            if (roundingMode == 1) {
                calendar.setTimeInMillis(time);
                int minute = calendar.get(Calendar.MINUTE);
                calendar.set(Calendar.MINUTE, 0);
                // Minutes are cleared, and an hour is added only past the half hour: 10:40 becomes
                // 11:00, while 10:30 and 10:20 both become 10:00.
                if (minute > 30) {
                    calendar.add(Calendar.HOUR, 1);
                }
                // The position is recomputed from the rounded time so the label sits where its
                // time falls on the axis.
                fraction = seekBar.timeToPosition(calendar.getTimeInMillis());
                timeFormatted = Clock.applyTimeZone(calendar.getTimeInMillis(), timeZone);

            } else {
                int minute = Clock.getMinutes(time);
                // A time strictly inside a half hour is pushed up to the next boundary: minute 10
                // adds 20 minutes to reach :30, and minute 45 adds 15 to reach the full hour;
                // minutes 0 and 30 are left unchanged.
                if (minute > 0 && minute < 30) {
                    time += TimeUnit.MINUTES.toMillis(30 - minute);
                    fraction = seekBar.timeToPosition(time);
                } else if (minute > 30 && minute < 60) {
                    time += TimeUnit.MINUTES.toMillis(60 - minute);
                    fraction = seekBar.timeToPosition(time);
                }
                timeFormatted = Clock.applyTimeZone(time, timeZone);
            }
            String label = formatTime(timeFormatted);
            // Looked up on every pass because each insert moves marker2 one place to the right.
            int index = markers.indexOf(marker2);
            markers.add(index, new Marker2(fraction, label, timeFormatted));
        }
    }

    /**
     * Measures the marker's label with the shared hidden label view and places the label so its
     * middle falls on the marker's point along the axis. sumInts combines the axis start, the
     * fraction times the axis width and minus half the label width for the layout direction.
     * Fractions of exactly 0 and 1 use the axis ends directly instead of a rounded product.
     */
    private CellBounds createCell(Marker2 marker) {
        TextView labelView = this.labelView;
        if (marker.day) labelView = this.dayLabelView;
        labelView.setText(marker.label);
        labelView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int labelWidth = labelView.getMeasuredWidth();
        int labelOffset = labelWidth / 2;
        int offset = seekBar.getAxisStart();
        int axisWidth = seekBar.getAxisWidth();

        int left = 0;
        if (marker.fraction == 0) {
            left = sumInts(isRtl(this), offset, -labelOffset);
        } else if (marker.fraction == 1f) {
            left = sumInts(isRtl(this), offset, axisWidth, -labelOffset);
        } else {
            left = sumInts(isRtl(this), offset, Math.round(marker.fraction * axisWidth), -labelOffset);
        }

        CellBounds cell = new CellBounds();
        cell.left = left;
        // The right edge is the absolute left plus the label width, summed through the
        // direction-aware helper.
        cell.right = sumFloats(isRtl(this), Math.abs(cell.left), labelWidth);

        if (marker.day) cell.layoutRes = R.layout.view_time_line_day_item;
        else cell.layoutRes = R.layout.view_time_line_item;

        return cell;
    }

    /**
     * Gives the full clock time when the format is 24-hour or the minutes are non-zero, and only
     * the hour otherwise, so a 12-hour clock shows 15:30 in full but 15:00 as an hour label.
     */
    public static final String formatTime(long time) {
        TimeFormat format = ClockFormat.getFormat();
        if (format.is24Hour() || Clock.getMinutes(time) != 0) {
            return format.format(time, false, false);
        }
        return format.formatHour(time);
    }

    /**
     * Rebuilds the hover label for the new progress, then redraws the whole time line. Its
     * fraction is progress over the last index: with 13 values, progress 3 gives 3/12 = 0.25.
     */
    private void updateHoverMarker(int progress) {
        if (progress == 0 || progress == values.size() - 1 || progress == referenceIndex) {
            pendingMarker = null;
        } else {
            SeekValue value = values.get(progress);
            float fraction = progress / (float) (values.size() - 1);
            pendingMarker = new Marker2(fraction, seekBar.getLabelForProgress(), value, Clock.applyTimeZone(value.time, timeZone));
        }
        redrawTimeLine();
    }

    /**
     * True when the two cells overlap or are closer than minSpacing. Left-to-right example: spans
     * 100–180 and 190–270 with spacing 16 overlap, because 196 is not below 190 and 84 is not
     * above 270.
     */
    private boolean overlaps(CellBounds cell, CellBounds cell2, int minSpacing) {
        if (isRtl(this)) {
            return !((cell.left + minSpacing < cell2.right) || (cell.right - minSpacing > cell2.left));
        } else {
            return !((cell.right + minSpacing < cell2.left) || (cell.left - minSpacing > cell2.right));
        }
    }

    /**
     * Inflates the layout into this view, finds the children, wires both retry buttons and the
     * seek bar listener, and starts in LOADING. The state is set last because setState touches
     * every view found here.
     */
    private void initViews(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.view_time_line_seekbar, this, true);

        retryButton = findViewById(R.id.retry);
        retryButton.setText(LocaleStrings.translate("Retry"));
        retryButton.setOnClickListener((v) -> onRetryClick(v));

        progressBar = findViewById(R.id.progress_bar);
        ProgressBarKt.changeProgressColor(progressBar, R.color.radar_progress_color);
        seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        timeLine = findViewById(R.id.time_line);

        // Invisible sample label that stays in the time line until the first redraw, so the row
        // keeps a label's height before any markers exist.
        TextView placeholder = (TextView) li.inflate(R.layout.view_time_line_item, this, false);
        placeholder.setText("00:00");
        placeholder.setVisibility(INVISIBLE);
        timeLine.addView(placeholder);

        weatherCells = findViewById(R.id.icons);
        // The icon row uses the seek bar's horizontal padding, so both rows share the same side
        // insets.
        weatherCells.setPadding(seekBar.getPaddingLeft(), 0, seekBar.getPaddingRight(), 0);

        weatherProgressBar = findViewById(R.id.weather_progress_bar);
        ProgressBarKt.changeProgressColor(weatherProgressBar, R.color.radar_progress_color);
        weatherProgressBar.setVisibility(GONE);

        weatherRetryButton = findViewById(R.id.weather_retry);
        weatherRetryButton.setText(LocaleStrings.translate("Retry"));
        weatherRetryButton.setOnClickListener((v) -> onWeatherRetryClick(v));

        // Hidden views used only to measure label widths in createCell and computeMarkers; they
        // are never added to the hierarchy.
        labelView = (TextView) li.inflate(R.layout.view_time_line_item, this, false);
        dayLabelView = (TextView) li.inflate(R.layout.view_time_line_day_item, this, false);

        setState(State.LOADING);
    }

    /**
     * Clears the time line and adds one label per cell, tagged with its marker index and clicking
     * back to onClick. A hover label, if any, is added first, and every fixed cell within
     * base_content_margin of it is skipped for this pass. The row stays empty while cells are not
     * computed yet, which also removes the placeholder.
     */
    private void redrawTimeLine() {
        timeLine.removeAllViews();
        if (cells == null || cells.isEmpty()) return;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CellBounds cell1 = null;
        if (pendingMarker != null) {
            cell1 = createCell(pendingMarker);
            TextView button = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
            button.setText(pendingMarker.label);
            ViewCompat.setX(button, cell1.left);
            if (Flags.enabled) button.setBackgroundColor(0x55ff0000);
            timeLine.addView(button);
        }

        int minSpacing = getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        for (int index = 0; index < cells.size(); index++) {
            CellBounds cell2 = cells.get(index);
            if (cell1 != null && overlaps(cell1, cell2, minSpacing)) continue;
            TextView button = (TextView) inflater.inflate(cell2.layoutRes, this, false);
            button.setText(markers.get(index).label);
            button.setTag(index);
            button.setOnClickListener(this);
            ViewCompat.setX(button, cell2.left);
            timeLine.addView(button);
        }
    }

    private void onRetryClick(View view) {
        // Only valid in ERROR. The button stays disabled until setState re-enables it, so repeated
        // taps dispatch only once.
        throwIfFalse(state == State.ERROR, "Invalid state");
        retryButton.setEnabled(false);
        retryEvent.dispatch(null);
    }

    private void onWeatherRetryClick(View view) {
        throwIfFalse(state == State.ERROR_LOADING_WEATHER, "Invalid state");
        weatherRetryButton.setEnabled(false);
        weatherRetryEvent.dispatch(null);
    }

    private void applyProgress(int progress) {
        seekBar.setProgress(progress);
    }

    /**
     * Builds markers and their cells from values, and expects a non-empty list with a highlighted
     * entry. The first, highlighted and last values give markers at fraction 0, at the highlighted
     * value's progress, and at 1. Each of the two gaps gets as many intermediate markers as fit
     * slots of sample label width plus minSpacing: a 250 px gap with 80 px labels and 16 px
     * spacing fits 250 / 96 = 2. Cells are then rebuilt for every marker, anchorIndex is found,
     * and the row is redrawn.
     */
    private void computeMarkers() {
        List<SeekValue> values = this.values;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView anchorButton = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);
        int minSpacing = getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin);

        List<Marker2> markers = new ArrayList<>();
        List<CellBounds> cells = new ArrayList<>();

        SeekValue value = values.get(0);
        markers.add(new Marker2(0, value.label, value, Clock.applyTimeZone(value.time, timeZone)));
        referenceIndex = indexOf(values, new ListUtil.ListMatcher<SeekValue>() {
            @Override
            protected boolean matches() {
                return current.highlighted;
            }
        });
        SeekValue value2 = values.get(referenceIndex);
        value = values.get(values.size() - 1);
        markers.add(new Marker2(value2.progress, value2.label, value2, Clock.applyTimeZone(value2.time, timeZone)));

        markers.add(new Marker2(1, value.label, value, Clock.applyTimeZone(value.time, timeZone)));

        Marker2 marker1 = markers.get(0);
        Marker2 marker2 = markers.get(1);
        Marker2 marker3 = markers.get(2);
        this.markers = markers;

        // A wide sample label fixes the slot width, so the number of intermediate markers does not
        // depend on the actual times.
        labelView.setText("99:99 AM");
        // add more markers to fill the gaps
        labelView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int labelWidth = labelView.getMeasuredWidth();
        int minWidth = labelWidth + minSpacing;
        CellBounds cell1 = createCell(marker1);
        CellBounds cell2 = createCell(marker2);
        int gap12 = Math.round(Math.abs(cell2.left - cell1.right));
        int intervals = gap12 / minWidth;
        if (intervals > 0) {
            addIntermediateMarkers(markers, intervals, marker1, marker2);
        }
        cell2 = createCell(marker2);
        CellBounds cell3 = createCell(marker3);

        int gap23 = Math.round(Math.abs(cell3.left - cell2.right));
        intervals = gap23 / minWidth;
        if (intervals > 0) {
            addIntermediateMarkers(markers, intervals, marker2, marker3);
        }

        cells.clear();
        for (Marker2 marker : markers) {
            cells.add(createCell(marker));
        }

        this.cells = cells;
        // Intermediate markers carry no value, so only a base marker can match here.
        anchorIndex = indexOf(this.markers, new ListUtil.ListMatcher<Marker2>() {
            @Override
            protected boolean matches() {
                return current.value != null && current.value.highlighted;
            }
        });
        redrawTimeLine();
    }

    /**
     * Moves progress to the point under a raw screen touch and tells the listener it was a user
     * change. Touches before the axis start or past its end clamp to an axis end, 0 or the full
     * width, and the two ends swap in right-to-left. Inside the axis, right-to-left measures from
     * the seek bar's right edge and takes the absolute value: bar at screen x 100, width 500,
     * touch at 400 gives 400 - 600 = -200, so 200 px.
     */
    public void seekToTouch(MotionEvent event) {
        int[] pos = new int[2];
        seekBar.getSeekBar().getLocationOnScreen(pos);
        int padding = seekBar.getSeekBar().getPaddingLeft();
        int x = 0;
        if (event.getRawX() <= pos[0] + padding) {
            if (isRtl(this)) {
                x = seekBar.getAxisWidth();
            }
        } else if (event.getRawX() >= pos[0] + seekBar.getAxisWidth()) {
            if (!isRtl(this)) {
                x = seekBar.getAxisWidth();
            }
        } else {
            if (isRtl(this)) {
                pos[0] += seekBar.getSeekBar().getWidth();
            }

            x = Math.round(event.getRawX()) - pos[0];
        }
        int progress = seekBar.pixelToProgress(Math.abs(x));
        seekBar.setProgress(progress);
        if (progressChangeListener != null) {
            progressChangeListener.onProgressChanged(seekBar.getSeekBar(), progress, true);
        }
    }

    public SeekBarWithLabel getSeekBarWithLabel() {
        return seekBar;
    }

    public float getTimeZone() {
        return timeZone;
    }

    public WeatherCellsBar getWeatheCellsBar() {
        return weatherCells;
    }

    /**
     * True only when the weather retry button is shown, has a visible on-screen rectangle, and
     * that rectangle contains the raw touch point.
     */
    public boolean isTouchOnWeatherRetry(MotionEvent event) {
        if (!ViewExtensionsKt.isVisible(weatherRetryButton)) return false;
        Rect rect = new Rect();
        if (!weatherRetryButton.getGlobalVisibleRect(rect)) return false;
        return rect.contains((int)event.getRawX(), (int)event.getRawY());
    }

    /**
     * Only TextView labels take this path. Progress comes from the label's horizontal centre
     * through pixelToProgress, not from its tag, which is only logged. The listener receives both
     * a change call and a stop-tracking call, so a tap acts as a complete seek.
     */
    @Override
    public void onClick(View view) {
        if (!(view instanceof TextView)) return;
        Integer index = (Integer) view.getTag();
        int centerX = (int) ViewCompat.getX(view) + (view.getWidth() / 2);
        int progress = seekBar.pixelToProgress(centerX);
        RadarLog.debug("YoRadar::TimeLineSeekBar", "onClick: picked progress %d for timeline position %d", progress, index.intValue());
        seekBar.setProgress(progress);
        if (progressChangeListener != null) {
            progressChangeListener.onProgressChanged(seekBar.getSeekBar(), progress, true);
            progressChangeListener.onStopTrackingTouch(seekBar.getSeekBar());
        }
    }

    /**
     * Removes all subscribers of both retry signals when the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        retryEvent.removeAll();
        weatherRetryEvent.removeAll();
        super.onDetachedFromWindow();
    }

    /**
     * Markers are computed here, after super has laid out the children, because createCell needs
     * the seek bar's measured axis start and width. pendingLayout is cleared afterwards, so later
     * layouts keep the existing markers.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!pendingLayout && timeLine.getChildCount() == 0) return;
        if (pendingLayout) {
            computeMarkers();
            pendingLayout = false;
        }
    }

    /**
     * Each change first updates the hover label and then reaches the listener with the original
     * fromUser flag.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateHoverMarker(progress);
        if (progressChangeListener != null) {
            progressChangeListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        RadarLog.debug("YoRadar::TimeLineSeekBar", "onStartTrackingTouch: progress=%d", seekBar.getProgress());
        if (progressChangeListener != null) {
            progressChangeListener.onStartTracking(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        RadarLog.debug("YoRadar::TimeLineSeekBar", "onStopTrackingTouch: progress=%d", seekBar.getProgress());
        if (progressChangeListener != null) {
            progressChangeListener.onStopTrackingTouch(seekBar);
        }
    }

    public void showLabel() {
        seekBar.startTracking();
    }

    public void hideLabel() {
        seekBar.stopTracking();
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    /**
     * Negative values throw at once. The value is applied later, posted to the seek bar so it runs
     * on the UI thread after the current work.
     */
    public void setProgress(int progress) {
        if (progress < 0) throw new RuntimeException("Invalid progress value " + progress);
        seekBar.post(() -> applyProgress(progress));
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        progressChangeListener = listener;
    }

    /**
     * Takes effect at the next marker computation, which follows setValues.
     */
    public void setRoundingMode(int value) {
        roundingMode = value;
    }

    /**
     * First hides every view and re-enables both retry buttons, then shows the views of the given
     * state, and stores the state last. LOADING shows the spinner and placeholder icons, and ERROR
     * shows only the retry button. The other three states show the seek bar and the time line,
     * with real icons only in LOADED and placeholders otherwise.
     */
    public void setState(State value) {
        RadarLog.debug("YoRadar::TimeLineSeekBar", "setState: %s", value);

        progressBar.setVisibility(INVISIBLE);
        seekBar.setVisibility(INVISIBLE);
        timeLine.setVisibility(INVISIBLE);
        weatherCells.setVisibility(INVISIBLE);
        weatherProgressBar.setVisibility(GONE);

        retryButton.setEnabled(true);
        retryButton.setVisibility(GONE);
        weatherRetryButton.setEnabled(true);
        weatherRetryButton.setVisibility(GONE);

        switch (value) {
            case LOADING: {
                progressBar.setVisibility(VISIBLE);
                weatherCells.fillPlaceholderCells();
                break;
            }

            case ERROR: {
                retryButton.setVisibility(VISIBLE);
                break;
            }

            default: {
                progressBar.setVisibility(GONE);
                seekBar.setVisibility(VISIBLE);
                timeLine.setVisibility(VISIBLE);
                setVisibleOrInVisible(weatherCells, value == State.LOADED);

                if (value == State.ERROR_LOADING_WEATHER) {
                    // The weather retry button takes the icon row's current height, with its text
                    // fitted to a third of that height.
                    TextLayoutParams fullParams = new FitTextViewParamsBuilder(getContext()).fitTextParams(0, weatherCells.getHeight() / 3, weatherRetryButton.getText().toString(), 0);

                    ViewGroup.LayoutParams params = weatherRetryButton.getLayoutParams();
                    params.height = weatherCells.getHeight();
                    weatherRetryButton.setLayoutParams(params);
                    weatherRetryButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fullParams.textSize);
                    weatherRetryButton.setIncludeFontPadding(false);
                }

                if (value != State.LOADED) weatherCells.fillPlaceholderCells();
                setVisibleOrGone(weatherRetryButton, value == State.ERROR_LOADING_WEATHER);
                setVisibleOrGone(weatherProgressBar, value == State.LOADING_WEATHER);
                break;
            }
        }

        this.state = value;
    }

    /**
     * Read for marker labels at the next computeMarkers and for hover labels.
     */
    public void setTimeZone(float timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Passes the values to the inner seek bar, keeps them for labelling, and leaves marker
     * building to the next layout.
     */
    public void setValues(List<SeekValue> values) {
        seekBar.setValues(values);
        this.values = values;
        pendingLayout = true;
        requestLayout();
    }

    public interface ProgressChangeListener {
        void onStartTracking(SeekBar seekBar);

        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(SeekBar seekBar);
    }
}
