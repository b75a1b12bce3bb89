/*
 * A frame layout that acts as a Checkable by keeping one boolean and repainting its background to
 * match. Checked shows a fixed highlight color and unchecked shows transparent. Both setChecked
 * and toggle update the flag first and then the color, so the state and the visible background
 * stay in step.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableLayout extends FrameLayout implements Checkable {
	
	/**
	 * Starts unchecked, but no background is set until setChecked or toggle is first called.
	 */
	private boolean isChecked = false;
	private static final int HIGHLIGHT_COLOR = 0xffb7d1db;

	private void changeColor(boolean setToChecked) {
		if(setToChecked) {
			setBackgroundColor(HIGHLIGHT_COLOR);
		} else {
			setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
	}


	
	public CheckableLayout(Context context) {
		this(context, null);
	}

	public CheckableLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CheckableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean isChecked() {
		return isChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		isChecked = checked;
		changeColor(checked);
	}

	@Override
	public void toggle() {
		isChecked = !isChecked;
		changeColor(isChecked);
	}

}
