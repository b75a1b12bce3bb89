/*
 * Static helpers that turn common view setters into RemoteViews calls. Most name a view method and
 * pass one int or a size with a unit, and some calls are chosen or skipped by the running API
 * level.
 */
package yo.widget.remote;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

public class RemoteViewsHelper {
	public static void setAlpha(RemoteViews views, int viewId, int alpha) {
			// Below API 16 the alpha goes to the view's "setAlpha" method. From 16 on it goes to
			// "setImageAlpha", so the target view must offer the method chosen for that level.
			if (Build.VERSION.SDK_INT < 16) {
				views.setInt(viewId, "setAlpha", alpha);
			} else {
				views.setInt(viewId, "setImageAlpha", alpha);
			}
	}
	
	public static void setBackgroundColor(RemoteViews views, int viewId, int color) {
		applyIntMethod(views, viewId, "setBackgroundColor", color);
	}
	
	public static void setBackgroundResource(RemoteViews views, int viewId, int resourceId) {
		applyIntMethod(views, viewId, "setBackgroundResource", resourceId);
	}
	
	public static void setColorFilter(RemoteViews views, int viewId, int color) {
		applyIntMethod(views, viewId, "setColorFilter", color);
	}
	
	/**
	 * Shared path for the single-int setters: RemoteViews records the method name and value and
	 * calls that method on the view with this id when the views are applied.
	 */
	private static void applyIntMethod(RemoteViews views, int viewId, String methodName, int value) {
		views.setInt(viewId, methodName, value);
	}

	/** Equivalent to calling TextView.setTextSize */
	public static void setTextSizePx(RemoteViews views, int viewId, int sizePx) {
		// Below API 16 nothing is set, and the text keeps the size from its layout.
		if(Build.VERSION.SDK_INT > 15){
			/* API level 16. */
			views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, sizePx);
		}
	}
	
	/** Equivalent to calling TextView.setTextSize */
	public static void setTextSizeSp(RemoteViews views, int viewId, int sizeSp) {
		views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, sizeSp);
	}

	/** Equivalent to calling TextView.setTextSize */
	public static void setTextSizeDp(RemoteViews views, int viewId, int sizeDp) {
		// Same guard as setTextSizePx: below API 16 the size is left unchanged.
		if(Build.VERSION.SDK_INT > 15){
			/* API level 16. */
			views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, sizeDp);
		}
	}

	public static void setVisibility(RemoteViews remoteViews, int viewId, boolean isVisible) {
		remoteViews.setViewVisibility(viewId, isVisible ? View.VISIBLE : View.GONE);
	}
}
