/*
 * A started service: each start command asks the host's widget helper to update widgets, and the
 * service returns START_STICKY so the system may recreate it after killing it. onBind returns
 * null, so it cannot be bound.
 */
package yo.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.DebugLog;

import yo.host.HostManager;

public class WidgetUpdateService extends Service {

    @Override
    public void onDestroy() {
        DebugLog.logDebug("WidgetUpdateService.onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logDebug("WidgetUpdateService.onStartCommand(), startId=" + startId);
        HostManager.getInstance().getWidgetHelper().update();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
