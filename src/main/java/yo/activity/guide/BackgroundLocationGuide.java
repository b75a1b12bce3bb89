/*
 * Asks for background location permission from users who rely on location in widgets or wallpaper.
 * isBackgroundLocationNeeded decides whether to ask, using a shared show flag and timestamp in
 * GeneralOptions. show starts a LocationPermissionFlow with a remind-later checkbox and stamps the
 * time. The one-shot close listener stores the user's remind choice and finishes the step.
 */
package yo.activity.guide;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;

import yo.host.HostManager;
import yo.host.LocationPermissionFlow;
import yo.host.options.GeneralOptions;

/*
Background permission guide
 */
public class BackgroundLocationGuide extends GuideStep {
	public BackgroundLocationGuide(GuideHost activity) {
		super(activity);
	}

	private LocationPermissionFlow myPopup;

	private EventListener myCloseListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			// If the remind checkbox is left unchecked, the show flag becomes false and
			// isBackgroundLocationNeeded returns false from then on.
			boolean remindLater = myPopup.remindLater;
			GeneralOptions.backgroundLocationGuide.setShow(remindLater);
			myPopup = null;
			if (finished) return;

			finish();
		}
	};

	public static boolean isBackgroundLocationNeeded(Activity activity) {
		if (Build.VERSION.SDK_INT < 29) return false;
		// Once the permission is granted, the guide is not needed, whatever the other conditions
		// below say.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			GeneralOptions.backgroundLocationGuide.setTimestamp(0);
			return false;
		}

		if (!GeneralOptions.backgroundLocationGuide.isShow()) return false;

		long t = Clock.now();
		long v = GeneralOptions.backgroundLocationGuide.getTimestamp();

		if (!Clock.isUnset(v)) {
			// 1000*60*60*48 = 172,800,000 ms, which still fits in an int. A prompt shown at time v
			// blocks any further prompt until now - v reaches this value.
			long period = 1000 * 60 * 60 * 48; // 48 hours
			if (t - v < period) return false;
		}

		boolean widgets = HostManager.getInstance().getWidgetHelper().getFirstWidget() != null;
		boolean hasWallpaper = HostManager.getInstance().hasActivities();
		boolean geoLocation = HostManager.getInstance().getModel().getLocationModel().isEnabled();
		// Needed only when location is enabled and at least one widget or wallpaper activity
		// exists.
		return geoLocation && (hasWallpaper || widgets);
	}

	@Override
	protected void show() {
		myPopup = new LocationPermissionFlow(guideHost.getFragment().getPermissionManager(), 2);
		String appName;
		boolean widget = HostManager.getInstance().getWidgetHelper().getFirstWidget() != null;
		boolean wallpaper = HostManager.getInstance().hasActivities();
		if (widget) {
			appName = LocaleStrings.translate("YoWindow widgets are not able to display your current location.");
		} else if (wallpaper) {
			appName = LocaleStrings.translate("YoWindow Wallpaper is not able to display your current location.");
		} else {
			// isBackgroundLocationNeeded checks these same two conditions, so show should only run
			// after that check returns true.
			throw new IllegalStateException("no wallpaper or widgets found");
		}

		myPopup.setAppName(appName);
		myPopup.setShowRemindCheckbox(true);
		// addOnceListener detaches after the first result, so the close listener runs once for
		// each popup.
		myPopup.resultSignal.addOnceListener(myCloseListener);
		myPopup.start();

		// Stamping the time here starts the 48-hour quiet period that isBackgroundLocationNeeded
		// enforces.
		long t = Clock.now();
		GeneralOptions.backgroundLocationGuide.setTimestamp(t);
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		// On a normal close, the listener has already cleared myPopup. A cancelled step still
		// holds the open popup, so it is released here.
		if (finished && myPopup != null) {
			myPopup.release();
			myPopup = null;
		}
	}
}
