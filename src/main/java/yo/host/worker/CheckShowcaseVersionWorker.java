/*
 * Forces a version check of the landscape showcase on a schedule and, after a successful load,
 * decides whether to enqueue CheckNewLandscapesWorker. startWork creates a future whose completer
 * passes through runOnMainThread, which waits for the host to load and then calls checkForUpdates.
 * That stores a LoadShowcaseTask in showcaseTask and finishes in doCheckForUpdatesTask, which
 * clears the field and sets success or retry. Cancelling the future cancels the stored task
 * through onWorkerCancelled.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import app.core.DebugLog;

import rs.lib.mp.Flags;
import rs.lib.mp.x.Event;
import rs.lib.mp.time.Clock;
import rs.lib.util.CommonUtils;

import yo.host.HostManager;
import yo.host.options.GeneralOptions;
import yo.lib.model.landscape.LoadShowcaseTask;
import yo.lib.model.repository.YoRepository;

public class CheckShowcaseVersionWorker extends ListenableWorker {
    private LoadShowcaseTask showcaseTask;

    public CheckShowcaseVersionWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void checkForUpdates(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        DebugLog.logTagged("CheckShowcaseVersionWorker", "checkForUpdates: ...");
        // A task still stored means an earlier run has not finished; throwIfFalse flags it, and if
        // that returns, the run completes with success without starting another load.
        CommonUtils.throwIfFalse(showcaseTask == null, "Task is already running");
        if (showcaseTask != null) {
            completer.set(ListenableWorker.Result.success());
            return;
        }
        showcaseTask = YoRepository.INSTANCE.getShowcaseRepository().requestLoadShowcaseTask();
        showcaseTask.setForceVersionCheck(true);
        // The listener is attached before the start check, because the repository may hand back a
        // task that is already running and then start is skipped.
        showcaseTask.onFinishSignal.addOnceListener(event -> doCheckForUpdatesTask(completer, event));

        if (!showcaseTask.isRunning()) showcaseTask.start();

    }

    public static void enqueue(Context context) {
        DebugLog.logTagged("CheckShowcaseVersionWorker", "enqueue");
        // The period is 25 hours normally, or 60 minutes with verbose logging; the work waits for
        // a connected network, and KEEP leaves an already scheduled "showcase" period in place.
        long duration = Flags.verboseLogEnabled ? 60 : 25;
        TimeUnit units = Flags.verboseLogEnabled ? TimeUnit.MINUTES : TimeUnit.HOURS;

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, duration, units)
                .addTag("showcase")
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("showcase", ExistingPeriodicWorkPolicy.KEEP, work);
    }

    public static void enqueueDelayed(long delayMillis, Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .build();
        // REPLACE drops pending work under the "showcase" unique name in favour of this one-time
        // run after delayMillis.
        workManager.beginUniqueWork("showcase", ExistingWorkPolicy.REPLACE, request).enqueue();
    }


    private void doCheckForUpdatesTask(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer, Event event) {
        CommonUtils.throwIfNull(showcaseTask, "task is null");
        LoadShowcaseTask task = showcaseTask;
        if (task == null) return;
        showcaseTask = null;
        // A cancelled task ends the run without setting a result.
        if (task.isCancelled()) return;
        DebugLog.logTagged("CheckShowcaseVersionWorker", "doCheckForUpdates: finished task.getError()...\n" + task.getError());

        if (task.getError() != null) {
            // Any load error completes with Result.retry() and skips the landscape check.
            completer.set(ListenableWorker.Result.retry());
            return;
        }

        maybeScheduleLandscapeCheck();
        completer.set(ListenableWorker.Result.success());
    }


    private void runCheck(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        checkForUpdates(completer);
    }

    private Object runOnMainThread(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        HostManager.getInstance().requestLoadWithCallback(() -> runCheck(completer));
        return this;
    }

    private void onFutureDone(ListenableFuture<Result> future) {
        if (future.isCancelled()) onWorkerCancelled();
    }

    private void onWorkerCancelled() {
        DebugLog.logTagged("CheckShowcaseVersionWorker", "onWorkerCancel");
        if (showcaseTask == null) return;
        showcaseTask.cancel();
        showcaseTask = null;

    }

    /**
     * Returns early while a notification is already pending. On the first call the stored time is
     * 0, so with now T it becomes T + checkIntervalMs and t < checkTime returns without
     * enqueueing. Verbose logging or an install version code below 644 sets checkTime to now, so
     * those cases enqueue after every successful check.
     */
    private void maybeScheduleLandscapeCheck() {
        if (GeneralOptions.getBooleanPref("new_landscapes_notification_pending", false)) return;
        long t = Clock.now();
        long checkTime = GeneralOptions.getLongPref("new_landscapes_check_gmt", 0);
        if (checkTime == 0) {
            checkTime = t + GeneralOptions.checkIntervalMs;
            GeneralOptions.setLongPref("new_landscapes_check_gmt", checkTime);
        }

        if (Flags.verboseLogEnabled || GeneralOptions.getInstallVersionCode() < 644) {
            checkTime = t;
        }

        if (t < checkTime) return;

        CheckNewLandscapesWorker.enqueue(getApplicationContext());
    }


    @Override
    public ListenableFuture<Result> startWork() {
        DebugLog.logTagged("CheckShowcaseVersionWorker", "startWork");
        // The completer is handed to runOnMainThread, and the main-thread listener turns a
        // cancelled future into a cancel of showcaseTask.
        ListenableFuture<Result> future = CallbackToFutureAdapter.getFuture(CheckShowcaseVersionWorker.this::attachCompleter);
        future.addListener(() -> onFutureDone(future), MainThreadExecutor.Companion.getInstance());
        return future;
    }


    public Object attachCompleter(CallbackToFutureAdapter.Completer<Result> completer) {
        runOnMainThread(completer);
        return this;
    }
}
