/*
 * Task that CheckAlarmReceiver passes to the host; when run, it gets the rain notification
 * controller from the host singleton and calls its onAutomaticCheckAlarm.
 */
package yo.notification.rain;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Task2;

import yo.host.HostManager;

public final class RainCheckTask implements Task2 {
    RainCheckTask() {
    }

    @Override // rs.lib.mp.Task2
    public void run() {
        HostManager hostManager = HostManager.getInstance();
        Intrinsics.checkNotNullExpressionValue(hostManager, "Host.geti()");
        RainNotificationController rainNotifier = hostManager.getRainNotifier();
        rainNotifier.onAutomaticCheckAlarm();
    }
}
