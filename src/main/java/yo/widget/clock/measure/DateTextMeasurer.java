/*
 * Measures the natural single-line width of a text at a set pixel size, using one reused TextView.
 * textSize must be set before measureTextWidth, and it stays in effect for later calls.
 */
package yo.widget.clock.measure;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public final class DateTextMeasurer {
	private final TextView measureView;
	public int textSize;

	public DateTextMeasurer(Context context) {
		TextView textView = new TextView(context);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.CENTER);
		this.measureView = textView;
	}

	private final TextView layoutText(CharSequence text) {
		TextView view = this.measureView;
		view.setText(text);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)this.textSize);
		// UNSPECIFIED for both dimensions, so the width is never constrained.
		view.measure(0, 0);
		return view;
	}

	public final int measureTextWidth(CharSequence text) {
		return this.layoutText(text).getMeasuredWidth();
	}
}
