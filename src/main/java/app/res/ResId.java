package app.res;

import yo.app.R;

/**
 * Ids of the views the app's own views and activities look up.
 */
public final class ResId {
	public static final int toolbar = R.id.toolbar;
	public static final int container = R.id.container;
	public static final int propertyView = R.id.propertyView;
	public static final int radioButton = R.id.radioButton;
	public static final int title = R.id.title;
	public static final int summary = R.id.summary;
	public static final int toggle = R.id.toggle;
}
