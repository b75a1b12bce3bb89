/*
 * Holds the flag that BaseActivity reads to decide on the light navigation bar.
 */
package app.res;

import yo.app.R;

/**
 * Boolean resource ids.
 */
public final class BoolRes {
	public static final int useNavBarTheme = R.bool.use_nav_bar_theme;
}
