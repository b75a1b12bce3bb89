/*
 * Background WorkManager job that downloads location info for a location id that is already
 * resolved. Companion.enqueue stores resolvedId and clientItem as input Data and uses the id
 * itself as the unique work name. startWork saves the completer and hands
 * HostManager.requestLoadWithCallback a task that calls startDownload. startDownload starts a
 * single LocationInfoDownloadTask, and its finish listener calls onTaskFinished. The action posted
 * through HostManager.postToHost then resolves the completer as cancelled, retry or success, while
 * onStopped posts a cancellation of the same task through the shared factory.
 */
package yo.host.work;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import app.core.DebugLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.PlatformUtils;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.task.Task2;

import yo.host.DownloadPolicy;
import yo.host.HostManager;
import yo.lib.mp.model.location.Location3;
import yo.lib.mp.model.location.LocationInfoDownloadTask;

public final class DownloadLocationInfoWorker extends ListenableWorker {
  public static final Companion companion = new Companion();
  /**
   * The running location task, set in startDownload and cleared by the stop action.
   */
  private Task2 task;
  /**
   * Stored inside attachCompleter and resolved by the finish action posted from
   * handleTaskFinished.
   */
  public CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
  private final WorkerParameters params;

  public DownloadLocationInfoWorker(Context appContext, WorkerParameters params) {
    super(appContext, params);
    this.params = params;
  }

  /**
   * Decides the result inside an action posted through postToHost. Cancellation is checked first;
   * any error then maps to retry under the exponential backoff that starts at 5000 ms; otherwise
   * the job succeeds.
   */
  private final void handleTaskFinished(Task2 task) {
    DebugLog.logDebug("DownloadLocationInfoWorker.taskFinished(), Waiting for Host to finish work");
    final class WorkFinishedAction extends Lambda implements Function0 {

      WorkFinishedAction() {
        super(0);
      }

      @Override
      public Object invoke() {
        runFinish();
        return Unit.INSTANCE;
      }

      public final void runFinish() {
        DebugLog.logDebug("DownloadLocationInfoWorker, Host.onWorkFinished()");
        if (task.isCancelled()) {
          getCompleter().setCancelled();
          return;
        }

        if (task.getError() != null) {
          getCompleter().set(ListenableWorker.Result.retry());
          return;
        }

        DebugLog.logDebug("DownloadLocationInfoWorker, finish, success");
        getCompleter().set(ListenableWorker.Result.success());
      }
    }

    HostManager.getInstance().postToHost(new WorkFinishedAction());
  }

  public static final void onTaskFinished(DownloadLocationInfoWorker worker, Task2 task) {
    worker.handleTaskFinished(task);
  }

  /**
   * The posted stop action cancels the task only while it is still running and then clears the
   * field. A null task means nothing has started yet or the task was already cleared.
   */
  @Override
  public void onStopped() {
    DebugLog.logDebug("DownloadLocationInfoWorker.onStopped()");
    final class StopAction extends Lambda implements Function0 {

      StopAction() {
        super(0);
      }

      @Override
      public Object invoke() {
        runAction();
        return Unit.INSTANCE;
      }

      public final void runAction() {
        Task2 currentTask = getTask();
        if (currentTask != null) {
          if (currentTask.isRunning()) {
            currentTask.cancel();
          }

          setTask(null);
        }
      }
    }

    PlatformUtils.getSharedFactory().post(new StopAction());
  }

  /**
   * attachCompleter stores the completer and returns the value of requestLoadWithCallback as the
   * future's debug tag; the future resolves only when the finish action sets the completer.
   */
  @Override
  public ListenableFuture<ListenableWorker.Result> startWork() {
    ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {
      @Override
      public final Object attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        DebugLog.logDebug("DownloadGeoLocationInfoWorker.startWork()");
        DownloadLocationInfoWorker.this.setCompleter(completer);
        return HostManager.getInstance().requestLoadWithCallback(new rs.lib.mp.Task2() {
          @Override
          public void run() {
            DownloadLocationInfoWorker.this.startDownload();
          }
        });
      }
    });
    return future;
  }

  public final CallbackToFutureAdapter.Completer<ListenableWorker.Result> getCompleter() {
    return this.completer;
  }

  public final void setCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
    this.completer = completer;
  }

  public final Task2 getTask() {
    return this.task;
  }

  public final void setTask(Task2 task) {
    this.task = task;
  }

  /**
   * Static shortcut that forwards to the companion instance.
   */
  public static final void enqueue(String resolvedId, String clientItem) {
    companion.enqueue(resolvedId, clientItem);
  }

  /**
   * Both inputs are required: a missing resolvedId or clientItem throws IllegalStateException
   * rather than being recorded and skipped.
   */
  public final void startDownload() {
    Data data = this.params.getInputData();
    String geoId = data.getString("resolvedId");
    if (geoId == null) {
      throw new IllegalStateException("Required value was null.");
    }

    String clientItem = data.getString("clientItem");
    if (clientItem == null) {
      throw new IllegalStateException("clientItem missing");
    }

    Location3 location = new Location3(geoId);
    HostManager hostManager = HostManager.getInstance();
    DownloadPolicy backgroundMonitor = hostManager.getStartupHelper();
    location.selected = backgroundMonitor.isBackgroundDownloadAllowed();
    // The client item gets a "_w" suffix, so "home" becomes "home_w".
    location.clientItem = clientItem + "_w";
    LocationInfoDownloadTask locationTask = new LocationInfoDownloadTask(location);
    // Stored before start so that onStopped can find the task and cancel it.
    this.task = locationTask;
    locationTask.setName(locationTask.getName() + ", from DownloadLocationInfoWorker");
    final LocationInfoDownloadTask locationTask_ = locationTask;
    // The listener removes itself on the first finish event. A cancelled task stops here, and
    // every other outcome, error or success, goes to onTaskFinished.
    locationTask.onFinishSignal.addListener(new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
        DebugLog.logDebug("DownloadLocationInfoWorker.onFinish(), request=" + locationTask_.getRequest());
        if (locationTask_.getError() != null) {
          DebugLog.logDebug("error=" + locationTask_.getError());
        }

        locationTask_.onFinishSignal.removeListener(this);
        if (locationTask_.isCancelled()) {
          return;
        }

        DownloadLocationInfoWorker.onTaskFinished(DownloadLocationInfoWorker.this, locationTask_);
      }
    });
    DebugLog.logDebug("DownloadLocationInfoWorker.onHostReady(), before task.start()");
    locationTask.start();
  }

  public static final class Companion {

    /**
     * The unique work name is the resolvedId and the policy is KEEP, so enqueuing the same id
     * again while a job for it is still pending or running is ignored, while different ids run as
     * separate jobs. The job needs a connected network and backs off exponentially from 5000 ms on
     * retry.
     */
    public final void enqueue(String resolvedId, String clientItem) {
      DebugLog.logDebug("download(), resolvedId=" + resolvedId);
      HostManager hostManager = HostManager.getInstance();
      Context c = hostManager.getContext();
      WorkManager workManager = WorkManager.getInstance(c);
      Data data = (new Data.Builder()).putString("resolvedId", resolvedId).putString("clientItem", clientItem).build();
      Constraints constraints = (new Constraints.Builder()).setRequiredNetworkType(NetworkType.CONNECTED).build();
      OneTimeWorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(DownloadLocationInfoWorker.class).setInputData(data).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000L, TimeUnit.MILLISECONDS).setConstraints(constraints).build();

      workManager.enqueueUniqueWork(resolvedId, ExistingWorkPolicy.KEEP, oneTimeRequest);
    }

    private Companion() {
    }

  }
}
