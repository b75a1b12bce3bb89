/*
 * Picks text sizes and paddings for a clock widget's time and am/pm labels. Width, height and the
 * am/pm flag are set through setters first. pickParams then interpolates the box height and
 * padding from the width and fits both labels through FitTextViewParamsBuilder. When a height is
 * set, it shrinks them by the factor from measureTimeWidth. Every measurement uses one shared
 * TextView.
 */
package yo.widget.clock.measure;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.DebugLog;
import util.DensityUtils;
import yo.app.R;
import yo.widget.WidgetController;

public class ClockTextSizeCalculator {
    private final Context context;
    private final TextView measureView;
    private boolean big;
    private boolean showAmPm;
    private boolean fitText;
    private int width;
    private int height;

    public ClockTextSizeCalculator(Context context) {
        this.context = context;
        this.measureView = new TextView(context);
        this.measureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Measures "99:99" and, when showAmPm is set, "AM" at their fitted sizes and paddings, then
     * adds double_content_margin. amPmParams is read only when showAmPm is true.
     */
    private float measureTimeWidth(TextLayoutParams clockParams, TextLayoutParams amPmParams) {
        TextView measureView = this.measureView;
        int time_width = 0;
        measureView.setPadding(0, clockParams.top, 0, clockParams.bottom);
        measureView.setText("99:99");
        measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) clockParams.textSize);
        measureView.measure(0, 0);
        time_width = time_width + measureView.getMeasuredWidth();
        int spacing = this.context.getResources().getDimensionPixelSize(R.dimen.double_content_margin);
        if (this.showAmPm) {
            measureView.setPadding(0, amPmParams.top, 0, amPmParams.bottom);
            measureView.setText("AM");
            measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) amPmParams.textSize);
            measureView.measure(0, 0);
            time_width = time_width + measureView.getMeasuredWidth();
        }
        if (this.height > time_width + spacing) {
            return 1.0f;
        }
        // Ratio of the stored height to the summed width. Height 300 against 260 + 60 + 40 = 360
        // gives about 0.83.
        float result = ((float) this.height) / ((float) (time_width + spacing));
        return result;
    }

    public ClockViewParams pickParams(int textSizeMin, int textSizeMax, int paddingMin, int paddingMax) {
        int samplingWidth;
        int samplingMin;
        int samplingMax;
        // Widths of 145 dp or more interpolate across the 145–205 dp band, capped at 205 dp. At
        // density 1, width 175 gives factor 0.5, so a 72–104 range yields 88.
        if (this.width > 0) {
            int widthMin = DensityUtils.dpToPxInt(this.context, 145);
            int widthMax = DensityUtils.dpToPxInt(this.context, 205);
            samplingWidth = Math.min(this.width, widthMax);
            samplingMin = widthMin;
            samplingMax = widthMax;
            // Narrower widths use the 110–144 dp band; below 110 dp the factor turns negative and
            // the results fall below the minimums.
            if (this.width < widthMin) {
                samplingMin = DensityUtils.dpToPxInt(this.context, 110);
                samplingMax = DensityUtils.dpToPxInt(this.context, 144);
                samplingWidth = this.width;
            }
            float timeSizeFactor = ((float) (samplingWidth - samplingMin)) / ((float) (samplingMax - samplingMin));
            textSizeMin = (int) (((float) textSizeMin) + (((float) (textSizeMax - textSizeMin)) * timeSizeFactor));
            paddingMin = (int) (((float) paddingMin) + (((float) (paddingMax - paddingMin)) * timeSizeFactor));
        }
        FitTextViewParamsBuilder timeViewBuilder = new FitTextViewParamsBuilder(this.context);
        TextLayoutParams clockParams = timeViewBuilder.fitTextParams(0, textSizeMin, "99:99", paddingMin);
        // The am/pm box is a third of the time text size plus the padding on both sides.
        TextLayoutParams amPmParams = timeViewBuilder.fitTextParams(0, clockParams.textSize / 3 + (2 * paddingMin), "AM", paddingMin);
        int padding;
        if (this.height > 0) {
            float paramsFitKoef = measureTimeWidth(clockParams, amPmParams);
            if (WidgetController.debugLogging) {
                DebugLog.logFormattedTagged("ClockTextSizeCalculator", "pickClockTextParams: width correction %f factor", Float.valueOf(paramsFitKoef));
            }
            padding = paddingMin;
            if (paramsFitKoef < 1.0f) {
                // Text size 88 with factor 0.8 rounds to 70, so the padding grows by 9.
                int textWidth = Math.round(((float) clockParams.textSize) * paramsFitKoef);
                padding += (clockParams.textSize - textWidth) / 2;
                // Same box height with a larger padding, so the fitted glyphs shrink.
                clockParams = timeViewBuilder.fitTextParams(0, textSizeMin, "99:99", padding);
                amPmParams = timeViewBuilder.fitTextParams(0, clockParams.textSize / 3 + (2 * padding), "AM", padding);
            } else {
                padding = paddingMin;
            }
        } else {
            padding = paddingMin;
        }
        if (WidgetController.debugLogging) {
            // timeSize here is the box height passed to the builder, not the fitted text size.
            DebugLog.logFormattedTagged("ClockTextSizeCalculator", "pickClockTextParams: timeSize=%d, padding=%d", Integer.valueOf(textSizeMin), Integer.valueOf(padding));
        }
        return new ClockViewParams(clockParams, amPmParams);
    }

    public void setBig(boolean big) {
        this.big = big;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setShowAmPm(boolean showAmPm) {
        this.showAmPm = showAmPm;
    }

    public void setFitText(boolean fitText) {
        this.fitText = fitText;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
