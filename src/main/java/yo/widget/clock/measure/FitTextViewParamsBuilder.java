/*
 * Finds a whole pixel text size whose glyph bounds fit a box of the given height less the padding
 * on both sides. It returns that size with top and bottom offsets that cut the TextView's extra
 * font space, so the glyphs sit at the padding. fitTextParams stores the inputs and runs
 * computeParams. computeParams first steps the size with Paint.getTextBounds, then steps down one
 * pixel at a time while the glyph height, or the measured width when width is positive, is too
 * large. The TextView is shared across calls.
 */
package yo.widget.clock.measure;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.DebugLog;
import yo.widget.WidgetController;

public final class FitTextViewParamsBuilder {
	private final TextView measureView;
	public int padding;
	public int height;
	public int width;
	public String text;

	public FitTextViewParamsBuilder(Context context) {
		TextView textView = new TextView(context);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.measureView = textView;
		this.text = "";
	}

	private final TextLayoutParams computeParams() {
		if (WidgetController.debugLogging) {
			DebugLog.logTagged("FitTextViewParamsBuilder", "build: w=" + this.width + ", h=" + this.height + ", t=" + this.text + ", vp=" + this.padding);
		}
		Paint paint = new Paint();
		Rect textBounds = new Rect();
		// Height must exceed the padding and be positive, or it throws. A padding above half the
		// height leaves maxHeight negative, and the loops treat that as zero.
		if (this.height > this.padding) {
			if (this.height > 0) {
				int maxHeight = this.height - (this.padding * 2);
				// Probing starts at half the box. Height 100 with padding 10 gives maxHeight 80
				// and a first probe of 50.
				int probeTextSize = this.height / 2;
				paint.setTextSize((float)probeTextSize);
				String text = this.text;
				paint.getTextBounds(text, 0, text.length(), textBounds);
				Rect lastTextBounds = new Rect(textBounds);
				// textSize trails probeTextSize by one step and matches lastTextBounds
				int textSize = probeTextSize;
				// The grow loop stops at the first size whose bounds reach maxHeight and keeps the
				// size one below it, unless the starting size already matches exactly.
				if (textBounds.height() <= Math.max(maxHeight, 0)) {
					while (textBounds.height() < Math.max(maxHeight, 0)) {
						lastTextBounds.set(textBounds);
						int nextTextSize = probeTextSize + 1;
						paint.setTextSize((float)nextTextSize);
						paint.getTextBounds(text, 0, text.length(), textBounds);
						// A cap of 100000 ends the loop if the bounds never reach maxHeight.
						if ((probeTextSize < 100000 ? 1 : 0) == 0) {
							throw new IllegalStateException("Check failed.");
						}
						textSize = probeTextSize;
						probeTextSize = nextTextSize;
					}
				} else {
					// The shrink loop ends with textSize one above the first fitting size, and
					// lastTextBounds from that size. The measured-height check below then steps it
					// down further.
					while (textBounds.height() > Math.max(maxHeight, 0)) {
						lastTextBounds.set(textBounds);
						int nextTextSize = probeTextSize - 1;
						paint.setTextSize((float)nextTextSize);
						paint.getTextBounds(text, 0, text.length(), textBounds);
						if (probeTextSize <= 0) {
							DebugLog.logSevere("error");
						}
						if ((probeTextSize > 0 ? 1 : 0) == 0) {
							throw new IllegalStateException("Check failed.");
						}
						textSize = probeTextSize;
						probeTextSize = nextTextSize;
					}
				}
				if (WidgetController.debugLogging) {
					DebugLog.logTagged("FitTextViewParamsBuilder", "build: getTextBounds - textSize=" + textSize + ", bounds=" + lastTextBounds);
				}
				this.measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)textSize);
				this.measureView.setText(this.text);
				this.measureView.measure(0, 0);
				textBounds = lastTextBounds;
				int padding = this.padding;
				// Baseline plus the negative bounds.top gives the distance from the view's top to
				// the glyph top.
				int measuredTop = this.measureView.getBaseline() + textBounds.top;
				// Distance from the glyph bottom to the view's bottom.
				int underline = this.measureView.getMeasuredHeight() - (this.measureView.getBaseline() + textBounds.bottom);
				// This reduces to lastTextBounds.bottom - top, the glyph height at textSize.
				int measuredTextHeight = this.measureView.getMeasuredHeight() - measuredTop - underline;
				if (measuredTextHeight > maxHeight) {
					while (measuredTextHeight > maxHeight) {
						textSize -= 1;
						paint.setTextSize((float)textSize);
						paint.getTextBounds(text, 0, text.length(), textBounds);
						this.measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)textSize);
						this.measureView.measure(0, 0);
						measuredTop = this.measureView.getBaseline() + textBounds.top;
						underline = this.measureView.getMeasuredHeight() - (this.measureView.getBaseline() + textBounds.bottom);
						// Inside the loop the padding on both sides is also subtracted before
						// comparing with maxHeight.
						measuredTextHeight = this.measureView.getMeasuredHeight() - measuredTop - underline - (this.padding * 2);
						if ((textSize > 0 ? 1 : 0) == 0) {
							throw new IllegalStateException("Check failed.");
						}
					}
					if (WidgetController.debugLogging) {
						DebugLog.logTagged("FitTextViewParamsBuilder", "build: after TextView.measuredHeight check - textSize=" + textSize + ", bounds=" + textBounds);
						DebugLog.logTagged("FitTextViewParamsBuilder", "build: after TextView h=" + this.measureView.getMeasuredHeight() + ", w=" + this.measureView.getMeasuredWidth() + ", bl=" + this.measureView.getBaseline());
					}
				}
				int measuredTextWidth = this.measureView.getMeasuredWidth();
				// The width limit applies only when width is positive.
				if (this.width > 0) {
					if (measuredTextWidth > this.width) {
						while (measuredTextWidth > this.width) {
							textSize -= 1;
							paint.setTextSize((float)textSize);
							paint.getTextBounds(text, 0, text.length(), textBounds);
							this.measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)textSize);
							this.measureView.measure(0, 0);
							measuredTop = this.measureView.getBaseline() + textBounds.top;
							underline = this.measureView.getMeasuredHeight() - (this.measureView.getBaseline() + textBounds.bottom);
							measuredTextWidth = this.measureView.getMeasuredWidth();
							this.measureView.getMeasuredHeight();
							if ((textSize > 0 ? 1 : 0) == 0) {
								throw new IllegalStateException("Check failed.");
							}
						}
						if (WidgetController.debugLogging) {
							DebugLog.logTagged("FitTextViewParamsBuilder", "build: after TextView.measuredWidth check - textSize=" + textSize + ", bounds=" + textBounds);
							DebugLog.logTagged("FitTextViewParamsBuilder", "build: after TextView h=" + this.measureView.getMeasuredHeight() + ", w=" + this.measureView.getMeasuredWidth() + ", bl=" + this.measureView.getBaseline());
						}
					}
				}

				// Both offsets are padding minus the extra space. Baseline 80, bounds.top -60 and
				// padding 5 give top 5 - 20 = -15, which pulls the glyph top to 5 px below the box
				// top.
				measuredTop = -measuredTop + padding;
				measuredTextHeight = -underline + padding;
				TextLayoutParams params = new TextLayoutParams();
				params.top = measuredTop;
				params.textSize = textSize;
				params.bottom = measuredTextHeight;
				return params;
			} else {
				String message = "Height holds incorrect value " + this.height;
				throw new IllegalStateException(message.toString());
			}
		} else {
			String message =  "Padding " + this.padding + " is greater than height " + this.height;
			throw new IllegalStateException(message.toString());
		}
	}

	public final TextLayoutParams fitTextParams(int width, int height, String text, int padding) {
		this.width = width;
		this.height = height;
		this.text = text;
		this.padding = padding;
		return this.computeParams();
	}
}
