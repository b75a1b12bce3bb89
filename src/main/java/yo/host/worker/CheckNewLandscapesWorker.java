/*
 * Checks whether the landscape showcase holds groups or landscapes marked new but not yet
 * notified, and if so records a pending new-landscapes notification. startWork wraps the run in a
 * CallbackToFutureAdapter future whose completer is handed to scheduleStart, which waits for the
 * host to load. startTask then stores the completer and starts a BackgroundTask that posts a
 * showcase read task, and when that read finishes, checkNewLandscapes sets the result. completer
 * and runningTask are shared across these steps, and cancelling the future cancels runningTask.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;

import rs.lib.mp.Analytics2;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.x.Event;
import rs.lib.mp.support.BackgroundTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Clock;

import storage.res.landscape.remote.paths.ShortIdCodec;

import yo.host.HostManager;
import yo.host.options.GeneralOptions;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.api.showcase.model.GroupModel;
import yo.lib.model.landscape.api.showcase.model.LocalGroupModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel;
import yo.lib.model.repository.YoRepository;

public class CheckNewLandscapesWorker extends ListenableWorker {
    /**
     * Set by startTask before any work begins; each path of checkNewLandscapes sets the result
     * through it.
     */
    private CallbackToFutureAdapter.Completer<Result> completer;
    private Task2 runningTask;

    public CheckNewLandscapesWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    private void checkNewLandscapes() {
        ShowcaseModel showcaseModel = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();
        long t = System.currentTimeMillis();
        // Completes the work future with failure when the showcase isn't loaded.
        if (!showcaseModel.isLoaded()) {
            completer.set(ListenableWorker.Result.failure());
            return;
        }
        boolean hasNew = false;

        for (int i = 0; i < showcaseModel.getGroups().size(); i++) {
            GroupModel groupModel = showcaseModel.getGroups().get(i);
            LocalGroupModel localModel = groupModel.getLocalModel();
            // A group counts as new when its local model is new and not notified. Otherwise each
            // landscape in the group's server list is looked up by an id converted through
            // ShortIdCodec, unknown ids with null info are skipped, and the first hit ends both
            // loops.
            if (localModel.isNew && !localModel.isNotified) {
                hasNew = true;
                break;
            }
            for (int j = 0; j < groupModel.serverModel.landscapes.size(); j++) {
                LandscapeInfo info = LandscapeInfoCollection.get(ShortIdCodec.toLandscapeId(Integer.toString(groupModel.serverModel.landscapes.get(j).id)));
                if (info != null) {
                    if (!info.isNew() || info.isNotified()) continue;
                    hasNew = true;
                    break;
                }
            }
            // Carries the inner break out of the group loop.
            if (hasNew) break;
        }

        DebugLog.logFormattedTagged("CheckNewLandscapesWorker", "checkNewLandscapesAndGroups: hasNew=%b, %d ms", hasNew, System.currentTimeMillis() - t);
        Map<String, String> spec = new HashMap<>();
        spec.put("have_new", Boolean.toString(hasNew));
        Analytics2.logEvent("new_landscapes_check", spec);


        if (hasNew) {
            GeneralOptions.setBooleanPref("new_landscapes_notification_pending", true);
            Analytics2.logEvent("new_landscapes_notif_pending", null);
        }
        // The next check time moves forward by checkIntervalMs whether or not anything new was
        // found; the failure path above returns before this, so it leaves the stored time
        // unchanged.
        GeneralOptions.setLongPref("new_landscapes_check_gmt", Clock.now() + GeneralOptions.checkIntervalMs);
        completer.set(ListenableWorker.Result.success());
        DebugLog.logTagged("CheckNewLandscapesWorker", "finished");
    }

    public static void enqueue(Context context) {
        DebugLog.logTagged("CheckNewLandscapesWorker", "enqueue");
        WorkManager workManager = WorkManager.getInstance(context);

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class)
                .build();

        // KEEP: while a "show_whats_new" item is still pending or running, this new request is
        // dropped.
        workManager.beginUniqueWork("show_whats_new", ExistingWorkPolicy.KEEP, work).enqueue();
    }

    private void clearTask(Event e) {
        runningTask = null;
    }

    private void startTask(CallbackToFutureAdapter.Completer<Result> completer) {
        this.completer = completer;
        runningTask = new BackgroundTask() {
            @Override
            protected void doRun() {
                loadShowcase();
            }
        };
        // The once-listener clears runningTask when the background task finishes, so a later
        // cancel finds nothing to cancel.
        runningTask.onFinishSignal.addOnceListener(event -> clearTask(event));
        runningTask.start();
    }

    private Object scheduleStart(CallbackToFutureAdapter.Completer<Result> completer) {
        // startTask runs only once the host load callback fires; the returned object serves only
        // as the future's debug label.
        HostManager.getInstance().requestLoadWithCallback(() -> startTask(completer));
        return this;
    }

    /**
     * Runs on the main-thread executor after the future completes; only cancellation needs any
     * action.
     */
    private void onFutureDone(ListenableFuture<Result> future) {
        if (future.isCancelled()) onWorkerCancelled(future);
    }

    private void onWorkerCancelled(ListenableFuture<Result> future) {
        DebugLog.logTagged("CheckNewLandscapesWorker", "onWorkerCancel");
        Task2 task = runningTask;
        if (task == null) return;
        runningTask.cancel();
        runningTask = null;
    }

    @Override
    public ListenableFuture<Result> startWork() {
        DebugLog.logTagged("CheckNewLandscapesWorker", "startWork");
        ListenableFuture<Result> future = CallbackToFutureAdapter.getFuture(CheckNewLandscapesWorker.this::attachCompleter);
        future.addListener(() -> onFutureDone(future), MainThreadExecutor.Companion.getInstance());
        return future;
    }

    public void loadShowcase() {
        // The read runs on the shared factory, and its finish callback calls checkNewLandscapes
        // whether or not the read succeeded; that method then reports failure if the showcase is
        // still not loaded.
        PlatformUtils.getSharedFactory().post(new rs.lib.mp.Task2() {
            @Override
            public void run() {
                Task2 task = new LandscapeShowcaseRepository.ReadTask(YoRepository.INSTANCE.getShowcaseRepository());
                task.onFinishCallback = new Task2.FinishCallback() {
                    @Override
                    public void onFinish(TaskEvent event) {
                        checkNewLandscapes();
                    }
                };
                task.start();
            }
        });

    }

    public Object attachCompleter(CallbackToFutureAdapter.Completer<Result> completer) {
        scheduleStart(completer);
        return this;
    }
}
