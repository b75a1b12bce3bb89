/*
 * Periodic job that first loads weather for the notifier's home location, then runs the notifier's
 * check, but only after a successful load. It is skipped when the option is off.
 */
package yo.notification.temperatureleap;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import yo.host.HostManager;
import yo.notification.AbstractWeatherUpdateWorker;
import yo.notification.NotificationFutures;

/**
 * The periodic temperature change check: fresh weather for the home location, then the check.
 */
public final class TemperatureLeapWorker extends AbstractWeatherUpdateWorker {
    public TemperatureLeapWorker(Context context, WorkerParameters params) {
        super(TemperatureLeapNotifier.TAG, context, params);
    }

    private TemperatureLeapNotifier getNotifier() {
        return HostManager.getInstance().getTemperatureLeapNotifier();
    }

    @Override
    protected boolean shouldRunWork() {
        // Rechecked at run time, since the option may have been turned off after the job was
        // scheduled.
        return getNotifier().isEnabled();
    }

    @Override
    protected void doOnStartWork() {
        requestWeather(getNotifier().getLocation());
    }

    @Override
    protected void onFinished(ListenableFuture<ListenableWorker.Result> future) {
        // A cancelled future is treated as no result, so the check does not run on stale weather.
        ListenableWorker.Result result = future.isCancelled() ? null : NotificationFutures.getResult(future);
        if (ListenableWorker.Result.success().equals(result)) {
            getNotifier().check();
        }
    }
}
