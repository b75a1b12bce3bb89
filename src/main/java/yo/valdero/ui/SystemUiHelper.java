/*
 * Switches an activity between fullscreen and normal display by API level. Version 19 and later
 * use immersive-sticky system-UI flags on the decor view, 16 to 18 use the older system-UI flags,
 * and below 16 only the window's fullscreen flag changes.
 */
package yo.valdero.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class SystemUiHelper {

	@SuppressWarnings("deprecation")
	public static void setFullscreen(Activity context, ViewGroup decorView, boolean fullscreen, boolean hideNavigationBar) {
		int apiVersion = Build.VERSION.SDK_INT;
		if (apiVersion >= 19) {
			setFullscreenApi19(decorView, fullscreen, hideNavigationBar);
		}
		else {
			int newUiVisibility = 0;
			if (fullscreen) {
				if (apiVersion < 16) {
					context.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				else {
					newUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN;
					if (hideNavigationBar) {
						newUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
					}
				}
			}
			else {
				if (apiVersion < 16) {
					context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				}
			}
			// On 16 to 18 this also runs when fullscreen is false, writing 0 to clear flags set
			// earlier.
			if (apiVersion >= 16) {
				decorView.setSystemUiVisibility(newUiVisibility);
			}
		}
	}

	@TargetApi(19)
	private static void setFullscreenApi19(ViewGroup decorView, boolean fullscreen, boolean hideNavigationBar) {
		int newUiVisibility = 0;

		if (fullscreen) {
			// Immersive sticky lets a swipe reveal the bars briefly without dropping the flags.
			// The layout flags let content lie behind the bars so it doesn't shift when they
			// appear.
			newUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			if (hideNavigationBar) {
				newUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			}
		}
		decorView.setSystemUiVisibility(newUiVisibility);
	}

}
