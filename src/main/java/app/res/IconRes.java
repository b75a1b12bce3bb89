/*
 * Gives names to the launcher icon and logo mipmap resource ids.
 */
package app.res;

import yo.app.R;

/**
 * Icon resource ids.
 * */
public final class IconRes {
	public static final int launcherIcon = R.mipmap.ic_launcher;
	public static final int appLogo = R.mipmap.logotype;
}
