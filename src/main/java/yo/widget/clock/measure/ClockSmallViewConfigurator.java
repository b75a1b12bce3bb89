/*
 * Sizes the text of a small clock widget and writes the results into a ClockSmallView. Callers set
 * the public width, height, big and showControls fields, then call configure. configure picks a
 * target time height from height and big, and fits the time, am/pm and temperature labels to it
 * through a FitTextViewParamsBuilder. When width is positive, measureTotalWidth measures the
 * fitted time and am/pm text on one reused TextView. If they overflow half the width, the time and
 * am/pm labels are refit with a larger padding.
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
import yo.widget.clock.small.ClockSmallView;

/**
 * Builds clock small view parameters.
 */
public final class ClockSmallViewConfigurator {
	private final Context context;
	/**
	 * Reused by every call to measureTotalWidth, so measurements must not overlap.
	 */
	private final TextView timeView;
	/**
	 * Zero height skips the height interpolation in configure, and zero width skips the width
	 * correction.
	 */
	public int height;
	public int width;
	public boolean big;
	public boolean showControls;

	public ClockSmallViewConfigurator(Context context) {
		this.context = context;
		TextView textView = new TextView(context);
		// WRAP_CONTENT, so measure(0, 0) (UNSPECIFIED) reports the natural text width.
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.timeView = textView;
	}

	/**
	 * Returns scale factor to fit total clock at small widget by width.
	 */
	private final float measureTotalWidth(TextLayoutParams textLayoutParams, TextLayoutParams textLayoutParams2) {
		int availableHalfClockWidth;
		if (showControls) {
			// Half the width left after the controls' touch area, less 4 dp. For example, width
			// 400 px, touch width 96 px and density 2 give (400 - 96) / 2 - 8 = 144 px for the
			// time plus the am/pm label.
			availableHalfClockWidth = (width - context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width)) / 2 - DensityUtils.dpToPxInt(context, 4);
		} else {
			availableHalfClockWidth = width / 2 - DensityUtils.dpToPxInt(context, 4);
		}
		int totalWidth;
		int timeWidth;
		int textWidth;
		float scale;
		timeView.setPadding(0, textLayoutParams.top, 0, textLayoutParams.bottom);
		timeView.setText("99:99");
		timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLayoutParams.textSize);
		timeView.measure(0, 0);
		timeWidth = timeView.getMeasuredWidth();
		totalWidth = timeWidth;

		// A null am/pm param means only the time width is counted.
		if (textLayoutParams2 != null) {
			timeView.setPadding(0, textLayoutParams2.top, 0, textLayoutParams2.bottom);
			timeView.setText("AM");
			timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLayoutParams2.textSize);
			timeView.measure(0, 0);
			textWidth = timeView.getMeasuredWidth();
			totalWidth = totalWidth + textWidth;
		}
		scale = 1.0f;
		// The factor only ever shrinks. With 144 px available and 180 px measured it is 0.8; text
		// that already fits keeps 1.0.
		if (availableHalfClockWidth < totalWidth) {
			scale = (float) availableHalfClockWidth / totalWidth;
		}
		return scale;
	}

	public final void configure(ClockSmallView clockView) {
		if (WidgetController.debugLogging) {
			DebugLog.logTagged("ClockSmallViewConfigurator", "configure: w=" + this.width + ", h=" + this.height + ", big=" + this.big + ", ctrl=" + this.showControls);
		}
		FitTextViewParamsBuilder paramsBuilder = new FitTextViewParamsBuilder(this.context);
		String timeString = "99:99";
		if (clockView.isAmpmVisible()) {
			timeString = "99:99" + "а" + "м";
		}
		int clockPadding = DensityUtils.dpToPxInt(this.context, 1);
		int minHeight = DensityUtils.dpToPxInt(this.context, 40);
		int maxHeight = DensityUtils.dpToPxInt(this.context, 71);
		int minWidth = DensityUtils.dpToPxInt(this.context, 16);
		int maxWidth = DensityUtils.dpToPxInt(this.context, 20);
		// With a known height, the time glyph height moves linearly from minWidth to maxWidth as
		// height goes from minHeight to maxHeight. At density 1 and height 55, 16 + (int)(4 * 15 /
		// 31f) gives 17. Nothing clamps, so heights outside the range extrapolate.
		if (this.height > 0) {
			// For big widgets minWidth equals maxWidth (37 dp), so the interpolation adds nothing.
			if (this.big) {
				clockPadding = DensityUtils.dpToPxInt(this.context, 5);
				minHeight = DensityUtils.dpToPxInt(this.context, 72);
				maxHeight = this.height;
				minWidth = DensityUtils.dpToPxInt(this.context, 37);
				maxWidth = DensityUtils.dpToPxInt(this.context, 37);
			}
			minWidth += (int)((maxWidth - minWidth) * ((float)(this.height - minHeight) / (maxHeight - minHeight)));
		}
		// Box height for the time label: the glyph height plus the padding above and below.
		int timeHeight = minWidth + 2 * clockPadding;
		TextLayoutParams timeParams = paramsBuilder.fitTextParams(0, timeHeight, timeString, clockPadding);
		clockView.setTimeViewParams(timeParams);
		if (clockView.isAmpmVisible()) {
			TextLayoutParams textParams = clockView.getTimeViewParams();
			if (textParams != null) {
				// The am/pm box is a third of the fitted time text size plus both paddings.
				clockView.setAmpmViewParams(paramsBuilder.fitTextParams(0, textParams.textSize / 3 + 2 * clockPadding, "AM", clockPadding));
			}
		}
		TextLayoutParams textParams = clockView.getTimeViewParams();
		if (textParams == null) {
			throw new IllegalStateException("Required value was null.");
		}
		boolean w = false;
		if (this.width > 0) {
			w = true;
		}
		if (w) {
			float paramsFitKoef = measureTotalWidth(textParams, clockView.getAmpmViewParams());
			if (WidgetController.debugLogging) {
				DebugLog.logFormattedTagged("ClockTextSizeCalculator", "configure: width correction %f factor", Float.valueOf(paramsFitKoef));
			}
			if (paramsFitKoef < 1.0f) {
				int fittedTextSize = Math.round(paramsFitKoef * textParams.textSize);
				// Padding grows by half the text size lost while the box stays timeHeight, which
				// makes fitTextParams pick a smaller size. Text size 60 with factor 0.8 gives 48
				// and a padding of 2 + 6 = 8.
				int fittedPadding = clockPadding + (textParams.textSize - fittedTextSize) / 2;
				TextLayoutParams fittedTimeParams = paramsBuilder.fitTextParams(0, timeHeight, "99:99", fittedPadding);
				clockView.setAmpmViewParams(paramsBuilder.fitTextParams(0, fittedPadding * 2 + fittedTimeParams.textSize / 3, "AM", fittedPadding));
				clockView.setTimeViewParams(fittedTimeParams);
			}
		}
		String testTemperatureString = "+00";
		// The temperature is fitted to the same box as the time, with a padding of one eighth of
		// its height.
		clockView.setTemperatureViewParams(paramsBuilder.fitTextParams(0, timeHeight, testTemperatureString, timeHeight / 8));
	}

}
