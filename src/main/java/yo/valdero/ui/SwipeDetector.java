/*
 * Holds the thresholds for recognising swipes: a touch slop of twice the platform value and a
 * minimum distance of 2 millimetres, converted to pixels for the current screen.
 */
package yo.valdero.ui;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ViewConfiguration;

public class SwipeDetector {

	public static interface Listener {

	}

	public static class NoOpListener implements Listener {

	}

	private final Listener listener;
	private final Handler handler;

	private int minDistance;
	private int touchSlop;

	private int pointerCount = 0;

	private boolean enabled;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public SwipeDetector(Context context, Listener listener) {
		this(context, listener, null);
	}

	public SwipeDetector(Context context, Listener listener, Handler handler) {
		this.listener = listener;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;

		// COMPLEX_UNIT_MM converts using the display's density, so 2 mm is about the same physical
		// length on any screen.
		minDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 2, context.getResources().getDisplayMetrics());
		this.handler = handler;

		// enabled when targeting API level 23 or newer
		if (context.getApplicationInfo().targetSdkVersion > 22) {
			// Otherwise enabled stays false until setEnabled is called.
			setEnabled(true);
		}
	}

}
