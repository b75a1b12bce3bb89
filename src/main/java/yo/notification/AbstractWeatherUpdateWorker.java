package yo.notification;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.core.DebugLog;
import app.weather.current.WeatherLoadTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import yo.host.HostManager;
import yo.lib.mp.model.location.LocationSelector;

/**
 * A worker that brings fresh weather for a location before a notification looks at it: once the
 * host has loaded it asks shouldRunWork, then doOnStartWork requests the weather, and the work
 * succeeds when the current weather and the forecast have loaded, or fails on an error. A work
 * that should not run fails at once, so the work chained after it does not run.
 */
public abstract class AbstractWeatherUpdateWorker extends ListenableWorker {
    private final String tag;
    private CallbackToFutureAdapter.Completer<Result> completer;
    private int pendingLoads;
    private boolean failed;

    protected AbstractWeatherUpdateWorker(String tag, Context context, WorkerParameters params) {
        super(context, params);
        this.tag = tag;
    }

    @Override
    public ListenableFuture<Result> startWork() {
        ListenableFuture<Result> future = CallbackToFutureAdapter.getFuture(completer -> {
            this.completer = completer;
            HostManager.getInstance().requestLoadWithCallback(this::onHostReady);
            return tag;
        });
        future.addListener(() -> onFinished(future), ContextCompat.getMainExecutor(getApplicationContext()));
        return future;
    }

    private void onHostReady() {
        DebugLog.logTagged(tag, "onHostReady");
        if (!shouldRunWork()) {
            completer.set(Result.failure());
            return;
        }
        doOnStartWork();
    }

    /**
     * Loads the location's current weather and forecast; the work ends when both have finished.
     */
    protected void requestWeather(LocationSelector location) {
        WeatherLoadTask current = location.observer.currentTasks.loadWeather(false);
        WeatherLoadTask forecast = location.observer.forecastTasks.loadWeather(false);
        pendingLoads = 2;
        watch(current);
        watch(forecast);
    }

    private void watch(Task2 task) {
        if (task == null || task.isFinished()) {
            onLoadFinished(task);
            return;
        }
        task.onFinishSignal.addOnceListener(new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                onLoadFinished(task);
            }
        });
        if (!task.isStarted()) task.start();
    }

    private void onLoadFinished(Task2 task) {
        if (task != null && task.getError() != null) failed = true;
        pendingLoads--;
        if (pendingLoads > 0) return;
        DebugLog.logTagged(tag, "weather loaded, failed=" + failed);
        completer.set(failed ? Result.failure() : Result.success());
    }

    protected abstract boolean shouldRunWork();

    protected abstract void doOnStartWork();

    protected abstract void onFinished(ListenableFuture<Result> future);
}
