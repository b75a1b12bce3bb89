/*
 * Singleton callback that, only when the current random landscape has been seen, switches to
 * another landscape and asks for the next download worker with zero delay.
 */
package yo.app.debug;

import kotlin.jvm.functions.Function0;

import yo.host.HostManager;
import yo.host.RandomLandscapeScheduler;

final class ClearDebugAction implements Function0 {
    static final ClearDebugAction INSTANCE = new ClearDebugAction();

    private ClearDebugAction() {
    }

    @Override
    public final Object invoke() {
        RandomLandscapeScheduler scheduler = HostManager.getInstance().getSessionHelper().getRandomLocations();
        if (scheduler.isCurrentSeen()) {
            scheduler.switchLandscape();
            scheduler.scheduleNextDownloadWorker(0L);
        }
        return null;
    }
}
