/*
 * Application class that starts the host in every process except one whose name contains
 * ":Metrica". onCreate finds its own process name by matching its pid among the running processes.
 * It also supplies the WorkManager configuration and installs MultiDex after the base context is
 * attached. Configuration changes are forwarded to the host only once its instance exists.
 */
package yo.host;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import java.util.Iterator;
import java.util.List;

import yo.host.worker.WorkConfigProvider;

public class YoWindowApplication extends Application implements androidx.work.Configuration.Provider {

	/**
	 * Returns null when the running-process list is null or has no entry with this pid. onCreate
	 * then treats the process as not ":Metrica" and starts the host.
	 */
	private String getCurrentProcessName() {
		int pid = android.os.Process.myPid();
		String processName = null;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List l = am.getRunningAppProcesses();
		if (l != null) {
			Iterator i = l.iterator();
			while (i.hasNext()) {
				ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());

				if (info.pid == pid) {
					processName = info.processName;
					break;
				}
			}
		}
		return processName;
	}

	@Override
	public androidx.work.Configuration getWorkManagerConfiguration() {
		return WorkConfigProvider.createWorkConfiguration();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!HostManager.isInstanceCreated()) return;
		HostManager.getInstance().onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		String processName = getCurrentProcessName();
        boolean isMetricaService = processName != null && processName.contains(":Metrica");
        if (!isMetricaService)
            HostManager.start(this);
	}

}
