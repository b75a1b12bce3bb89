package app.res;

import yo.app.R;

/**
 * The attributes of the app's own property views.
 */
public final class StyleRes {
	public static final int[] ViewStyleable = R.styleable.ViewStyleable;
	public static final int checked = R.styleable.ViewStyleable_checked;
	public static final int summaryVisible = R.styleable.ViewStyleable_summaryVisible;
}
