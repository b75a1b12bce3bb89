package app.analytics;

import android.app.Activity;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.distribute.Distribute;

import yo.host.startup.HostModel;

/**
 * App center analytics starter
 */
public final class AppCenterStarter {

	/**
	 * Starts the analytics engine
	 *
	 * @param activity will be used as context
	 */
	public final void start(Activity activity) {
		// Analytics, Crashes and Distribute all start together under one application-wide secret.
		AppCenter.start(activity.getApplication(),
				HostModel.Companion.getUuid(), Analytics.class, Crashes.class, Distribute.class);

		// Runs after AppCenter.start so the Distribute service is already registered.
		Distribute.setEnabled(true);
		Distribute.isEnabled().thenAccept(DistributeListener.INSTANCE);
	}
}
