/*
 * Despite the class name, each constant is a layout resource id, not a view id.
 */
package app.res;

import yo.app.R;

/**
 * View ids used in code.
 **/
public final class ViewIds {

	public static final int contentLayout = R.layout.content;
	public static final int toolbarLayout = R.layout.toolbar;
	public static final int fragmentLayout = R.layout.fragment_container;
	public static final int splashLayout = R.layout.splash_layout;
}
