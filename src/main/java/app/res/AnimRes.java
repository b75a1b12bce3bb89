/*
 * Holds the two animation ids that BaseActivity.showFragmentWithAnimation uses for its fragment
 * changes.
 */
package app.res;

import yo.app.R;

/**
 * Animation resource ids.
 * */
public final class AnimRes {
	public static final int enterAnim = R.anim.fragment_enter;
	public static final int exitAnim = R.anim.fragment_exit;
}
